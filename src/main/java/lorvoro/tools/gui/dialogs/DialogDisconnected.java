/*
 * Builds an alert whose title is the caller's description and whose message is an HTML string
 * resource, with an OK button that just dismisses it. The description travels in the fragment
 * arguments so it is available again when the fragment is recreated. Once the dialog is shown, the
 * message view gets link handling so anchors in the HTML can be tapped.
 */
package lorvoro.tools.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import lorvoro.androsdr2.R;

public class DialogDisconnected extends DialogFragment {

	private static final String KEY_DESCR = "descr";
	
	public static DialogFragment create(final String descr) {
		final Bundle args = new Bundle();
		args.putString(KEY_DESCR, descr);

		DialogFragment frag = new DialogDisconnected();
		frag.setArguments(args);
		
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Resources resources = getResources();
		final String descr = getArguments().getString(KEY_DESCR);

		final AlertDialog dlg = new AlertDialog.Builder(getActivity())
				.setTitle(descr)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).setMessage(Html.fromHtml(resources.getString(R.string.dontkillmyapp_info))).create();
		
		try {
			// The message TextView is looked up only once the dialog is shown, so link handling is
			// attached in the show listener. Any failure is swallowed and the dialog still shows,
			// just without clickable links.
			dlg.setOnShowListener(new DialogInterface.OnShowListener() {
				
				@Override
				public void onShow(DialogInterface dialog) {
					try {
						TextView textView = dlg.getWindow().findViewById(android.R.id.message);
						if (textView != null) {
							textView.setMovementMethod(LinkMovementMethod.getInstance());
						}
					} catch (Exception e) {}	
				}
			});
		} catch (Exception e) {}
		
		
		return dlg;

	}
}
