/*
 * Settings screen for the radio app: it loads the preference layout and hands each matching
 * preference entry to its handler. A message client and all five handlers are registered with the
 * radio service's message server through a service binder bound on create and unbound on destroy.
 * Whenever the screen pauses, settings are saved through the message client.
 */
package lorvoro.androsdr2;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import lorvoro.sdr.javasdr.RadioServiceBinder;
import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.tools.MessageClient;
import lorvoro.tools.MessageServer;
import lorvoro.tools.SdrSettingsManagement;
import lorvoro.tools.prefs.SdrPref;
import lorvoro.tools.prefs.SdrPref_FilterWidth;
import lorvoro.tools.prefs.SdrPref_Samplerate;
import lorvoro.tools.prefs.SdrPref_directSampling;
import lorvoro.tools.prefs.SdrPref_fft;
import lorvoro.tools.prefs.SdrPref_tuningStep;

public class SDRPreferences extends PreferenceActivity {
	public static final String KEY_PREF_FILTER_WIDTH_ON_LONG_CLICK = "pref_filter_width_on_long_click";
	private final MessageClient<SDRMessage> comm = new MessageClient<SDRMessage>();
	/**
	 * Each instance of this screen has its own preference handlers, so none keeps a destroyed
	 * screen; each is registered with the message server alongside comm.
	 */
	private final SdrPref[] PREFS = {
			new SdrPref_fft(),
			new SdrPref_Samplerate(),
			new SdrPref_directSampling(),
			new SdrPref_tuningStep(),
			new SdrPref_FilterWidth(),
	};
	/**
	 * The registrator gives the service's message server a matching register and unregister for
	 * comm and every handler, so none stays registered after unbinding.
	 */
	private final RadioServiceBinder radServBinder = new RadioServiceBinder(new RadioServiceBinder.CommRegistrator() {
		private static final long serialVersionUID = 11231241L;

		@Override
		public final void registerAllClients_javasdr(final MessageServer<SDRMessage> server) {
			server.registerClient(comm);
			for (final SdrPref p : PREFS) {
				server.registerClient(p);
			}
		}
		
		@Override
		public final void unregisterAllClients_javasdr(final MessageServer<SDRMessage> server) {
			server.unregisterClient(comm);
			for (final SdrPref p : PREFS) {
				server.unregisterClient(p);
			}
		}
		
		@Override
		protected void onKill() {
			for (final SdrPref p : PREFS) {
				p.kill();
			}
			comm.kill();
		}
	});

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        radServBinder.bind(this);
        addPreferencesFromResource(R.xml.main_preferences);
        for (final SdrPref p : PREFS) {
        	// Each handler's key must name an entry in main_preferences, or it receives whatever
        	// findPreference returns for a missing key.
        	p.assign(this, findPreference(p.getKey()));
        }
    }
    
    @Override
    protected void onDestroy() {
    	radServBinder.unbind(this);
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Saving here persists settings each time the screen leaves the foreground, not only when
    	// it is destroyed.
    	SdrSettingsManagement.trySavePreferences(this, comm);
    }
}
