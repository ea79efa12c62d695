/*
 * Configures a network sample source. The constructor accepts only three sample rates. When the
 * framework allows parameter changes, the filter hands it the read sizes and the host and port.
 * Device commands then go out through changeParam. Commands issued before the connection is
 * reported wait in commands; when PARAM_CONNECTED arrives, the sample rate is sent first and the
 * queue is replayed in order. The chosen direct-sampling mode is kept so that getSupportedFequency
 * can clamp tuning to the matching range.
 */
package lorvoro.sdr.javasdr;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import lorvoro.localization.DefaultTranslator;
import lorvoro.sdr.javasdr.exceptions.SDRException;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionWarning;

class SDRFilter_rtltcp extends SDRSourceFilter{
	private final static int TYPE = 1;	
	private final long readatatime;
	private final long samplerate;
	private final String ip;
	private final int port;
	private final ArrayList<Command> commands = new ArrayList<Command>();      // store messages until communication is OK
	private int sampling_mode = 0;
	/**
	 * Stays false until sendInitialCommands runs, and while it is false every command is queued
	 * instead of sent.
	 */
	private final AtomicBoolean registered = new AtomicBoolean(false);
	
	// SDRPrimitive versions
	static final int  PARAM_STRING_ADDRESS = 0;
	final static int PARAM_READ_AT_A_TIME = 0;
	final static int PARAM_SEND_COMMAND = 2;
	static final int PARAM_MIN_READ_AT_A_TIME = 1;
	static final int PARAM_CONNECTED = 0;     
	final static int PARAM_ENABLE_16BIT_SIGNED = 3;	

	
	private static final long MIN_READ_AT_A_TIME = 1024;
	SDRFilter_rtltcp(String name, int[] supportedCommands, String ip, int port, long samplerate, long buffer_ms) throws SDRException {
		super(name, TYPE, supportedCommands);		
		// Any rate other than 1024000, 2048000 or 256000 makes construction fail with a warning,
		// so 1800000, for example, throws here.
		if((samplerate == 1024000) || (samplerate == 2048000) || (samplerate == 256000)){
		}else{
			throw new SDRExceptionWarning(DefaultTranslator.get(19, samplerate));
		}
		this.ip = ip;
		this.port = port;
		this.samplerate = samplerate;
		this.readatatime = calculateReadAtATime(buffer_ms, samplerate);
	}
	
	private static final class Command{
		public final int id;
		public final long val;
		public Command(int id, long value){
			this.id = id;
			this.val = value;
		}
	}
	
	@Override
	protected void onReadyToChangeParameters() throws SDRException {
		changeParam(PARAM_READ_AT_A_TIME, readatatime); // mandatory for rtltcp as well!		
		changeParam(PARAM_MIN_READ_AT_A_TIME, MIN_READ_AT_A_TIME);	// mandatory for rtltcp as well (lowest possible)		
		changeParamString(PARAM_STRING_ADDRESS, ip, port);		// mandatory for rtltcp
	}
	
	/**
	 * Shares the object lock with sendInitialCommands, so a command either lands in the queue
	 * before it is replayed or is sent directly after, never added to an already cleared queue.
	 */
	private synchronized void sendCommand(int cmd, long val) throws SDRException{
		if(!registered.get()){
			commands.add(new Command(cmd, val));
		}else{
			changeParam(PARAM_SEND_COMMAND, cmd, val);
		}
	}
	
	@Override
	protected void sendCommand(COMMAND cmd, long val) throws SDRException {
		switch(cmd){
		default:
			sendCommand(cmd.getCode(), val);
			break;
		case TCP_SET_DIRECT_SAMPLING:{
			// Only 1 and 2 are kept and any other value, such as 5, becomes 0. The normalized mode
			// is what gets sent and what getSupportedFequency later uses.
			if(val == 1){
				sampling_mode = 1;
			}else if(val == 2){
				sampling_mode = 2;
			}else{
				sampling_mode = 0;
			}
			sendCommand(cmd.getCode(), sampling_mode);
			return;
		}
		// The command itself may still be queued, but the framework switches to 16-bit reads at
		// once.
		case TCP_ANDROID_ENABLE_16_BIT_SIGNED:
			sendCommand(cmd.getCode(), val);
			// also, tell the framework to read 16-bit samples rather than 8-bit
			changeParam(PARAM_ENABLE_16BIT_SIGNED, val);
		}
	}	
	
	private synchronized void sendInitialCommands() throws SDRException{
		// the sample rate must be set before anything else
		if(!isSupported(COMMAND.TCP_SET_SAMPLE_RATE)){        
		    throw new SDRException(DefaultTranslator.get(19, samplerate));
		}else if(!isSupported(COMMAND.TCP_SET_FREQ)){
		    throw new SDRException(DefaultTranslator.get(21));
		}
		// Set before sending so that the calls below go straight to changeParam instead of back
		// into the queue; the lock is reentrant, so the nested synchronized call does not block.
		registered.set(true);
		sendCommand(COMMAND.TCP_SET_SAMPLE_RATE, samplerate);
		
		// send the stored commands
		for(Command c : commands){
			sendCommand(c.id, c.val);
		}
		commands.clear();	                                        
	}

	
	@Override
	void onParamChanged(int param, long valLong, long valLong2, Object valObj)
			throws SDRException {
		switch(param){
		case PARAM_CONNECTED:
			sendInitialCommands();
			break;
		default:
			// Only the connection notice is expected, and any other parameter id is rejected.
			throw new IllegalArgumentException();
		}		
	}

	@Override
	long getSampleRate() {
		return samplerate;
	}

	@Override
	long getSupportedFequency(long frequency) {
		if(frequency < 0) return 0;
		long max = 0;
		// Mode 0 allows up to 2600000000 Hz and modes 1 and 2 allow up to 28800000 Hz. For
		// example, 30000000 in mode 1 returns 28800000, and -5 returns 0.
		if(sampling_mode == 0){
			max = 2600000000L; // direct sampling disabled? max: 2600MHz
		}else{
			max = 28800000L; // direct sampling enabled? max: 28.8MHz
		}
		if(frequency > max) return max;
		return frequency;
	}

	@Override
	boolean isInteractive() {
		return true;
	}	
	
	
	

	
}
