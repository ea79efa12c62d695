/*
 * Offers to install the RTL2832U_DRIVER app. The yes button reads the app links and installs only
 * if that app is known to them; either way the dialog then closes. The no button only closes.
 */
package lorvoro.tools.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import lorvoro.androsdr2.R;
import lorvoro.tools.SharedConstants;
import lorvoro.tools.linking.OtherApps;

/**
 * Shown when no driver app answers the start request: says so and offers to install the driver
 * from the app store the links file names for it.
 */
public class DialogDriver extends DialogFragment {

	/**
	 * Returns a new instance on each call; the fragment takes no arguments.
	 */
	public static DialogFragment create() {
		return new DialogDriver();
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final FragmentActivity a = requireActivity();

		return new AlertDialog.Builder(a)
				.setTitle(R.string.driver_not_found)
				.setMessage(R.string.driver_msg)
				.setPositiveButton(android.R.string.yes, (dialog, which) -> {
					// The links are read when the button is tapped, from the latest file.
					final OtherApps apps = OtherApps.fromInputStream(SharedConstants.APP_LINKS.getLatestFile(a));
					// When the links do not know the driver, yes closes the dialog without
					// installing anything.
					if (apps.isKnown(OtherApps.App.RTL2832U_DRIVER))
						apps.install(OtherApps.App.RTL2832U_DRIVER, a);
					dialog.dismiss();
				})
				.setNegativeButton(android.R.string.no, (dialog, which) -> dialog.dismiss())
				.create();
	}
}
