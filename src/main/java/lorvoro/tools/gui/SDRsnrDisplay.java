/*
 * Zoomable display surface built from SNR, scale and squelch areas, with a fixed vertical range
 * and a maximum zoom of 2. Its message client listens for SQUELCH and shows the whole view when
 * the value is 1, removing it otherwise. The register and unregister hooks add and remove that
 * client on a given server. Exceptions handed to onException are forwarded to the server as
 * EXCEPTION messages.
 */
package lorvoro.tools.gui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.tools.MessageClient;
import lorvoro.tools.MessageServer;
import lorvoro.tools.gui.areas.LinearScaleSNR_Android;
import lorvoro.tools.gui.areas.LinearScale_Android;
import lorvoro.tools.gui.areas.SNRDisplayArea;
import lorvoro.tools.gui.areas.SquelchDisplayArea;

public class SDRsnrDisplay extends ZoomableDisplaySurface {

	private static final int DEFAULT_MAX_ZOOM_VAL = 2;
	/**
	 * Vertical bounds passed to setYValueRange once during construction; nothing in this view
	 * changes them later.
	 */
	private static final long MINVAL = -35000;
	private static final long MAXVAL = 1000;

	public SDRsnrDisplay(final Context context) {
		super(context);
		populateSDRDrawer(context);
	}

	public SDRsnrDisplay(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		populateSDRDrawer(context);
	}

	public SDRsnrDisplay(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		populateSDRDrawer(context);
	}

	private void populateSDRDrawer(final Context context) {
		area_snr = new SNRDisplayArea();
		area_scale = new LinearScaleSNR_Android();
		area_squelch = new SquelchDisplayArea();
		
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// The areas are handed over with the default preferences, and the y range is set only
		// after this call.
		setAreas(prefs, area_snr, area_scale, area_squelch);
		
		//Set the y values range
		setYValueRange(MINVAL, MAXVAL);
	}

	private SNRDisplayArea area_snr;
	private LinearScale_Android area_scale;
	private SquelchDisplayArea area_squelch;

	/**
	 * Subscribed only to SQUELCH, the one type the switch below acts on.
	 */
	private final MessageClient<SDRMessage> messenger = new MessageClient<SDRMessage>(
			SDRMessage.SQUELCH) {
		@Override
		protected void onReceiveFromServer(	
				final SDRMessage type,
				final long value, final long extra, final Object extraObj) {
			switch (type) {
			case SQUELCH:
				// A value of 1 shows the view. Any other value, including 0, sets GONE, so the
				// view is hidden and takes no space in the layout.
				setVisibility((value==1)?VISIBLE:GONE);
				break;
			default:
				// Other message types are ignored.
				return;
			}
		};
	};

	@Override
	protected long getMaxZoomValue() {
		return DEFAULT_MAX_ZOOM_VAL;
	}

	@Override
	protected void onRegisterWithServer(
			final MessageServer<SDRMessage> server) {
		server.registerClient(messenger);
	}

	@Override
	protected void onUnregisterWithServer(
			final MessageServer<SDRMessage> server) {
		server.unregisterClient(messenger);
	}

	@Override
	protected void onException(final Exception e) {
		messenger.sendMessageToServer(SDRMessage.EXCEPTION, e);
	}
	
}
