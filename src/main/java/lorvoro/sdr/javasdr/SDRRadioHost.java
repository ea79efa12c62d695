/*
 * Lets components join or leave the set that is registered with the radio message server.
 */
package lorvoro.sdr.javasdr;

public interface SDRRadioHost {	
	public void registerCommunicatorRegistrator(SDRRadioHostRegistrator c);
	public void unRegisterCommunicatorRegistrator(SDRRadioHostRegistrator c);
	
}
