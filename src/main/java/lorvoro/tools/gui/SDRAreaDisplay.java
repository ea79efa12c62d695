/*
 * Swing component that stacks GuiArea layers over one shared ZoomableScale. An internal client
 * subscribed to SAMPLERATE sets the scale's range, and reshape gives it the pixel width. Each area
 * paints in array order and receives mouse events from the top down.
 */
package lorvoro.tools.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.tools.MessageClient;
import lorvoro.tools.MessageServer;
import lorvoro.tools.gui.areas.GuiArea;

/**
 * The Swing spectrum surface: registers its areas with the server, paints them in order over a
 * black background and hands them the mouse. The x range follows the sample rate the server
 * reports, centred on zero.
 */
public class SDRAreaDisplay extends JComponent {
	private static final long serialVersionUID = 1L;
	private static final long MAX_ZOOM_VAL = 50 * 1000;

	private final ZoomableScale xscale = new ZoomableScale(MAX_ZOOM_VAL);
	private final GuiArea[] areas;
	private GuiArea captured;

	private final MessageClient<SDRMessage> messenger = new MessageClient<SDRMessage>(new SDRMessage[] {SDRMessage.SAMPLERATE}) {
		@Override
		protected void onReceiveFromServer(SDRMessage msg, long val1, long val2, Object obj) {
			if (msg != SDRMessage.SAMPLERATE || val1 <= 0)
				return;
			// Odd rates truncate toward zero: 1000001 gives a range of -500000 to 500000.
			xscale.setMinMaxValue(-val1 / 2, val1 / 2);
			repaint();
		}
	};

	public SDRAreaDisplay(MessageServer<SDRMessage> server, GuiArea[] areas) {
		this.areas = areas;
		setBackground(Color.BLACK);
		setOpaque(true);
		for (GuiArea area : areas)
			area.setParent(this, xscale);
		// The scale gets its range before the areas hear their first messages.
		server.registerClient(messenger);
		for (GuiArea area : areas)
			server.registerClient(area);

		final MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The last area painted is on top, so it is asked first, and the first area
				// returning true stops the search.
				for (int i = areas.length - 1; i >= 0; i--)
					if (areas[i].handleClick(e.getX(), e.getY()))
						break;
				repaint();
			}

			@Override
			public void mousePressed(MouseEvent e) {
				captured = null;
				// Only the first area to accept the press gets the drags that follow; if none
				// accepts, drags are ignored.
				for (int i = areas.length - 1; i >= 0 && captured == null; i--)
					if (areas[i].handleTouchDown(e.getX(), e.getY()))
						captured = areas[i];
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (captured != null && captured.handleMove(e.getX(), e.getY()))
					repaint();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// Areas are not told about the release; the capture simply ends.
				captured = null;
				repaint();
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void reshape(int x, int y, int w, int h) {
		super.reshape(x, y, w, h);
		// A zero width is skipped, leaving the scale and the areas at their last size.
		if (w <= 0)
			return;
		xscale.setMaxPixels(w);
		for (GuiArea area : areas)
			area.onParentResize(w, h);
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		for (GuiArea area : areas)
			area.draw((Graphics2D) g);
	}
}
