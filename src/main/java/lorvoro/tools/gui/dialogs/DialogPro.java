/*
 * Offers the user an upgrade purchase. The message combines the caller's HTML description with a
 * fixed details string, and the positive button starts the purchase of the SDR_TOUCH_KEY entry
 * from the app links file. The hosting activity must implement IPurchaseState.OnPurchaseResult: it
 * is cast to that type when the dialog is built and receives the purchase result.
 */
package lorvoro.tools.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import info.welbedor.billing.payment_tools.IPurchaseState;

import lorvoro.androsdr2.R;
import lorvoro.tools.SharedConstants;
import lorvoro.tools.linking.OtherApps;

public class DialogPro extends DialogFragment {
	private static final String KEY_DESCR = "descr";
	
	public static DialogFragment create(final String descr) {
		final Bundle args = new Bundle();
		args.putString(KEY_DESCR, descr);

		DialogFragment frag = new DialogPro();
		frag.setArguments(args);
		
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final String descr = getArguments().getString(KEY_DESCR);
		final FragmentActivity a = requireActivity();
		// The cast happens before the dialog exists, so a host without the interface throws
		// ClassCastException here.
		final IPurchaseState.OnPurchaseResult callback = (IPurchaseState.OnPurchaseResult) a;

		final AlertDialog dlg = new AlertDialog.Builder(a)
				.setTitle(R.string.pro_key_title)
				.setPositiveButton(R.string.btn_purch, (dialog, which) -> {
					// The app list is loaded from the latest links file at click time, not when
					// the dialog is built.
					final OtherApps apps =  OtherApps.fromInputStream(SharedConstants.APP_LINKS.getLatestFile(a));
					apps.purchase(OtherApps.App.SDR_TOUCH_KEY, a, callback);
					dialog.dismiss();
				}).setNegativeButton(R.string.btn_nothanks,
						(dialog, which) -> {
							dialog.dismiss();
						}).setMessage(Html.fromHtml(descr+"<br/><br/>"+getString(R.string.pro_key_additional_details)))
				.create();
		
		try {
			// Link handling is attached once the dialog is shown and the message view can be
			// looked up. Failures are ignored, and the links then are simply not clickable.
			dlg.setOnShowListener(dialog -> {
                try {
                    TextView textView = dlg.getWindow().findViewById(android.R.id.message);
                    if (textView != null) {
                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                } catch (Exception ignored) {
                }
            });
		} catch (Exception ignored) {}
		
		
		return dlg;

	}
}
