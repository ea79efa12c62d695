/*
 * Asks a yes or no question. onAttach takes the hosting activity as the callback, and Yes reports
 * the dialog's id to it. No is not reported, so the host hears only of a yes.
 */
package lorvoro.tools.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Asks a question; Yes answers the activity's onYes with the dialog's id, No only closes. A null
 * title shows none.
 */
public class DialogYesNo extends TextDialog {

	public interface OnYesNoCallback {
		void onYes(int id);
	}

	private OnYesNoCallback callback;

	public static DialogFragment create(final int id, final String title, final String msg) {
		return withArguments(new DialogYesNo(), id, title, msg);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// The id is read once, when the dialog is built, and the Yes listener keeps it.
		final int id = id();

		return builder()
				.setMessage(text())
				.setPositiveButton(android.R.string.yes, (dialog, which) -> callback.onYes(id))
				.setNegativeButton(android.R.string.no, (dialog, which) -> dialog.dismiss())
				.create();
	}

	/**
	 * The hosting activity must implement OnYesNoCallback; otherwise attaching throws
	 * ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			callback = (OnYesNoCallback) activity;
		} catch (ClassCastException e) {
			// Rethrown with the activity named in the message.
			throw new ClassCastException(activity.toString()
					+ " must implement OnYesNoCallback");
		}
	}
}
