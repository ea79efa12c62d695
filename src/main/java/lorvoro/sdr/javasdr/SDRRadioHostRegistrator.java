/*
 * Implemented by components that join or leave the SDR message server when their host connects or
 * disconnects.
 */
package lorvoro.sdr.javasdr;

import lorvoro.tools.MessageServer;

public interface SDRRadioHostRegistrator {
	
	public void registerWithServer(MessageServer<SDRMessage> server);
	public void unregisterFromServer(MessageServer<SDRMessage> server);	

}
