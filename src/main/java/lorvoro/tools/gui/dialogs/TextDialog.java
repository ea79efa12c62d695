/*
 * Keeps the dialogs' id, title and text in the fragment's arguments, which the framework keeps
 * when it recreates the fragment. Subclasses read them back in onCreateDialog through id, text and
 * builder.
 */
package lorvoro.tools.gui.dialogs;

import android.app.AlertDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * What DialogInfo, DialogYesNo and DialogStringInputChooser share: their arguments (the id an
 * answer names the dialog by, a title, none if null, and a text) and a builder with the title.
 */
abstract class TextDialog extends DialogFragment {

	private static final String KEY_DIALOG_ID = "id";
	private static final String KEY_TITLE = "title";
	private static final String KEY_TEXT = "text";

	/**
	 * The getters need this to have run first, because a fragment without arguments gets null from
	 * getArguments.
	 */
	static DialogFragment withArguments(final TextDialog frag, final int id, final String title, final String text) {
		final Bundle args = new Bundle();
		args.putInt(KEY_DIALOG_ID, id);
		args.putString(KEY_TITLE, title);
		args.putString(KEY_TEXT, text);
		frag.setArguments(args);
		return frag;
	}

	final int id() {
		// getInt gives 0 when the key is absent.
		return getArguments().getInt(KEY_DIALOG_ID);
	}

	final String text() {
		return getArguments().getString(KEY_TEXT);
	}

	/**
	 * A builder with the title (AlertDialog shows no title for null).
	 */
	final AlertDialog.Builder builder() {
		return new AlertDialog.Builder(getActivity()).setTitle(getArguments().getString(KEY_TITLE));
	}
}
