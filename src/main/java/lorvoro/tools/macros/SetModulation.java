/*
 * Each run sends a MODULATION message that carries the given modulation through the message
 * client, so it can serve as a step in a Chain.
 */
package lorvoro.tools.macros;

import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.sdr.javasdr.SDRRadio;
import lorvoro.tools.MessageClient;

public class SetModulation implements Runnable {
    private final MessageClient<SDRMessage> comm;
    private final SDRRadio.MODULATION modulation;

    public SetModulation(MessageClient<SDRMessage> comm, SDRRadio.MODULATION modulation) {
        this.comm = comm;
        this.modulation = modulation;
    }

    @Override
    public void run() {
        comm.sendMessageToServer(SDRMessage.MODULATION, modulation);
    }
}
