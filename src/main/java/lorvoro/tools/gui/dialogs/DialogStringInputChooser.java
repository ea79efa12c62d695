package lorvoro.tools.gui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

/**
 * A text field that starts with the given text; OK hands what is written to the activity's
 * onTextWritten with the dialog's id, Cancel only closes.
 */
public class DialogStringInputChooser extends DialogFragment {

	public interface OnTextWrittenCallback {
		void onTextWritten(int id, String text);
	}

	private OnTextWrittenCallback callback;

	private static final String KEY_DIALOG_ID = "id";
	private static final String KEY_TITLE = "title";
	private static final String KEY_TEXT = "text";

	public static DialogFragment create(final int id, final String title, final String text) {
		final Bundle args = new Bundle();
		args.putInt(KEY_DIALOG_ID, id);
		args.putString(KEY_TITLE, title);
		args.putString(KEY_TEXT, text);

		DialogFragment frag = new DialogStringInputChooser();
		frag.setArguments(args);

		return frag;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Bundle args = getArguments();
		final int id = args.getInt(KEY_DIALOG_ID);

		final EditText input = new EditText(getActivity());
		input.setSingleLine(true);
		input.setText(args.getString(KEY_TEXT));
		input.selectAll();

		return new AlertDialog.Builder(getActivity())
				.setTitle(args.getString(KEY_TITLE))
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
			throw new ClassCastException(activity.toString()
					+ " must implement OnTextWrittenCallback");
		}
	}
}
