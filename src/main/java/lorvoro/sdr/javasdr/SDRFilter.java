/*
 * Base class for filters whose parameters live in a native runner. A filter is built with a
 * non-null name and a type, then bound exactly once through setId, which stores the id and runner
 * and calls the onReadyToChangeParameters hook. Every changeParam variant forwards to the runner
 * with this filter's id, and throws IllegalStateException when no runner is bound. clear unbinds.
 * The on* hooks default to doing nothing for subclasses to override.
 */
package lorvoro.sdr.javasdr;

import lorvoro.sdr.javasdr.exceptions.SDRException;

/**
 * Filter class whose main purpose is keeping track of it's ID and through it - changing any property.
 */
abstract class SDRFilter{
	/**
	 * Stays at -1 while unbound, and clear resets it to -1.
	 */
	private int id=-1;
	private SDRRunnerNative runner;
	final int type;
	final String name;

	SDRFilter(String nm, int filterType){
		if(nm==null){
			throw new IllegalArgumentException("Name cannot be null!");
		}
		name=nm;
		type=filterType;
	}

	/**
	 * A second bind throws IllegalStateException, but after clear the runner is null again and
	 * binding works once more.
	 */
	void setId(int id, SDRRunnerNative runner) throws SDRException{
		if(this.runner!=null){
			throw new IllegalStateException();
		}
		this.id=id;
		this.runner=runner;
		// Runs after both fields are set, so changeParam calls from the hook reach the runner; if
		// the hook throws, the filter remains bound.
		onReadyToChangeParameters();
	}
	int getId(){
		return id;
	}
	/**
	 * asserts that no further calls should be done
	 */
	void clear() {
		this.runner=null;
		this.id=-1;
	}
	/**
	 * Called when this class is already wired into sdr runner and ready to perform calls to parameters
	 * @throws SDRException
	 */
	protected void onReadyToChangeParameters() throws SDRException{}
	void onAfterStop()throws SDRException{};
	protected boolean onException(Exception e){
		return false;
	}
	/**
	 * Every change method fails fast with IllegalStateException before setId or after clear.
	 */
	protected final void changeParamIntArray(int paramType, int array[], int size)throws SDRException{
		if(runner!=null){
			runner.changeParamIntArray(id, paramType, array, size);
		}else{
			throw new IllegalStateException();
		}
	}
	protected void onIntArrayReady(int[] array, int arraytype, int filled) throws SDRException{}
	protected final void changeParamFloatArray(int paramType, float array[], int size)throws SDRException{
		if(runner!=null){
			runner.changeParamFloatArray(id, paramType, array, size);
		}else{
			throw new IllegalStateException();
		}
	}
	protected void onFloatArrayReady(float[] array, int arraytype, int filled) throws SDRException{}

	protected final void changeParam(int paramType, long valLong, long valLong2, Object valObj)throws SDRException{
		if(runner!=null){
			runner.changeParam(id, paramType, valLong, valLong2, valObj);
		}else{
			throw new IllegalStateException();
		}
	}
	protected final void changeParam(int paramType, Object obj)throws SDRException{
		// Convenience overloads fill the unused value slots with 0 and null.
		changeParam(paramType, 0, 0, obj);
	}
	protected final void changeParam(int paramType, long valLong)throws SDRException{
		changeParam(paramType, valLong, 0, null);
	}
	protected final void changeParam(int paramType, long valLong, long valLong2)throws SDRException{
		changeParam(paramType, valLong, valLong2, null);
	}
	protected final void changeParamString(int paramType, String val, long val2)throws SDRException{
		if(runner!=null){
			runner.changeParamString(id, paramType, val, val2);
		}else{
			throw new IllegalStateException();
		}
	}
	protected final void changeParamString(int paramType, String val)throws SDRException{
		// The second value defaults to 0.
		changeParamString(paramType, val, 0);
	}
	void onParamChanged(int param, long valLong, long valLong2, Object valObj) throws SDRException{}
	void onParamChanged_double(int param, double val) throws SDRException{}
	void onParamChanged_string(int param, String val, long err) throws SDRException{}
	void onBeforeExecute()throws SDRException{};
}
