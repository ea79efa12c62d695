/*
 * Asks for one line of text. onAttach takes the hosting activity as the callback before
 * onCreateDialog runs. The dialog builds a fresh EditText filled with the argument text and, on
 * OK, reports the text and the id to that callback.
 */
package lorvoro.tools.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

/**
 * A text field that starts with the given text; OK hands what is written to the activity's
 * onTextWritten with the dialog's id, Cancel only closes.
 */
public class DialogStringInputChooser extends TextDialog {

	public interface OnTextWrittenCallback {
		void onTextWritten(int id, String text);
	}

	private OnTextWrittenCallback callback;

	public static DialogFragment create(final int id, final String title, final String text) {
		return withArguments(new DialogStringInputChooser(), id, title, text);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final int id = id();

		final EditText input = new EditText(getActivity());
		input.setSingleLine(true);
		input.setText(text());
		// All the text is selected, so typing replaces it.
		input.selectAll();

		// OK reads the field at the moment of the tap, and the AlertDialog closes itself after a
		// button's listener returns.
		return builder()
				.setView(input)
				.setPositiveButton(android.R.string.ok,
						(dialog, which) -> callback.onTextWritten(id, input.getText().toString()))
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
				.create();
	}

	/**
	 * The hosting activity must implement OnTextWrittenCallback; otherwise attaching throws
	 * ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			callback = (OnTextWrittenCallback) activity;
		} catch (ClassCastException e) {
			// Rethrown with the activity named, so the failure says which host lacks the
			// interface.
			throw new ClassCastException(activity.toString()
					+ " must implement OnTextWrittenCallback");
		}
	}
}
