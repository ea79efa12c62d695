/*
 * Zoomable display surface that builds FFT, spectrum scale, scale, VFO and two text overlay areas.
 * It passes them, with the default shared preferences, to setAreas in its superclass. A message
 * client subscribed to SAMPLERATE sets the horizontal value range to a band centred on zero that
 * spans the sample rate. The register and unregister hooks add and remove that one client on a
 * given server. Exceptions handed to onException are forwarded to the server as EXCEPTION
 * messages.
 */
package lorvoro.tools.gui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint.Align;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.tools.MessageClient;
import lorvoro.tools.MessageServer;
import lorvoro.tools.gui.areas.ImageDrawerArea_Android;
import lorvoro.tools.gui.areas.LinearScaleSpectrum_Android;
import lorvoro.tools.gui.areas.LinearScale_Android;
import lorvoro.tools.gui.areas.OSDDisplay;
import lorvoro.tools.gui.areas.OSDDisplay_AudioRecord;
import lorvoro.tools.gui.areas.OSDDisplay_Demo;
import lorvoro.tools.gui.areas.ScalePainter_Android;
import lorvoro.tools.gui.areas.VFOArea_Android;

public class SDRAreaDisplay_Android extends ZoomableDisplaySurface {

	private static final int DEFAULT_MAX_ZOOM_VAL = 50 * 1000;

	public SDRAreaDisplay_Android(final Context context) {
		super(context);
		populateSDRDrawer(context);
	}

	public SDRAreaDisplay_Android(final Context context,
			final AttributeSet attrs) {
		super(context, attrs);
		populateSDRDrawer(context);
	}

	public SDRAreaDisplay_Android(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		populateSDRDrawer(context);
	}

	/**
	 * Runs from every constructor after the superclass constructor, so the areas and the setAreas
	 * call are in place once construction returns.
	 */
	private void populateSDRDrawer(final Context context) {
		try {
			final DisplayMetrics metrics = new DisplayMetrics();
			final WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);

			final int maxRadius = Math.min(metrics.widthPixels, metrics.heightPixels) / 2;
		} catch (final Throwable t) {
			// ignored
		}
		// The same fraction goes to the FFT image area and both scale areas; the scale painter
		// also gets a twentieth of it, 0.4 / 20 = 0.02.
		final float SPECTRUMHEIGHT = 0.4f;
		area_fft = new ImageDrawerArea_Android(SPECTRUMHEIGHT);
		area_spectrumscale = new LinearScaleSpectrum_Android(0, SPECTRUMHEIGHT);
		area_scale = new ScalePainter_Android(0, SPECTRUMHEIGHT,
				SPECTRUMHEIGHT / 20f);
		area_vfo = new VFOArea_Android();
		// The two overlays get opposite settings: 1.0 with right alignment for the recording
		// display, 0 with left alignment for the demo display.
		area_record = new OSDDisplay_AudioRecord(1.0f, 1.0f, Align.RIGHT,
				false);
		area_demo = new OSDDisplay_Demo(0f, 1.0f, Align.LEFT, false);

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		setAreas(prefs, area_fft, area_spectrumscale, area_scale, area_vfo,
				area_record, area_demo);
	}

	private ImageDrawerArea_Android area_fft;
	private LinearScale_Android area_spectrumscale;
	private ScalePainter_Android area_scale;
	private VFOArea_Android area_vfo;
	private OSDDisplay area_record, area_demo;

	/**
	 * Subscribed only to SAMPLERATE, the one type the switch below acts on.
	 */
	private final MessageClient<SDRMessage> messenger = new MessageClient<SDRMessage>(
			SDRMessage.SAMPLERATE) {
		@Override
		protected void onReceiveFromServer(final SDRMessage type,
				final long value, final long extra, final Object extraObj) {
			switch (type) {
			case SAMPLERATE:
				// Example: a value of 2,048,000 gives half = 1,024,000, so the range becomes
				// -1,024,000 to 1,024,000. Integer division drops an odd remainder: a value of 3
				// gives -1 to 1.
				final long half = value / 2;
				setXValueRange(-half, half);
				break;
			default:
				return;
			}

		};
	};

	@Override
	protected void onRegisterWithServer(
			final MessageServer<SDRMessage> server) {
		// The same messenger instance is registered and unregistered, so the two calls pair up.
		server.registerClient(messenger);
	}

	@Override
	protected void onUnregisterWithServer(
			final MessageServer<SDRMessage> server) {
		server.unregisterClient(messenger);
	}

	@Override
	protected long getMaxZoomValue() {
		return DEFAULT_MAX_ZOOM_VAL;
	}

	@Override
	protected void onException(final Exception e) {
		// The exception itself travels as the object payload of the EXCEPTION message.
		messenger.sendMessageToServer(SDRMessage.EXCEPTION, e);
	}

}
