/*
 * Builds the help dialog. OK closes it, the neutral button opens a second dialog with the version
 * through DialogFragmentDisplayer, and the negative button opens FB_PAGE with ACTION_VIEW. Once
 * the dialog is shown, the message view gets link handling and the negative button gets the logo.
 */
package lorvoro.tools.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import lorvoro.androsdr2.R;
import lorvoro.tools.gui.menus.DialogFragmentDisplayer;

/**
 * The help text (HTML, with tappable links), an About button that shows the app's name and
 * version, and a button with the f_logo that opens the app's page.
 */
public class DialogHelp extends DialogFragment {

	/**
	 * The page the fb button opens (a placeholder address, like the links file's).
	 */
	private static final String FB_PAGE = "http://links.example/facebook";

	public static DialogFragment create() {
		return new DialogHelp();
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final FragmentActivity a = requireActivity();

		// The help string is parsed as HTML into styled text, so its links can be made tappable
		// once the dialog is shown.
		final AlertDialog dlg = new AlertDialog.Builder(a)
				.setTitle(R.string.app_name)
				.setMessage(Html.fromHtml(getString(R.string.help_info)))
				.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
				.setNeutralButton(R.string.about_btn, (dialog, which) -> showAbout(a))
				.setNegativeButton(R.string.fb_button, (dialog, which) -> {
					try {
						// Any failure, such as having no app that can view the address, is
						// swallowed and nothing opens.
						a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FB_PAGE)));
					} catch (Exception ignored) {
					}
				})
				.create();

		// Links and the button's logo can only be set once the dialog's views exist.
		dlg.setOnShowListener(dialog -> {
			try {
				// The message view is looked up in the window by the platform's id. If it or the
				// button is missing, that step is skipped, and any exception leaves the dialog as
				// it is.
				final TextView textView = dlg.getWindow().findViewById(android.R.id.message);
				if (textView != null)
					textView.setMovementMethod(LinkMovementMethod.getInstance());
				final Button fb = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
				if (fb != null)
					fb.setCompoundDrawablesWithIntrinsicBounds(R.drawable.f_logo, 0, 0, 0);
			} catch (Exception ignored) {
			}
		});

		return dlg;
	}

	private static void showAbout(final FragmentActivity a) {
		// Stays empty when the package info or its versionName is missing, which leaves only the
		// name and a space.
		String version = "";
		try {
			final String name = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
			if (name != null)
				version = name;
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		new DialogFragmentDisplayer(a).dialog_showOneOnlyCustom(
				DialogInfo.create(a.getString(R.string.app_name), a.getString(R.string.app_name) + " " + version));
	}
}
