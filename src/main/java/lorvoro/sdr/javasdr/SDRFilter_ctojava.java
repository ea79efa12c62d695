/*
 * Base for type-7 filters whose subclasses receive int arrays through onIntArrayReady, together
 * with an array index and a separately reported length.
 */
package lorvoro.sdr.javasdr;

import lorvoro.sdr.javasdr.exceptions.SDRException;

abstract class SDRFilter_ctojava extends SDRFilter 
{
	private static final int TYPE = 7;
	
	SDRFilter_ctojava(String name) 
	{
		super(name, TYPE);
	}
	
	protected abstract void onIntArrayReady(int [] array, int arr_index, int reported_array_length) throws SDRException;
}
