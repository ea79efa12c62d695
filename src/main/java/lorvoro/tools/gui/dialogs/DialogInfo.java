/*
 * Shows a TextDialog's text as the message, with an OK button that only closes; create stores id
 * 0, since no answer is reported.
 */
package lorvoro.tools.gui.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A message with an OK button; a null title shows none.
 */
public class DialogInfo extends TextDialog {

	public static DialogFragment create(final String title, final String msg) {
		return withArguments(new DialogInfo(), 0, title, msg);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		return builder()
				.setMessage(text())
				.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
				.create();
	}
}
