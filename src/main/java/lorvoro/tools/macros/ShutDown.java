/*
 * Each run sends a STOP message through the message client, so it can serve as a Chain step.
 */
package lorvoro.tools.macros;

import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.tools.MessageClient;

public class ShutDown implements Runnable {
    private final MessageClient<SDRMessage> comm;

    public ShutDown(MessageClient<SDRMessage> comm) {
        this.comm = comm;
    }

    @Override
    public void run() {
        comm.sendMessageToServer(SDRMessage.STOP);
    }
}
