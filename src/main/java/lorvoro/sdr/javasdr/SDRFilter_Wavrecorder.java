/*
 * Drives a type-13 WAV recorder. It sends the sample rate when parameters become changeable,
 * requests start through a string parameter holding the output path, and requests stop through a
 * numeric parameter. Recording state and callbacks change only when the base class reports events
 * through onParamChanged. Subclasses choose the output folder.
 */
package lorvoro.sdr.javasdr;

import java.io.File;
import java.io.IOException;

import lorvoro.sdr.javasdr.exceptions.SDRException;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionWarning;

abstract class SDRFilter_Wavrecorder extends SDRFilter
{
	private static final int TYPE = 13;
	/**
	 * String, numeric and incoming-event indices are separate numbering spaces, so the equal
	 * values among these constants do not clash.
	 */
	static final int PARAM_STRING_START = 0;
	static final int PARAM_STOP = 1;
	static final int PARAM_REC_STARTED = 2;
	static final int PARAM_SAMPLERATE = 0;
	static final int PARAM_SAVED = 0;
	static final int PARAM_SECONDS_ELAPSED = 1;
	
	public interface WavRecorderCallback
	{
		public void onStarted (String filename);
		public void onStopped (String filename);
		public void onSecondsElapsed(String filename, long seconds_elapsed, long bytes_written);
	}
	
	private String filename = "";
	private final long samplerate;
	private WavRecorderCallback callback;
	/**
	 * Changes only when started or saved events arrive, not when startRecording or stopRecording
	 * are called.
	 */
	private boolean recording = false;
	
	SDRFilter_Wavrecorder(String name, long sample_rate) throws SDRException
	{
		super(name, TYPE);
		
		this.samplerate = sample_rate;
	}

	protected void onReadyToChangeParameters() throws SDRException
	{
		changeParam(PARAM_SAMPLERATE, samplerate);
	}
	
	public void startRecording(String filename) throws SDRException
	{
		try 
		{
			File f = defaultFolder();
			if (!f.exists())
			{
				f.mkdirs();
			}
			
			// The path is stored before the request is sent, so callbacks report it. For example,
			// folder /rec and name "a" give /rec/a.wav.
			changeParamString(PARAM_STRING_START, this.filename = (f + File.separator + filename + ".wav"), 0);
			
		} catch (IOException e)
		{
			throw new SDRExceptionWarning(e);
		}
	}
	
	public void stopRecording() throws SDRException
	{
		// The value 1 requests the stop. isRecording stays true until the saved event arrives.
		changeParam(PARAM_STOP, 1);
	}
	
	public void registerCallback(WavRecorderCallback callback)
	{
		this.callback = callback;
	}
	
	void onParamChanged(int index, long lval1, long lval2, Object extra) throws SDRException
	{
		switch (index)
		{
		case PARAM_SAVED: 
			
			recording = false;
			
			if (callback != null)
			{
				callback.onStopped(this.filename);
			}
	
			break;
			
		case PARAM_SECONDS_ELAPSED: 
			
			if (callback != null)
			{
				callback.onSecondsElapsed(this.filename, lval1, lval2);
			}
	
			break;
			
		case PARAM_REC_STARTED:
			
			recording = true;
			
			if (callback != null)
			{
				callback.onStarted(this.filename);
			}
	
			break;
			
		// Any event index other than the three handled above throws IllegalArgumentException.
		default: throw new IllegalArgumentException();
		}
	}
	
	public boolean isRecording()
	{
		return recording;
	}
	
	abstract File defaultFolder () throws IOException;
}
