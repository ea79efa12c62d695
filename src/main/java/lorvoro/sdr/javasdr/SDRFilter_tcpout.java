/*
 * Output filter whose only setting is its target host and port. Once the framework allows changes,
 * it passes them on as the string address parameter, and registered counts how many times that has
 * happened.
 */
package lorvoro.sdr.javasdr;

import java.util.concurrent.atomic.AtomicInteger;

import lorvoro.sdr.javasdr.exceptions.SDRException;

class SDRFilter_tcpout extends SDRFilter{
	// the filter's type
	private final static int TYPE = 14;
	
	private final String ip;
	private final int port;

	private final AtomicInteger registered = new AtomicInteger(0);
	
	// SDRPrimitive version
	private final static int PARAM_STRING_ADDRESS = 0;

	
	SDRFilter_tcpout(String name, String ip, int port) throws SDRException {
		super(name, TYPE);				
		
		this.ip = ip;
		this.port = port;
	}	
	

	
	@Override
	protected void onReadyToChangeParameters() throws SDRException {
		changeParamString(PARAM_STRING_ADDRESS, ip, port);
		registered.incrementAndGet();
	}	
	
}
