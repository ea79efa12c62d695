/*
 * Displays live RDS data while enforcing a demo time limit for non-pro users. On creation the
 * fragment registers a message client with the radio host and requests constellation updates at
 * RDS_COSNTELLATION_FPS. On dismiss it sets that rate back to 0 and unregisters. For non-pro
 * users, each in-sync event 20 spends one cycle of a budget of seconds times frames per second,
 * and the remaining whole seconds are saved to shared preferences and shown in the title. When the
 * budget is gone, a license exception goes to the server and the dialog closes; create routes
 * straight to DialogPro if the stored budget is already spent.
 */
package lorvoro.tools.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Locale;

import lorvoro.androsdr2.R;
import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.sdr.javasdr.SDRRadioHost;
import lorvoro.sdr.javasdr.SDRRadioHostRegistrator;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionLicense;
import lorvoro.sdr.javasdr.rds.RdsData;
import lorvoro.tools.MessageClient;
import lorvoro.tools.MessageServer;

public class DialogRds extends DialogFragment {

	private static final int MAX_ALLOWED_DEMO_SECONDS = 60 * 5;
	private static final int RDS_COSNTELLATION_FPS = 10;

	private static final String SHARED_PREFS_NAME = "DialogRds";
	private static final String SHARED_PREFS_SECS_REM = "secsRem";
	
	private static final Locale DEFAULT_LOCALE = Locale.getDefault(); 

	private SDRRadioHost host;
	private final DialogRdsHelper helper = new DialogRdsHelper();

	private boolean pro;
	/**
	 * Counted in cycles, not seconds: 300 * 10 = 3000 at start. It is replaced from preferences
	 * once PRO_VERSION reports a non-pro user.
	 */
	private int remaining_cycles = MAX_ALLOWED_DEMO_SECONDS * RDS_COSNTELLATION_FPS;
	/**
	 * Always centr_freq + vfo_offset, recomputed whenever either one changes; for example,
	 * 100000000 + 250000 = 100250000.
	 */
	private long tuned_freq;
	private long vfo_offset;
	private long centr_freq;
	private boolean defaultTitle = true;

	private final SDRRadioHostRegistrator hostRegistrator = new SDRRadioHostRegistrator() {

		private final MessageClient<SDRMessage> listener = new MessageClient<SDRMessage>(new SDRMessage[] {
				SDRMessage.RDS_EVENT, SDRMessage.PRO_VERSION,
				SDRMessage.VFO_FREQ, SDRMessage.CENTR_FREQ}) {

			// Cleared once the budget runs out, so later messages are ignored and the exception
			// and dismiss happen only once.
			private boolean handleStuff = true;
			
			@Override
			protected void onReceiveFromServer(SDRMessage cmd, long int1,
					long int2, Object obj) {
				if (!handleStuff)
					return;
				
				switch (cmd) {
				case PRO_VERSION:
					// For a non-pro user, reloads the stored seconds and converts them to cycles;
					// for example, 120 stored seconds become 1200 cycles.
					pro = int1 == 1;
					if (!pro) {
						remaining_cycles = getRemainingSecondsFromSettings(getActivity());
						remaining_cycles *= RDS_COSNTELLATION_FPS;
					}
					break;
				case RDS_EVENT:
					final int event = (int) int1;
					final RdsData rds = ((RdsData) obj);

					// Count down demo time only while in sync
					if (!pro && event == 20 && rds.isInSync()) {
						remaining_cycles--;
						getActivity().runOnUiThread(setTitle);
					}
					// If sync is lost on event 1 after a countdown title was shown, the title goes
					// back to the default one.
					if (!pro && event == 1 && !rds.isInSync() && !defaultTitle) {
						getActivity().runOnUiThread(setDefaultTitle);
					}
					// Checked on every RDS event, not only on the ones that spend a cycle.
					if (!pro && remaining_cycles <= 0) {
						// panic!!!
						handleStuff = false;
						sendMessageToServer(
								SDRMessage.EXCEPTION,
								new SDRExceptionLicense(getString(R.string.RDS_Dialog_demo_text)));
						DialogRds.this.dismiss();
					} else {
						// Passes the event, data and tuned frequency to the helper on this thread,
						// then posts the helper itself to the UI thread to update the views.
						helper.runOutsideOfGuiThread(event, rds, tuned_freq);
						getActivity().runOnUiThread(helper);
					}
				
				
					break;
				case CENTR_FREQ:
					centr_freq = int1;
					tuned_freq = centr_freq + vfo_offset;
					break;
				case VFO_FREQ:
					vfo_offset = int1;
					tuned_freq = centr_freq + vfo_offset;
					break;
				// Only the four subscribed messages are expected, and any other one is treated as
				// an error.
				default:
					throw new RuntimeException(
							"RdsDialog did not expect message " + cmd);
				}

			}
		};

		@Override
		public void registerWithServer(MessageServer<SDRMessage> msgServer) {
			msgServer.registerClient(listener);
			// Registration and the frame-rate request go together. Unregistering sends 0 first so
			// updates stop before the client is removed.
			listener.sendMessageToServer(SDRMessage.RDS_CONSTELLATION_FPS,
					RDS_COSNTELLATION_FPS);
		}

		@Override
		public void unregisterFromServer(MessageServer<SDRMessage> msgServer) {
			listener.sendMessageToServer(SDRMessage.RDS_CONSTELLATION_FPS, 0);
			msgServer.unregisterClient(listener);
		}
	};

	private final Runnable setTitle = new Runnable() {
		private int last_sec = -1;

		@Override
		public void run() {
			final int now_secs = remaining_cycles / RDS_COSNTELLATION_FPS;
			// Cycles tick ten times per second, so the title and stored value change only when the
			// whole-second count drops; for example, 3000 cycles gives 300 and 2999 gives 299.
			if (now_secs != last_sec) {
				final Dialog dlg = getDialog();
				setRemainingSecondsToSettings(now_secs);
				if (dlg != null) {
					dlg.setTitle(String.format(DEFAULT_LOCALE, 
							getString(R.string.RDS_Dialog_demo_title), now_secs));
				}
				last_sec = now_secs;
				defaultTitle = false;
			}
		}
	};
	
	private final Runnable setDefaultTitle = new Runnable() {
		@Override
		public void run() {
			final Dialog dialog = DialogRds.this.getDialog();
			if (dialog != null) {
				dialog.setTitle(R.string.RDS_Dialog_title);
			}
			defaultTitle = true;
		}
	};
	
	public static DialogFragment create(final Context ctx, final boolean pro) {
		final int remainingSecondsFromSettings = getRemainingSecondsFromSettings(ctx);
		
		// Pro users always get the RDS dialog. For others, a stored value of 0 or less means the
		// demo time is used up.
		if (!pro && remainingSecondsFromSettings <= 0) {
			// Expired. Go to dialog pro
			return DialogPro.create(ctx.getString(R.string.RDS_Dialog_demo_text));
		}
		
		return new DialogRds();
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);
		host.unRegisterCommunicatorRegistrator(hostRegistrator);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// The activity must be an SDRRadioHost. This registration is balanced by the unregister
		// call in onDismiss.
		host = (SDRRadioHost) getActivity();

		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setView(helper.inflateDialogView(getActivity()))
				.setTitle(R.string.RDS_Dialog_title)
				.setPositiveButton(android.R.string.ok,
						(di, which) -> di.dismiss()).create();

		host.registerCommunicatorRegistrator(hostRegistrator);
		return dialog;
	}
	
	private static final int getRemainingSecondsFromSettings(Context ctx) {
		// No context yields the full budget. A stored value above the maximum is capped to it, and
		// a failed read returns 0, which counts as expired.
		if (ctx == null) {
			return MAX_ALLOWED_DEMO_SECONDS;
		}
		
		final SharedPreferences SP = ctx.getSharedPreferences(SHARED_PREFS_NAME, 0);
		try {
			int remaining = SP.getInt(SHARED_PREFS_SECS_REM, MAX_ALLOWED_DEMO_SECONDS);
			return remaining >= MAX_ALLOWED_DEMO_SECONDS ? MAX_ALLOWED_DEMO_SECONDS : remaining;
		} catch (Throwable tr) {
			tr.printStackTrace();	
		}
		
		return 0;
	}
	
	private void setRemainingSecondsToSettings(final int value) {
		if (getActivity() == null) {
			return;
		}
		
		final SharedPreferences SP = getActivity().getSharedPreferences(SHARED_PREFS_NAME, 0);
		final SharedPreferences.Editor editor = SP.edit();
		// Clamped to the range 0 to MAX_ALLOWED_DEMO_SECONDS. commit writes synchronously, so the
		// value is stored before this returns.
		editor.putInt(SHARED_PREFS_SECS_REM, value < 0 ? 0 : value >= MAX_ALLOWED_DEMO_SECONDS ? MAX_ALLOWED_DEMO_SECONDS : value);
		editor.commit();
	}
}
