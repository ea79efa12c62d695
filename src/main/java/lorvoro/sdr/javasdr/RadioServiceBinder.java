package lorvoro.sdr.javasdr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import java.io.File;

public class RadioServiceBinder {
	/**
	 * Subclasses get onKill when the service connection drops.
	 */
	public static abstract class CommRegistrator implements SDRRadioService.clientRegistrationCallback{
		private static final long serialVersionUID = 285939692441479459L;
		/**
		 * This callback will be called when service has unbound and killed.
		 * Warning: this is not the same as {@link SDRRadioActivity}'s onPause and onStop!
		 * use this in order to shutdown anything that needs closing.
		 * If you call any code that fails, continue with further cleanup. Perferrably log message as well.
		 */
		protected abstract void onKill();
	}
	private SDRRadioService mService;
	private boolean mBound;
    private ServiceConnection mConnection;
    private final CommRegistrator callback;
    public RadioServiceBinder(CommRegistrator c){
    	mBound=false;
    	callback=c;
		mConnection = new ServiceConnection() {
		    // Called when the connection with the service is established
		    public void onServiceConnected(ComponentName className, IBinder service) {
		        // Because we have bound to an explicit
		        // service that is running in our own process, we can
		        // cast its IBinder to a concrete class and directly access it.
		        SDRRadioService.LocalBinder binder = (SDRRadioService.LocalBinder) service;
		        mService = binder.getService(c);
		        mBound = true;
		    }
		
		    // Called when the connection with the service disconnects unexpectedly
		    public void onServiceDisconnected(ComponentName className) {
		    	// A failing beforeUnbind is ignored so onKill and clearing mBound still run.
		    	try{
			    	if(mBound){
					    mService.beforeUnbind(c);
			    	}
				}catch(Throwable tr){}
				c.onKill();
		    	mBound=false;
		    }
		};
    }
    private void bindWithIntent(Context activity, Intent intent){
	    // From Android O a service started in the background must be started as a foreground
	    // service.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    	activity.startForegroundService(intent);
	    }else{
	    	activity.startService(intent);
	    }
		// Starting before binding means the service is not destroyed just because every client
		// unbinds.
		activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }
    /**
     * Starts the service if needed and binds to it
     */
    public void bind(Context activity){
   		bindWithIntent(activity, new Intent(activity, SDRRadioService.class));
	}
    /**
     * Sets filesource and binds to service supposed to decode it.
     * callback will get notified once activity disconnects
     */
	public void sdrStartFromFile(Context activity, File file)throws Exception{
		bindWithIntent(activity, SDRRadioService.buildStartFromFileIntent(activity, file));
	}
	public void sdrStartFromIP(Context activity, String ip, int port, long samplerate, int[] supportedCommands) throws Exception{
		bindWithIntent(activity, SDRRadioService.buildStartFromRemoteIntent(activity, ip, port, samplerate, supportedCommands));
	}
	
    /**
     * This should be called when your activity stops. Once you're unbound you are disconnected from service socket etc.
     * This includes letting service shut down, if there's nothing in futher code that also is binded to it.
     * There won't be further notifications though.
     */
	public void unbind(Context activity){
		// Does nothing when not bound or after a disconnect, so repeated calls are harmless.
		if (mBound) {
			// The callback is deregistered while the connection is still bound.
			mService.beforeUnbind(callback);
			activity.unbindService(mConnection);
			mBound = false;
		}
	}
}
