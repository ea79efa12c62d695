package lorvoro.tools.gui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Asks a question; Yes answers the activity's onYes with the dialog's id, No only closes. A null
 * title shows none.
 */
public class DialogYesNo extends DialogFragment {

	public interface OnYesNoCallback {
		void onYes(int id);
	}

	private OnYesNoCallback callback;

	private static final String KEY_DIALOG_ID = "id";
	private static final String KEY_TITLE = "title";
	private static final String KEY_MSG = "msg";

	public static DialogFragment create(final int id, final String title, final String msg) {
		final Bundle args = new Bundle();
		args.putInt(KEY_DIALOG_ID, id);
		args.putString(KEY_TITLE, title);
		args.putString(KEY_MSG, msg);

		DialogFragment frag = new DialogYesNo();
		frag.setArguments(args);

		return frag;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Bundle args = getArguments();
		final int id = args.getInt(KEY_DIALOG_ID);
		final String title = args.getString(KEY_TITLE);

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setMessage(args.getString(KEY_MSG))
				.setPositiveButton(android.R.string.yes, (dialog, which) -> callback.onYes(id))
				.setNegativeButton(android.R.string.no, (dialog, which) -> dialog.dismiss());
		if (title != null)
			builder.setTitle(title);

		return builder.create();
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
			throw new ClassCastException(activity.toString()
					+ " must implement OnYesNoCallback");
		}
	}
}
