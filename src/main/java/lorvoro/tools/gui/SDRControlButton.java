/*
 * Toggle button bound through an XML attribute to one SDRMessage type. A click asks the server to
 * flip that setting. Each server message of the same type records the new state and updates the
 * checked look on the UI thread. Construction reads attributes, installs the click listener, then
 * asks the hosting SDRRadioHost to register this button; registerWithServer and
 * unregisterFromServer add and remove the comm client. An optional foreground bitmap is scaled to
 * 70% of the width, keeping its aspect ratio, and drawn centred over the button.
 */
package lorvoro.tools.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ToggleButton;

import lorvoro.androsdr2.R;
import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.sdr.javasdr.SDRRadioHost;
import lorvoro.sdr.javasdr.SDRRadioHostRegistrator;
import lorvoro.tools.MessageClient;
import lorvoro.tools.MessageServer;

public class SDRControlButton extends ToggleButton implements
		SDRRadioHostRegistrator {

	private static final String TAG = "SDR";
	/**
	 * Percentage of the view width that the foreground bitmap is scaled to.
	 */
	private static final int scale_perc = 70;

	/**
	 * Should be true if the button is activated
	 */
	private boolean state = false;
	/**
	 * Read from the controls attribute; used both to filter incoming messages and to tag outgoing
	 * ones.
	 */
	private SDRMessage message;
	private MessageClient<SDRMessage> comm;

	/**
	 * Scaled copy of foregroundBig, rebuilt in onSizeChanged; foregroundBig is the drawable's
	 * full-size bitmap and stays null without a foreground attribute.
	 */
	private Bitmap foreground;
	private float height_padding;
	private float width_padding;
	private Bitmap foregroundBig;

	public SDRControlButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		readAttributeSet(context, attrs);
		initOnClickListener();
		// readAttributeSet runs first because it creates comm, which registerWithServer hands to
		// the server and the click listener uses.
		requestRegistration(context);
	}

	public SDRControlButton(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		readAttributeSet(context, attrs);
		initOnClickListener();
		requestRegistration(context);
	}

	private void requestRegistration(final Context context) {
		try {
			// If the context does not implement SDRRadioHost, the cast fails and the button only
			// logs an error without being registered here.
			final SDRRadioHost m = (SDRRadioHost) context;
			m.registerCommunicatorRegistrator(this);
		} catch (final ClassCastException e) {
			Log.e(TAG,
					"The activity that receives SDRControlButton must implement SDRRadioHost!");
		}
	}

	private void readAttributeSet(final Context context,
			final AttributeSet attrs) {
		final TypedArray sets = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.SDRControlButton, 0, 0);
		message = SDRMessage.valueOf(sets
				.getString(R.styleable.SDRControlButton_controls));

		// -9999 is used as a sentinel for a missing foreground attribute; only when one is set is
		// the drawable read and cast to a bitmap drawable.
		if (sets.getResourceId(R.styleable.SDRControlButton_foreground, -9999) != -9999) {
			final Drawable d = sets
					.getDrawable(R.styleable.SDRControlButton_foreground);
			final BitmapDrawable bd = (BitmapDrawable) d;
			foregroundBig = bd.getBitmap();

		}
		sets.recycle();
		// Created only after message is read, because the client subscribes to that message type.
		comm = new MessageClient<SDRMessage>(message) {
			@Override
			protected void onReceiveFromServer(final SDRMessage type,
					final long value, final long extra, final Object extraObj) {
				if (type != SDRControlButton.this.message) {
					// ignore other commands
					return;
				}
				// Only a value of 1 counts as on; any other value turns state off. The checked
				// look is changed through post, so it runs on the UI thread rather than on the
				// thread delivering the message.
				state = (value == 1);
				// update gui if needed
				post(new Runnable() {
					@Override
					public void run() {
						setChecked(value == 1);
					}
				});
			};
		};
	}

	private void initOnClickListener() {
		// Without a message type, no click listener is installed.
		if (message == null) {
			return;// do not change onclick listener
		}
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Request the button to be checked, since it will be changed by
				// response
				setChecked(state);
				if (!comm.isConnectedToServer()) {
					Log.e(TAG,
							"The SDRControlButton is not connected to a server!");
				}
				// Sends the inverse of the last state the server reported: 0 when on, 1 when off.
				// The message is still sent after the not-connected error is logged.
				comm.sendMessageToServer(message, state ? 0 : 1);
			}
		});
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldW,
			final int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);

		if ((foregroundBig == null) || (w <= 0) || (h <= 0)) {
			return;
		}

		final int width = w * scale_perc / 100;
		// Height keeps the bitmap's aspect ratio, and multiplying before dividing keeps integer
		// precision. Example: w = 200 with a 100 x 50 bitmap gives width 140 and height 200 * 70 *
		// 50 / (100 * 100) = 70.
		final int height = w * scale_perc * foregroundBig.getHeight()
				/ (100 * foregroundBig.getWidth());
		// The bitmap is rebuilt only when the target width changes, so a change in height alone
		// reuses the existing copy.
		if ((foreground == null) || (foreground.getWidth() != width)) {
			foreground = Bitmap.createScaledBitmap(foregroundBig, width,
					height, true);
		}
		// These offsets centre the bitmap in the view; the vertical offset becomes negative when
		// the scaled height exceeds h.
		height_padding = (h - height) / 2.0f;
		width_padding = (w - width) / 2.0f;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		if (foreground != null) {
			canvas.drawBitmap(foreground, width_padding, height_padding, null);
		}
	}

	@Override
	public void registerWithServer(final MessageServer<SDRMessage> server) {
		server.registerClient(comm);
	}

	@Override
	public void unregisterFromServer(final MessageServer<SDRMessage> server) {
		server.unregisterClient(comm);
	}
}
