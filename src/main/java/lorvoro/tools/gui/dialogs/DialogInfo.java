package lorvoro.tools.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A message with an OK button; a null title shows none.
 */
public class DialogInfo extends DialogFragment {

	private static final String KEY_TITLE = "title";
	private static final String KEY_MSG = "msg";

	public static DialogFragment create(final String title, final String msg) {
		final Bundle args = new Bundle();
		args.putString(KEY_TITLE, title);
		args.putString(KEY_MSG, msg);

		DialogFragment frag = new DialogInfo();
		frag.setArguments(args);

		return frag;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Bundle args = getArguments();
		final String title = args.getString(KEY_TITLE);

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setMessage(args.getString(KEY_MSG))
				.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
		if (title != null)
			builder.setTitle(title);

		return builder.create();
	}
}
