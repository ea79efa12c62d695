/*
 * Plots RDS constellation samples from a message server as dots on a Swing panel. The message
 * client scales each pair of raw values and records it under a shared lock, and recording asks for
 * a repaint at most about 15 times a second. Painting scales the points so that twice the smoothed
 * mean absolute coordinate reaches the panel edge, and draws guide lines at plus and minus that
 * mean. It then discards the points, so each frame shows only samples recorded since the previous
 * paint. Resizing also discards pending points.
 */
package lorvoro.tools.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JPanel;

import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.sdr.javasdr.rds.RdsData;
import lorvoro.tools.MessageClient;
import lorvoro.tools.MessageServer;

public class ConstelationDisplay extends JPanel {
    private static final int FPS = 15;
    /**
     * Minimum milliseconds between repaint requests: 1000 / 15 = 66.67, truncated to 66.
     */
    private static final int FRAME_TIME = (int) (1000.0 / FPS);
    
    private static final long serialVersionUID = 7982295783741410868L;
    
    private static final Color LIGHT_RED = new Color(255, Color.LIGHT_GRAY.getGreen(), Color.LIGHT_GRAY.getBlue());

    private final ArrayList<Point> points = new ArrayList<>();
    
    private final Object locker = new Object();
    
    private long last_repaint = 0;
    private int height;
    private int width;
    /**
     * Smoothed mean absolute coordinates carried from frame to frame, starting at 0.5 for the
     * first blend.
     */
    private double y_avg = 0.5;
    private double x_avg = 0.5;
    
    /**
     * Running sums of the absolute values of pending points, reset whenever the points are
     * cleared.
     */
    private double y_sum;
    private double x_sum;
    
    public ConstelationDisplay(MessageServer<SDRMessage> server) {
        server.registerClient(messenger);
    }
    
    /**
     * Subscribes only to RDS_EVENT, and any other message that reaches the handler throws.
     */
    private final MessageClient<SDRMessage> messenger = new MessageClient<SDRMessage>(
            new SDRMessage[] {SDRMessage.RDS_EVENT}) {
        
        @Override
        protected void onReceiveFromServer(SDRMessage msg, long val1, long val2, Object obj) {
            switch (msg) {
            case RDS_EVENT: {
                if (val1 == RdsData.RDS_EVENT_CONSTELLATION_DATAPOINT) {
                    RdsData rdsData = (RdsData) obj;
                    RdsData.Constellation constellation = rdsData.getConstellation();
                    int[] constellationData = constellation.getData();
                    // The data holds interleaved x,y values, so the index advances twice per point
                    // and getSize counts ints rather than pairs. Dividing by Short.MAX_VALUE maps
                    // 16-bit values to about -1..1; for example, 16383 becomes about 0.5.
                    for (int i = 0; i < constellation.getSize(); ) {
                        recordPoint(constellationData[i++] / (double) Short.MAX_VALUE, constellationData[i++] / (double) Short.MAX_VALUE);
                    }
                }
                return;
            }
            default: {
                throw new RuntimeException("Received unsupported message " + msg);
            }
            }
        }
    };
    
    
    public void recordPoint(double x, double y) {
        synchronized (locker) {
            points.add(new Point(x, y));
            // math: absolute.
            y_sum += (y > 0 ? y : -y);
            x_sum += (x > 0 ? x : -x);
        }
        // repaint only requests a paint, and requests within 66 ms of the last one are skipped, so
        // points accumulate until the next frame.
        long now = System.currentTimeMillis();
        if (now - last_repaint > FRAME_TIME) {
            last_repaint = now;
            repaint();
        }
    }
    
    @Override
    public void setBounds(int x, int y, int width, int height) {
        setWidthHeight(width, height);
        super.setBounds(x, y, width, height);
    }
    
    @Override
    public void setBounds(Rectangle r) {
        setWidthHeight(r.width, r.height);
        super.setBounds(r);
    }
    
    private void setWidthHeight(int width, int height) {
        synchronized (locker) {
            this.width = width;
            this.height = height;
            points.clear(); // change of size, whack the points away
            x_sum = 0;
            y_sum = 0;
        }
    }
    
    private static final class Point {
        private final double x, y;
        private Point(double x, double y) {
            this.x = x;
            this.y = y;
        }
        
        private final double getX() {
            return x;
        }
        
        private final double getY() {
            return y;
        }
    }
    
    @Override
    public void paint(Graphics g) {
        synchronized (locker) {
            g.clearRect(0, 0, width, height);
            
            if (!points.isEmpty()) {
                // Means of this frame's absolute coordinates. The lines below blend them half and
                // half with the previous smoothed values; for example, a previous value of 0.5 and
                // a current value of 0.1 give 0.3.
                final double curr_x_avg = x_sum / points.size();
                final double curr_y_avg = y_sum / points.size();
                x_avg = x_avg * 0.5 + curr_x_avg * 0.5; // avg error prediction with the current one.
                y_avg = y_avg * 0.5 + curr_y_avg * 0.5; // avg error prediction with the current one.
                // A value v maps to (v / max + 1) * size / 2. For example, with width 400 and
                // x_avg 0.25, max is 0.5, so 0.25 maps to 300, -0.25 to 100 and 0 to 200. Points
                // beyond plus or minus max fall off the panel.
                final double max = 2. * ((x_avg > y_avg) ? x_avg : y_avg);
                g.setColor(Color.LIGHT_GRAY);
                // The label shows the current unsmoothed x mean, drawn at the bottom edge.
                g.drawString(String.format("%.9f", curr_x_avg), 0, height); // label
                final int x_avg_neg = (int) (((-x_avg / max) + 1.) * width / 2.);
                final int x_avg_pos = (int) (((x_avg / max) + 1.) * width / 2.);
                g.drawLine(x_avg_neg, 0, x_avg_neg, height); // negative average
                g.drawLine(x_avg_pos, 0, x_avg_pos, height); // positive average
                final int y_avg_neg = (int) (((-y_avg / max) + 1.) * height / 2.);
                final int y_avg_pos = (int) (((y_avg / max) + 1.) * height / 2.);
                g.drawLine(0, y_avg_neg, width, y_avg_neg); // negative average
                g.drawLine(0, y_avg_pos, width, y_avg_pos); // positive average
                g.setColor(LIGHT_RED);
                g.drawLine(width / 2, 0, width / 2, height); // center
                g.drawLine(0, height / 2, width, height / 2);
                g.setColor(Color.BLACK);
                for (Point p : points) {
                    final int x = (int) (((p.getX() / max) + 1.) * width / 2.);
                    final int y = (int) (((p.getY() / max) + 1.) * height / 2.);
                    g.fillOval(x - 1, y - 1, 2, 2);
                }
                // Because points are cleared after drawing, a later paint with no new points draws
                // only the cleared background.
                points.clear();
                x_sum = 0;
                y_sum = 0;
            }
        }
    }
}
