/*
 * Base activity for radio screens. It binds to the radio service in onCreate; once connected, its
 * inner message client and every registered SDRRadioHostRegistrator join the message server. The
 * subclass then receives messages through onReceiveFromServer and sends them through the
 * sdrSendMessageToServer overloads. Sources can be started from a file, a network address, or an
 * external driver launched on a free local port. Settings are loaded on start and saved on pause,
 * and exceptions raised while paused are queued and shown as dialogs once fragments resume.
 */
package lorvoro.sdr.javasdr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import lorvoro.androsdr2.R;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionDisconnected;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionLicense;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionWarning;
import lorvoro.tools.ActivityOpener;
import lorvoro.tools.MessageClient;
import lorvoro.tools.MessageServer;
import lorvoro.tools.PurchaseStateSingleton;
import lorvoro.tools.SdrSettingsManagement;
import lorvoro.tools.gui.dialogs.DialogDisconnected;
import lorvoro.tools.gui.dialogs.DialogDriver;
import lorvoro.tools.gui.dialogs.DialogInfo;
import lorvoro.tools.gui.dialogs.DialogItemChooser;
import lorvoro.tools.gui.dialogs.DialogPro;
import lorvoro.tools.gui.dialogs.DialogStringInputChooser;
import lorvoro.tools.gui.dialogs.DialogYesNo;
import lorvoro.tools.gui.menus.DialogFragmentDisplayer;
import lorvoro.tools.prefs.SdrPref_Samplerate;

public abstract class SDRRadioActivity extends FragmentActivity implements DialogItemChooser.OnItemChosenCallback, DialogStringInputChooser.OnTextWrittenCallback, DialogYesNo.OnYesNoCallback, SDRRadioHost{
	
	private final static String TAG = "SDR";
	
	// helper objects
	protected final ActivityOpener activityOpener = new ActivityOpener();
	/**
	 * Starts true, so exceptions reported before the first resume are queued rather than shown.
	 */
	private final AtomicBoolean activity_is_paused = new AtomicBoolean(true);
	
	
	// registrators that wish to be registered with the server
	private final ArrayList<SDRRadioHostRegistrator> comms = new ArrayList<SDRRadioHostRegistrator>();

	
	// UI helpers
	protected final RuntimePermissionObtainer permissionObtainer = new RuntimePermissionObtainer(this);
	/**
	 * The single client through which this activity exchanges messages with the server; the
	 * service binder registers and unregisters it.
	 */
	protected final SDRCommunicator comm = new SDRCommunicator();
	protected final DialogFragmentDisplayer dialogDisplayer = new DialogFragmentDisplayer(this);
	/**
	 * First-in, first-out store of exceptions reported while paused, drained by
	 * throwStoredExceptions.
	 */
	private final Queue<Exception> unthrownExceptions = new LinkedList<Exception>();
	
	protected final void sdrStartFromFile(File f){
			PurchaseStateSingleton.PURCHASE_STATE.refreshPurchaseState();
			// Starts reading the file through the service; any failure goes to onException, which
			// queues it if the activity is paused.
			RuntimePermissionObtainer.PermissionSuccessCallback run = () -> {
					try {
						radServBinder.sdrStartFromFile(SDRRadioActivity.this, f);
					} catch (Exception e) {
						onException(e);
					}
				};
			if(f.canRead()){ // if we can simply read the file, go
				run.run();
			}else{
				// we cannot read it yet: try to obtain external storage permission
				permissionObtainer.runIfPermissionAvailable
					(android.Manifest.permission.READ_EXTERNAL_STORAGE, 
					run,
					() -> {
						// If external storage permission is refused, API 33 and later also ask for
						// audio media permission. If that fails too, or on older versions, the
						// start is attempted anyway and any read error reaches onException.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
							// on Android 13 and later, try the media audio permission instead
							permissionObtainer.runIfPermissionAvailable(
									android.Manifest.permission.READ_MEDIA_AUDIO,
									run, 
									() -> {
										Log.e(TAG, "Failed to obtain read media audio permission");
										run.run(); // try anyway
									}
									);
						}else{
							Log.e(TAG, "Failed to obtain read external storage permission");
							run.run(); // try anyway
						}
					});
			}
	}
	
	
	protected final void sdrStartFromIP(String ip, int port, int[] supportedCommands) throws Exception {
		PurchaseStateSingleton.PURCHASE_STATE.refreshPurchaseState();
		// Uses the sample rate stored in the default shared preferences.
		sdrStartFromIP(ip, port, supportedCommands, getPreferredSamplerate());
	}
	final void sdrStartFromIP(String ip, int port, int[] supportedCommands, long samplerate) throws Exception {
		radServBinder.sdrStartFromIP(this, ip, port, samplerate, supportedCommands);
	}
	

	
	private final static int DEFAULT_TCP_PORT = 1234;
	/**
	 * Binds a ServerSocket to port 0 so the system picks an unused port, reads that port and
	 * closes the socket; if binding throws, 1234 is returned instead.
	 */
	private final static int obtainAfreePort(){
		ServerSocket s = null;
		int res = DEFAULT_TCP_PORT; // fallback port	
		try {
			s = new ServerSocket(0); // Port 0: pick a free port automatically
			res = s.getLocalPort();
			s.close();
		} catch (IOException e) {
			// failed: try at least the default port
			if(s != null){
				try {
					s.close();
				} catch (IOException e1) {}
			}
		} finally{
			if(s != null){
				try {
					s.close();
				} catch (IOException e1) {}
			}
		}
		return res;
	}		
	private SharedPreferences getDefaultSharedPreferences(){
		return PreferenceManager.getDefaultSharedPreferences(this);
	}	
	private long getPreferredSamplerate(){
		SharedPreferences sharedPref = getDefaultSharedPreferences();			
		return SdrPref_Samplerate.obtainFromSharedPref(sharedPref);		
	}
	protected final void sdrStartFromDriver(){
			PurchaseStateSingleton.PURCHASE_STATE.refreshPurchaseState();
			final long samplerate = getPreferredSamplerate();
			final int port = obtainAfreePort();					
			// When the driver cannot be opened, a dialog about the driver is shown instead.
			if(!DriverLauncher.tryOpeningAsync(activityOpener, this, samplerate, port)){
				dialogDisplayer.dialog_showOneOnlyCustom(DialogDriver.create());
			}
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded so the opener can deliver results of the activities it launched.
		activityOpener.onActivityResult(requestCode, resultCode, data);
	}	
	
	protected final void saveSettings(){
		SdrSettingsManagement.trySavePreferences(this, comm);
	}	
	protected final void loadSettings(){
		SdrSettingsManagement.tryLoadPreferences(this, comm);
	}

	
	
	
	
	/**
	 * On connect, every registrator joins the server first, then comm. Only after that are the
	 * purchase state sent and onCommReady called. On disconnect, this activity's comms list is
	 * cleared, so registrators must register again.
	 */
	private final RadioServiceBinder radServBinder = new RadioServiceBinder(new RadioServiceBinder.CommRegistrator() {private static final long serialVersionUID = -3363135130204346028L;
	@Override
		protected void onKill() {
		// Shuts down this activity's message client.
		comm.kill();
	}		
		@Override
		public final void registerAllClients_javasdr(MessageServer<SDRMessage> server) {
			for(SDRRadioHostRegistrator c : comms){
				c.registerWithServer(server);
			}
			server.registerClient(comm);
			checkForPro();
			onCommReady();
		}
		@Override
		public final void unregisterAllClients_javasdr(MessageServer<SDRMessage> server) {
			for(SDRRadioHostRegistrator c : comms){
				c.unregisterFromServer(server);
			}
			comms.clear();			
			server.unregisterClient(comm);
		}
	});
	
	
	
	
	
	
	
	
	/**
	 * Called for each message comm receives from the server.
	 */
	protected abstract void onReceiveFromServer(SDRMessage msg, long constant, long id, Object data);
	protected abstract void onCommReady();
	/**
	 * Runs while comm is built during field initialization, before the subclass's own fields are
	 * set, so it must not depend on them.
	 */
	protected abstract SDRMessage[] getMessages();
	
	
	

	
	
	


	


	// send message to server
	protected final void sdrSendMessageToServer(SDRMessage message, long constant, long id, Object data){
		// Each overload forwards its arguments unchanged to the matching comm method.
		comm.sendMessageToServer(message, constant, id, data);
	}
	protected final void sdrSendMessageToServer(SDRMessage message){
		comm.sendMessageToServer(message);
	}
	protected final void sdrSendMessageToServer(SDRMessage message, Object data){
		comm.sendMessageToServer(message, data);
	}
	protected final void sdrSendMessageToServer(SDRMessage message, long constant){
		comm.sendMessageToServer(message, constant);
	}
	protected final void sdrSendMessageToServer(SDRMessage message, long constant, long id){
		comm.sendMessageToServer(message, constant, id);
	}
	protected final void sdrSendMessageToServer(SDRMessage message, long constant, Object data){
		comm.sendMessageToServer(message, constant, data);
	}
	
	
	



	//---------------------------------------   USER INTERFACE ------------------------------
	
	

	
	private class SDRCommunicator extends MessageClient<SDRMessage>{
		public SDRCommunicator() {
			super(SDRRadioActivity.this.getMessages());
		}
		@Override
		protected void onReceiveFromServer(SDRMessage message, long constant,
				long id, Object data) {
			// Hands every incoming message to the subclass's handler.
			SDRRadioActivity.this.onReceiveFromServer(message, constant, id, data);			
		}
	}
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binding here and unbinding in onDestroy ties the service link to the activity's whole
		// lifetime.
		radServBinder.bind(this);		
	}
	@Override
	protected void onStart() {
		super.onStart();
		loadSettings();
	}
	
	@Override
	protected void onPause() {
	    // Marked paused first, so exceptions raised during the rest of pausing are queued.
	    activity_is_paused.set(true);
	     super.onPause();
	     // Saved on every pause and loaded again in onStart.
	     saveSettings();
	}
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		PurchaseStateSingleton.PURCHASE_STATE.refreshPurchaseState();
		// Cleared only after the fragments resume; the queued exceptions are then replayed as
		// dialogs in arrival order.
		activity_is_paused.set(false);
		throwStoredExceptions();
	}
	@Override
	protected void onDestroy() {		
		radServBinder.unbind(this);
		super.onDestroy();		
	}
	
	protected void checkForPro(){
		// Sends 1 when purchased and 0 otherwise, as the constant of PRO_VERSION.
		sdrSendMessageToServer(SDRMessage.PRO_VERSION, PurchaseStateSingleton.PURCHASE_STATE.isPurchased() ? 1 : 0);
	}
	
	
	protected void dialog_showItemsChooser(int id,  String title, String... items){
		dialogDisplayer.dialog_showOneOnlyCustom(DialogItemChooser.create(id, title, (Object[])items));
	}
	protected void dialog_showItemsChooser(int id,  String title, Object[] items){
		dialogDisplayer.dialog_showOneOnlyCustom(DialogItemChooser.create(id, title, items));
	}
	protected void dialog_showItemsChooser(int id, String title, Enum<?>... values){
		dialogDisplayer.dialog_showOneOnlyCustom(DialogItemChooser.create(id, title, (Object[])values));
	}
	protected void dialog_showTextInput(int id, String title, String text){
		dialogDisplayer.dialog_showOneOnlyCustom(DialogStringInputChooser.create(id, title, text));
	}
	protected void dialog_showYesNo(int id, String title, String msg){
		dialogDisplayer.dialog_showOneOnlyCustom(DialogYesNo.create(id, title, msg));
	}
	protected void dialog_showYesNo(int id, String msg){
		// Passes a null title; the one-argument info variant does the same.
		dialog_showYesNo(id, null, msg);
	}
	protected void dialog_showInfo(String title, String msg){
		dialogDisplayer.dialog_showOneOnlyCustom(DialogInfo.create(title, msg));
	}
	protected void dialog_showInfo(String msg){
		dialog_showInfo(null, msg);
	}
	
	@Override
	public void registerCommunicatorRegistrator(SDRRadioHostRegistrator c) {
		// A duplicate is logged and not added twice, but it is still registered with the server
		// again when connected.
		if(!comms.contains(c))
			comms.add(c);
		else{
			Log.w(TAG, "A reg is trying to re-register itself without un-registering first!");
		}
		// If comm is already connected, registration happens at once; otherwise
		// registerAllClients_javasdr picks it up on the next connect.
		if(comm.isConnectedToServer())
			c.registerWithServer(comm.getServer());
	}
	@Override
	public void unRegisterCommunicatorRegistrator(SDRRadioHostRegistrator c) {
		comms.remove(c);
		if(comm.isConnectedToServer())
			c.unregisterFromServer(comm.getServer());
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		permissionObtainer.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	


	public void onWarning(int id){
		onWarning(getString(id));
	}
	public void onWarning(String w){				
		dialog_showInfo(w);
	}
	
	private void throwStoredExceptions(){
		while(!unthrownExceptions.isEmpty()){
			// If an unexpected exception is rethrown here, the loop stops and later queued
			// exceptions stay until the next resume.
			onException(unthrownExceptions.poll());
		}		
	}
	
	 public void onException(Exception e){
		 if(activity_is_paused.get()){
			 unthrownExceptions.add(e);
			 return;
		 }
		 // License problems open the purchase dialog, warnings an info dialog, and disconnections
		 // the disconnected dialog; anything else is wrapped in a RuntimeException.
		 if(e instanceof SDRExceptionLicense)
			 dialogDisplayer.dialog_showOneOnlyCustom(DialogPro.create(e.getMessage()));
		 else if(e instanceof SDRExceptionWarning){
			 String msg = e.getMessage();
			 if(msg == null || msg.isEmpty()){
				 // A missing or empty message is replaced by a localized introduction followed by
				 // the stack trace.
				 msg = getString(R.string.exception_introduction) + Log.getStackTraceString(e);				 
			 }
			 onWarning(msg);
		 }
		 else if(e instanceof SDRExceptionDisconnected)
			 dialogDisplayer.dialog_showOneOnlyCustom(DialogDisconnected.create(e.getMessage()));
		 else
			 throw new RuntimeException(e); // other exceptions are not expected
	 }

	 public static boolean isRecordingFolderWriteable(){
		 // Delegates to the WAV recorder filter's check of its default folder.
		 return SDRFilter_Wavrecorder_Android.hasWriteAccessToDefaultFolder();
	 }	       
	 
	
}
