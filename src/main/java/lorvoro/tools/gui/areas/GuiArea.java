/*
 * Abstract base for the Swing layers. It is a MessageClient that SDRAreaDisplay wires up through
 * setParent and onParentResize, and its mouse hooks decline input by default.
 */
package lorvoro.tools.gui.areas;

import java.awt.Component;
import java.awt.Graphics2D;

import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.tools.MessageClient;
import lorvoro.tools.gui.ZoomableScale;

/**
 * One layer of a Swing SDRAreaDisplay: it hears the server's messages it subscribes to, paints
 * itself over the whole display and may take the mouse. xscale maps frequencies relative to the
 * centre to pixels. Messages come from the radio's threads and painting runs on the event thread,
 * so subclasses guard their fields with their own lock.
 */
public abstract class GuiArea extends MessageClient<SDRMessage> {

	protected ZoomableScale xscale;
	/**
	 * These stay 0 until the first resize; a subclass that overrides onParentResize calls super to
	 * keep them set.
	 */
	protected int width, height;
	private Component parent;

	protected GuiArea(SDRMessage[] messages) {
		super(messages);
	}

	public void setParent(Component parent, ZoomableScale xscale) {
		this.parent = parent;
		this.xscale = xscale;
	}

	protected void requestRedraw() {
		// Read once so the check and the call see the same value; before setParent this does
		// nothing.
		final Component p = parent;
		if (p != null)
			p.repaint();
	}

	public void onParentResize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public abstract void draw(Graphics2D g);

	/**
	 * Mouse input, all in the display's pixels. An area that returns true from handleTouchDown
	 * gets the drags that follow.
	 */
	public boolean handleClick(int x, int y) {
		return false;
	}

	public boolean handleTouchDown(int x, int y) {
		return false;
	}

	/**
	 * Returning true makes SDRAreaDisplay repaint.
	 */
	public boolean handleMove(int x, int y) {
		return false;
	}
}
