/*
 * Keeps one SDRRadio alive while a client is bound or the radio runs. Binding registers a
 * callback's clients once, and beforeUnbind removes them. Start intents start the radio from a
 * file or a server after the service goes to the foreground. A client on the radio listens for
 * STOPPED. Each path ends in stopIfIdle, which stops the service once no callback is left and the
 * runner is idle, passing the id of the last start.
 */
package lorvoro.sdr.javasdr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import lorvoro.androsdr2.R;
import lorvoro.tools.MessageClient;
import lorvoro.tools.MessageServer;

/**
 * Owns the one radio of the app. Activities bind it and register their clients with the radio
 * through their callback; start intents built here start the radio from a file or an rtl_tcp
 * server. It runs in the foreground and stops itself once the radio is stopped and nobody is
 * bound.
 */
public class SDRRadioService extends Service {

	/**
	 * Registers a bound activity's clients with the radio, and unregisters them before it unbinds.
	 */
	public interface clientRegistrationCallback extends Serializable {
		void registerAllClients_javasdr(MessageServer<SDRMessage> server);
		void unregisterAllClients_javasdr(MessageServer<SDRMessage> server);
	}

	public class LocalBinder extends Binder {
		/**
		 * Registers the callback's clients with the radio (once per callback) and returns the
		 * service.
		 */
		public SDRRadioService getService(clientRegistrationCallback callback) {
			// Only the membership test and the add run under the lock. The clients are registered
			// outside it, so a second bind with the same callback returns without registering
			// again.
			synchronized (callbacks) {
				if (callbacks.contains(callback))
					return SDRRadioService.this;
				callbacks.add(callback);
			}
			callback.registerAllClients_javasdr(radio);
			return SDRRadioService.this;
		}
	}

	private static final String EXTRA_FILE = "lorvoro.sdr.javasdr.FILE";
	private static final String EXTRA_IP = "lorvoro.sdr.javasdr.IP";
	private static final String EXTRA_PORT = "lorvoro.sdr.javasdr.PORT";
	private static final String EXTRA_SAMPLERATE = "lorvoro.sdr.javasdr.SAMPLERATE";
	private static final String EXTRA_TCP_COMMANDS = "lorvoro.sdr.javasdr.TCP_COMMANDS";
	private static final String CHANNEL_ID = "sdrtouch_service";
	private static final int NOTIFICATION_ID = 1;

	private final IBinder binder = new LocalBinder();
	/**
	 * stopIfIdle locks it too, so a bind cannot slip between the empty check and stopSelf.
	 */
	private final ArrayList<clientRegistrationCallback> callbacks = new ArrayList<clientRegistrationCallback>();
	/**
	 * Posts to the main thread, where the service's callbacks and stopIfIdle run.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private SDRRadio radio;
	/**
	 * The latest start id, passed to stopSelf.
	 */
	private int lastStartId;

	/** Hears when the radio stops, so the service can stop too; sends the start errors. */
	private final MessageClient<SDRMessage> stateClient = new MessageClient<SDRMessage>(new SDRMessage[] {SDRMessage.STOPPED}) {
		@Override
		protected void onReceiveFromServer(SDRMessage msg, long val1, long val2, Object obj) {
			// Sent while the chain is still stopping: checked once the main thread gets to it.
			mainHandler.post(SDRRadioService.this::stopIfIdle);
		}
	};

	public static Intent buildStartFromFileIntent(Context context, File file) {
		// Only the absolute path travels in the intent; onStartCommand builds the File again.
		return new Intent(context, SDRRadioService.class).putExtra(EXTRA_FILE, file.getAbsolutePath());
	}

	public static Intent buildStartFromRemoteIntent(Context context, String ip, int port, long samplerate, int[] supportedCommands) {
		// onStartCommand uses port 1234 and sample rate 0 when these extras are missing.
		return new Intent(context, SDRRadioService.class).putExtra(EXTRA_IP, ip).putExtra(EXTRA_PORT, port)
				.putExtra(EXTRA_SAMPLERATE, samplerate).putExtra(EXTRA_TCP_COMMANDS, supportedCommands);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered once for the service's whole life.
		radio = new SDRRadio_Android();
		radio.registerClient(stateClient);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		// Started through startForegroundService: it must go to the foreground at once.
		startForeground(NOTIFICATION_ID, buildNotification());
		try {
			// A null intent, or one with neither extra, starts nothing, and stopIfIdle may then
			// stop the service at once.
			if (intent != null && intent.hasExtra(EXTRA_FILE)) {
				radio.startFromFile(new File(intent.getStringExtra(EXTRA_FILE)));
			} else if (intent != null && intent.hasExtra(EXTRA_IP)) {
				radio.startFromIP(intent.getStringExtra(EXTRA_IP), intent.getIntExtra(EXTRA_PORT, 1234),
						intent.getLongExtra(EXTRA_SAMPLERATE, 0), intent.getIntArrayExtra(EXTRA_TCP_COMMANDS));
			}
		} catch (Exception e) {
			// The radio hands it on to every client
			stateClient.sendMessageToServer(SDRMessage.EXCEPTION, e);
		}
		// Also stops at once when the start threw, provided no callback is bound.
		stopIfIdle();
		// The system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Unregisters the callback's clients; called by a client before it unbinds.
	 */
	public void beforeUnbind(clientRegistrationCallback callback) {
		synchronized (callbacks) {
			// An unknown or already removed callback is ignored, so a double call unregisters
			// once.
			if (!callbacks.remove(callback))
				return;
		}
		callback.unregisterAllClients_javasdr(radio);
		stopIfIdle();
	}

	private void stopIfIdle() {
		synchronized (callbacks) {
			// A start that came after the last one seen here keeps the service.
			if (callbacks.isEmpty() && !radio.sdr.isRunning())
				stopSelf(lastStartId);
		}
	}

	@Override
	public void onDestroy() {
		// STOP is sent through the radio before kill.
		stateClient.sendMessageToServer(SDRMessage.STOP);
		radio.kill();
		super.onDestroy();
	}

	private Notification buildNotification() {
		Notification.Builder builder;
		// Notification channels exist from API 26 on; older versions build the notification
		// without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.service_sdrtouch_running), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		// Tapping the notification opens the app.
		Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (open != null)
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
		return builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.service_sdrtouch_running))
				.setContentText(getString(R.string.service_sdrtouch_text))
				.setOngoing(true)
				.build();
	}
}
