/*
 * Acts as the radio for the views under test. Views made with a context from host() register into
 * a list, and connect hands each of them this server, as an activity would once its service is up.
 * Every message a view sends is recorded in sent and echoed to all subscribers. send pushes
 * radio-side messages without recording them, so last() reports only what the views asked for. The
 * static helpers lay out, draw, touch and attach views.
 */
package lorvoro.tools.gui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.sdr.javasdr.SDRRadioHost;
import lorvoro.sdr.javasdr.SDRRadioHostRegistrator;
import lorvoro.tools.MessageHandler;
import lorvoro.tools.MessageServer;

/**
 * Test side of the message bus: plays the radio for the views under test. What the views send is
 * recorded and echoed back to the subscribers, as the radio reports a new setting.
 */
class RadioBus extends MessageServer<SDRMessage> {

	/**
	 * Entries are {msg, val1, val2, obj} in sending order; tests may clear it between steps.
	 */
	final List<Object[]> sent = new ArrayList<>();

	RadioBus() {
		// Accepts every message kind, so any view can send any of them.
		super(SDRMessage.values());
	}

	@Override
	protected List<MessageHandler<SDRMessage>> getAndInitHandlers() {
		final List<MessageHandler<SDRMessage>> handlers = new ArrayList<>();
		for (final SDRMessage m : SDRMessage.values())
			handlers.add(new MessageHandler<SDRMessage>(m) {
				@Override
				protected void onReceiveFromClient(long val1, long val2, Object obj) {
					sent.add(new Object[] {msg, val1, val2, obj});
					// The echo lets a view see its own setting return, as a confirmation from the
					// radio.
					sendMessageToClients(msg, val1, val2, obj);
				}
			});
		return handlers;
	}

	void send(SDRMessage msg, long val1, long val2, Object obj) {
		sendMessageToClients(msg, val1, val2, obj);
	}

	void send(SDRMessage msg, long val1) {
		sendMessageToClients(msg, val1);
	}

	/** val1 of the last message of this type that the views sent, or null. */
	Long last(SDRMessage msg) {
		// Searches from the end, so the latest message of that kind wins.
		for (int i = sent.size() - 1; i >= 0; i--)
			if (sent.get(i)[0] == msg)
				return (Long) sent.get(i)[1];
		return null;
	}

	private final List<SDRRadioHostRegistrator> views = new ArrayList<>();

	/** The activity's part: keeps the views that ask to be registered until connect. */
	Context host(Context base) {
		return new Host(base);
	}

	/** As the activity does once the radio service is connected. */
	void connect() {
		// Only views made with host() before this call are registered, so a test builds its view
		// first and connects after.
		for (SDRRadioHostRegistrator v : views)
			v.registerWithServer(this);
	}

	private final class Host extends ContextWrapper implements SDRRadioHost {
		Host(Context base) {
			super(base);
		}

		@Override
		public void registerCommunicatorRegistrator(SDRRadioHostRegistrator c) {
			views.add(c);
		}

		@Override
		public void unRegisterCommunicatorRegistrator(SDRRadioHostRegistrator c) {
			views.remove(c);
		}
	}

	static Bitmap layoutAndDraw(View view, int w, int h) {
		// EXACTLY specs force the size whatever the view asks for; layout then places it at the
		// origin.
		view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, w, h);
		return draw(view);
	}

	static Bitmap draw(View view) {
		// The size comes from the view's layout, so the view must be laid out first; a zero width
		// or height makes createBitmap throw.
		final Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b;
	}

	static void touch(View view, int action, int x, int y) {
		final long t = SystemClock.uptimeMillis();
		// Calls onTouchEvent directly, skipping dispatch, and recycles the pooled event
		// afterwards.
		final MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		view.onTouchEvent(e);
		e.recycle();
	}

	static void tap(View view, int x, int y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * A two-finger move with both fingers on row y. Their ids are 1 and 2, as when a first finger
	 * has lifted, so ids and indices differ.
	 */
	static void twoFingers(View view, int x0, int x1, int y) {
		final MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i + 1;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? x0 : x1;
			coords[i].y = y;
			coords[i].size = 1;
		}
		final long t = SystemClock.uptimeMillis();
		// Two pointers with metaState 0, buttonState 0, precision 1 on both axes, and device, edge
		// flags, source and flags all 0.
		final MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.onTouchEvent(e);
		e.recycle();
	}

	/** Shows the view in an activity's window, where its drawer thread runs, and lets it settle. */
	static void attach(View view) throws InterruptedException {
		// setup takes the activity through create, start and resume before the view becomes its
		// content.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
		// The real sleep gives the drawer thread time to run, the looper then runs whatever was
		// posted for a simulated second, and the flag is reset so that redrawn sees only later
		// invalidations.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		shadowOf(view).clearWasInvalidated();
	}

	/** Whether the attached view is redrawn within half a second. */
	static boolean redrawn(View view) throws InterruptedException {
		// Up to 50 rounds, each sleeping 10 ms and then running 50 ms of main-looper time.
		for (int i = 0; i < 50 && !shadowOf(view).wasInvalidated(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		return shadowOf(view).wasInvalidated();
	}

	static boolean isBright(int pixel) {
		// Counts a pixel as bright only when red, green and blue are all above 150.
		return ((pixel >> 16) & 0xFF) > 150 && ((pixel >> 8) & 0xFF) > 150 && (pixel & 0xFF) > 150;
	}
}
