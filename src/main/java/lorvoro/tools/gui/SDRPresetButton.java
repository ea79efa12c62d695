/*
 * Toggle button that shows a Preset's name. A click applies the preset to the radio through the
 * comm client, passing the latest sample rate received in SAMPLERATE messages. Like the control
 * button, it asks its SDRRadioHost context to register it. It keeps that host so it can unregister
 * itself when detached from the window. Each click clears the checked state, so the button acts as
 * a momentary press.
 */
package lorvoro.tools.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ToggleButton;

import lorvoro.androsdr2.presets.Preset;
import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.sdr.javasdr.SDRRadioHost;
import lorvoro.sdr.javasdr.SDRRadioHostRegistrator;
import lorvoro.tools.MessageClient;
import lorvoro.tools.MessageServer;

public class SDRPresetButton extends ToggleButton implements
		SDRRadioHostRegistrator {

	private static final String TAG = "SDR";
	private Preset preset;
	/**
	 * Listens only for SAMPLERATE and stores the value for use on click.
	 */
	private final MessageClient<SDRMessage> comm = new MessageClient<SDRMessage>(
			SDRMessage.SAMPLERATE) {
		@Override
		protected void onReceiveFromServer(final SDRMessage type,
				final long value, final long extra, final Object extraObj) {
			switch (type) {
			case SAMPLERATE:
				samplingrate = value;
				break;
			default:
				return;
			}
		};
	};
	/**
	 * Stays 0 until the first SAMPLERATE message arrives, so a preset applied before then receives
	 * 0.
	 */
	private long samplingrate;
	private SDRRadioHost host;

	public SDRPresetButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		requestRegistration(context);
	}

	public SDRPresetButton(final Context context, final AttributeSet attrs,
			final int defstyle) {
		super(context, attrs, defstyle);
		requestRegistration(context);
	}

	public SDRPresetButton(final Context context) {
		super(context);
		requestRegistration(context);
	}

	private void requestRegistration(final Context context) {
		try {
			final SDRRadioHost m = (SDRRadioHost) context;
			// host is set only when the cast succeeds; otherwise it stays null, and
			// onDetachedFromWindow skips unregistering.
			host = m;
			m.registerCommunicatorRegistrator(this);
		} catch (final ClassCastException e) {
			Log.e(TAG,
					"The activity that receives SDRControlButton must implement SDRRadioHost!");
		}
	}

	public Preset getPreset() {
		return preset;
	}

	public void setPreset(final Preset preset) {
		// preset must not be null. Its name is used for all three texts, so the label is the same
		// whether the button is checked or not.
		final String text = preset.name;
		setText(text);
		setTextOn(text);
		setTextOff(text);
		this.preset = preset;

		// Each call replaces any earlier listener; the new one captures the preset passed here.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// A toggle button flips its checked state before the listener runs, so clearing it
				// here leaves the button unchecked after every click.
				setChecked(false);
				preset.setToRadio(samplingrate, comm);
			}
		});// set onClickListener
	}
	
	@Override
	public void registerWithServer(final MessageServer<SDRMessage> server) {
		server.registerClient(comm);
	}

	@Override
	public void unregisterFromServer(final MessageServer<SDRMessage> server) {
		server.unregisterClient(comm);
	}

	/**
	 * Unregisters the button from the host
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		final SDRRadioHost host2 = host;
		if (host2 != null) {
			host2.unRegisterCommunicatorRegistrator(this);
		}
	}

	static int instanceCount;
}
