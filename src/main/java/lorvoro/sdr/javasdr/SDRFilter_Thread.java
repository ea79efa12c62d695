/*
 * Registers a named filter of type 0 and adds no parameters or behaviour of its own.
 */
package lorvoro.sdr.javasdr;

class SDRFilter_Thread extends SDRFilter
{
	private static final int TYPE = 0;

	SDRFilter_Thread(String name) 
	{
		super(name, TYPE);
	}
}
