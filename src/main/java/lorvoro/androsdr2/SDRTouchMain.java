/*
 * Runs the main receiver screen: every layout button goes to one click handler, which turns user
 * actions into SDRMessage sends to the radio server or into dialogs. Messages coming back from the
 * server update the cached tuning, gain and recording fields and the button states. Preset buttons
 * for the current category are rebuilt from a SQLite database that is opened in onStart and closed
 * in onStop. A sparse index keyed on frequency in kHz lets frequency messages highlight the
 * matching preset. Each dialog carries an integer ID, and its result comes back through
 * onItemDialogChosen, onTextWritten, onYes or OnFrequencyEntered, each of which switches on that
 * ID.
 */
package lorvoro.androsdr2;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.collection.SparseArrayCompat;

import info.welbedor.billing.payment_tools.IPurchaseState;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import lorvoro.androsdr2.presets.Category;
import lorvoro.androsdr2.presets.Preset;
import lorvoro.androsdr2.presets.PresetDBManager;
import lorvoro.androsdr2.presets.PresetScanner;
import lorvoro.sdr.javasdr.RuntimePermissionObtainer;
import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.sdr.javasdr.SDRRadio;
import lorvoro.sdr.javasdr.SDRRadioActivity;
import lorvoro.sdr.javasdr.exceptions.SDRException;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionWarning;
import lorvoro.sdr.javasdr.rds.RdsData;
import lorvoro.tools.ExpandingArray;
import lorvoro.tools.FileChooserHelper;
import lorvoro.tools.ResourcedString;
import lorvoro.tools.ResourcedStringBuilder;
import lorvoro.tools.SharedConstants;
import lorvoro.tools.gui.SDRAreaDisplay_Android;
import lorvoro.tools.gui.SDRPresetButton;
import lorvoro.tools.gui.dialogs.DialogFreqChooser;
import lorvoro.tools.gui.dialogs.DialogHelp;
import lorvoro.tools.gui.dialogs.DialogRds;
import lorvoro.tools.gui.dialogs.DialogSettings;
import lorvoro.tools.linking.AppStore;
import lorvoro.tools.linking.OtherApps;
import lorvoro.tools.macros.Chain;
import lorvoro.tools.macros.SetModulation;
import lorvoro.tools.macros.ShutDown;
import lorvoro.tools.macros.StartOrInstallApp;

public class SDRTouchMain extends SDRRadioActivity implements View.OnClickListener, DialogFreqChooser.OnFrequencyEnteredCallback, DialogSettings.OnSettingChanged, IPurchaseState.OnPurchaseResult {

	/**
	 * Captured once when the class loads and used only to format the default preset name, so the
	 * decimal separator follows the device locale of that moment.
	 */
	private static final Locale DEFAULT_LOCALE = Locale.getDefault();

	/**
	 * Preference file name and keys shared by loadPrefs and storePrefs; changing a key orphans
	 * values already saved under the old one.
	 */
	public static final String PREFS_NAME = "SDRTouchMain";
	public static final String PREF_REMOTE = "remote";
	public static final String PREF_CAT = "category";
	public static final String PREF_FIRSTRUN = "firstrun";

	/**
	 * Dividing a frequency in Hz by this gives the key in btns_favs_sparse. Integer division
	 * truncates, so 100,300,000 and 100,300,999 Hz both map to 100300, while 100,299,999 maps to
	 * 100299: matching works per 1 kHz bucket, not within ±1 kHz.
	 */
	private static final long FREQ_COMPARATOR_ACCURACY_WITHIN = 1000; // 1 Khz

	/**
	 * When the launching intent carries this action, onCreate sets shouldAutoStart so the radio is
	 * switched on once the comm link is ready.
	 */
	public static final String ACTION_SDR_DEVICE_ATTACHED = "com.sdrtouch.rtlsdr.SDR_DEVICE_ATTACHED";

	/**
	 * MODULATION_NAMES[i] labels SUPPORTED_MODULATIONS_AND_NAMES.get(i); the chooser returns an
	 * index that onItemDialogChosen uses on the list, so both must keep the same order.
	 */
	private ResourcedString[] MODULATION_NAMES;
	private List<Pair<Runnable, ResourcedString>> SUPPORTED_MODULATIONS_AND_NAMES;

	/**
	 * Prefills the remote-start dialog; overwritten by the stored preference and by whatever the
	 * user types there.
	 */
	private String remote = "127.0.0.1:1234";
	private boolean firstrun = true;

	// Log stuff
	private static final String TAG = "SDRTouchMain";

	private static final String EXPORT_FILENAME = "SDRTouchPresets.xml";

	/**
	 * Builds the modulation menu as runnable actions paired with labels, so picking an item only
	 * needs to run the action at that index. It uses comm and the app-linking data, so it runs
	 * after super.onCreate.
	 */
	private void init() {
		appLinkingInfo = OtherApps.fromInputStream(SharedConstants.APP_LINKS.getLatestFile(getApplicationContext()));
		SUPPORTED_MODULATIONS_AND_NAMES = new ArrayList<Pair<Runnable, ResourcedString>>();
		SUPPORTED_MODULATIONS_AND_NAMES.add(new Pair<Runnable, ResourcedString>(new SetModulation(comm, SDRRadio.MODULATION.FM), ResourcedStringBuilder.buildFor(R.string.dlg_modulation_option_wfm)));
		SUPPORTED_MODULATIONS_AND_NAMES.add(new Pair<Runnable, ResourcedString>(new SetModulation(comm, SDRRadio.MODULATION.NFM), ResourcedStringBuilder.buildFor(R.string.dlg_modulation_option_nfm)));
		SUPPORTED_MODULATIONS_AND_NAMES.add(new Pair<Runnable, ResourcedString>(new SetModulation(comm, SDRRadio.MODULATION.AM), ResourcedStringBuilder.buildFor(R.string.dlg_modulation_option_am)));
		SUPPORTED_MODULATIONS_AND_NAMES.add(new Pair<Runnable, ResourcedString>(new SetModulation(comm, SDRRadio.MODULATION.LSB), ResourcedStringBuilder.buildFor(R.string.dlg_modulation_option_lsb)));
		SUPPORTED_MODULATIONS_AND_NAMES.add(new Pair<Runnable, ResourcedString>(new SetModulation(comm, SDRRadio.MODULATION.USB), ResourcedStringBuilder.buildFor(R.string.dlg_modulation_option_usb)));
		SUPPORTED_MODULATIONS_AND_NAMES.add(new Pair<Runnable, ResourcedString>(new SetModulation(comm, SDRRadio.MODULATION.CW), ResourcedStringBuilder.buildFor(R.string.dlg_modulation_option_cw)));

		// The extra entry is only added when the linking data knows the app, and it is appended
		// after the six fixed modulations so their indices never shift. Choosing it starts or
		// installs that app and then runs the same shutdown as the on/off button.
		if (appLinkingInfo.isKnown(OtherApps.App.AERIAL_TV)) {
			SUPPORTED_MODULATIONS_AND_NAMES.add(new Pair<Runnable, ResourcedString>(
					Chain.exec(new StartOrInstallApp(OtherApps.App.AERIAL_TV, appLinkingInfo, this)).then(actionShutDown),
					ResourcedStringBuilder.buildFor(R.string.aerial_tv)));
		}

		// Copies just the labels into an array for dialog_showItemsChooser, keeping the indices
		// identical to the action list.
		MODULATION_NAMES = new ResourcedString[SUPPORTED_MODULATIONS_AND_NAMES.size()];
		for(int i = 0; i < MODULATION_NAMES.length; i++)
			MODULATION_NAMES[i] = SUPPORTED_MODULATIONS_AND_NAMES.get(i).second;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		// Android only accepts requestWindowFeature before setContentView, so this call must stay
		// above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Only the helper is created here; the database itself is opened in onStart and closed in
		// onStop.
		preset_manager = new PresetDBManager(getApplicationContext());

		setContentView(R.layout.activity_sdrtouch_main); // Layout

		//getting all buttons
		btn_onoff = findViewById(R.id.onoffbutton);
		btn_onoff.setOnClickListener(this);

		btn_show_favs = findViewById(R.id.show_favs);
		btn_show_favs.setOnClickListener(this);

		btn_show_menu = findViewById(R.id.show_menu);
		btn_show_menu.setOnClickListener(this);

		btn_hide_favs = findViewById(R.id.hide_favs);
		btn_hide_favs.setOnClickListener(this);

		btn_hide_menu = findViewById(R.id.hide_menu);
		btn_hide_menu.setOnClickListener(this);

		btn_open = findViewById(R.id.openbtn);
		btn_open.setOnClickListener(this);

		btn_modulation = findViewById(R.id.modulation);
		btn_modulation.setOnClickListener(this);

		btn_advancedrds = findViewById(R.id.advancedrds);
		btn_advancedrds.setOnClickListener(this);

		btn_jump = findViewById(R.id.jumpfreq);
		btn_jump.setOnClickListener(this);

		btn_scan = findViewById(R.id.scan);
		btn_scan.setOnClickListener(this);

		btn_offset = findViewById(R.id.offsetbtn);
		btn_offset.setOnClickListener(this);

		btn_rec = findViewById(R.id.recbtn);
		btn_rec.setOnClickListener(this);

		btn_gains = findViewById(R.id.gainsbtn);
		btn_gains.setOnClickListener(this);

		btn_prefs = findViewById(R.id.prefsbutton);
		btn_prefs.setOnClickListener(this);

		btn_help = findViewById(R.id.helpbtn);
		btn_help.setOnClickListener(this);

		// No click listener: this button only displays the remaining seconds sent with
		// FFT_SECONDS_REMAIN.
		btn_fft = findViewById(R.id.fftbtn);

		btn_cat = findViewById(R.id.categorybtn);
		btn_cat.setOnClickListener(this);

		// The '+' button is inflated from a template rather than found in the layout;
		// createAllButtonsFor re-adds it after the preset buttons every time it rebuilds them.
		btn_add = (Button)getLayoutInflater().inflate(R.layout.button_template, null);
		btn_add.setText("+");
		btn_add.setOnClickListener(this);

		//other
		linlay_favs = findViewById(R.id.presets);
		linlay_menu = findViewById(R.id.inventory);
		linlay_presetsplace = findViewById(R.id.presetsplace);
		sdrarea = findViewById(R.id.sdrareadisplay);

		// The scan toggle starts out showing the scanner's current state; later changes arrive
		// through scanner_callback.
		scanner = new PresetScanner(scanner_callback, this);
		btn_scan.setChecked(scanner.isScanning());

		// Must run before the first-run check below, because it sets firstrun from storage.
		loadPrefs();

		// The flag is cleared in memory here and written by storePrefs on the next pause, so the
		// help dialog is shown only until a pause has saved the cleared flag.
		if (firstrun) {
			firstrun = false;
			dialogDisplayer.dialog_showOneOnlyCustom(DialogHelp.create());
		}
		// The sync callback is not guaranteed to come on the UI thread, so the store check is
		// posted back to it before it shows a dialog.
		SharedConstants.APP_LINKS.sync(getApplicationContext(), new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						checkWhetherSdrTouchWasSuspendedFromCurrentStore();
					}
				});
			}
		});

		// The action is reset after setting the flag so that later code reading the same intent
		// does not trigger a second automatic start.
		if (ACTION_SDR_DEVICE_ATTACHED.equals(getIntent().getAction())) {
			shouldAutoStart = true;
			getIntent().setAction(Intent.ACTION_MAIN); // Clear the device attached action
		}
	}

	/**
	 * Set from the launching intent and consumed once in onCommReady.
	 */
	private boolean shouldAutoStart = false;

	@Override
	protected void onCommReady() {
		// Cleared before use so the start happens once; the click is only simulated when the radio
		// is not already playing, since clicking while on would shut it down.
		if (shouldAutoStart) {
			shouldAutoStart = false;
			if (!on)
				onClick(btn_onoff);
		}
	}

	/**
	 * Prompts only when the linking data names a store for this app and it differs from
	 * AppStore.THIS; a Yes answer reaches onYes, which starts the install.
	 */
	private void checkWhetherSdrTouchWasSuspendedFromCurrentStore() {
		AppStore linkedStore = appLinkingInfo.getAppStoreFor(OtherApps.App.SDR_TOUCH);

		if (linkedStore != null && !linkedStore.equals(AppStore.THIS)) {
			dialog_showYesNo(DIALOG_YESNO_APP_STORE_MOVED, getString(R.string.app_store_moved));
		}
	}

	//for options/settings
	private void loadPrefs() {
		// A stored value of the wrong type makes the SharedPreferences getters throw; the catch
		// keeps whatever fields were already set and their defaults.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		try {
			remote = settings.getString(PREF_REMOTE, remote);
			firstrun = settings.getBoolean(PREF_FIRSTRUN, true);
			lastCatName = settings.getString(PREF_CAT, null);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	//for options/settings
	private void storePrefs() {
		// commit writes synchronously. The category name is only written when currCategory is
		// non-null, so a null category leaves the previously stored name.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();


		editor.putBoolean(PREF_FIRSTRUN, firstrun);
		editor.putString(PREF_REMOTE, remote);
		if (currCategory != null) {
			editor.putString(PREF_CAT, currCategory.name);
		}
		editor.commit();
	}

	/**
	 * On button click.
	 */
	@Override
	public void onClick(View view) {
		try {
			// Starting leaves the toggle unchecked; it becomes checked only when the server
			// reports PLAYING with value 1, so a failed start never shows as on.
			if (view == btn_onoff) {
				if (!on) {
					((ToggleButton)btn_onoff).setChecked(false);
					sdrStartFromDriver();
				} else {
					actionShutDown.run();
				}
			}else if(view == btn_show_favs){
				btn_show_favs.setVisibility(View.GONE);
				linlay_favs.setVisibility(View.VISIBLE);
			}else if(view == btn_show_menu){
				btn_show_menu.setVisibility(View.GONE);
				linlay_menu.setVisibility(View.VISIBLE);
			}else if(view == btn_hide_favs){
				btn_show_favs.setVisibility(View.VISIBLE);
				linlay_favs.setVisibility(View.GONE);
			}else if(view == btn_hide_menu){
				btn_show_menu.setVisibility(View.VISIBLE);
				linlay_menu.setVisibility(View.GONE);
			}else if(view == btn_modulation){
				dialog_showItemsChooser(DIALOG_ITEMCHOOSER_MODULATION, getString(R.string.dlg_modulation_title), MODULATION_NAMES);
			}else if(view == btn_add){//add button on presetsplace
				btn_addClicked();
			}else if(view == btn_cat){
				btn_catClicked();
			}else if(view == btn_jump){
				// Prefilled with the frequency actually heard, centre plus VFO.
				dialogDisplayer.dialog_showOneOnlyCustom(DialogFreqChooser.create(DIALOG_FREQ_CENT_FREQ, getString(R.string.dlg_jump_to_freq_title), mCentFreq+mVFOFreq, false));//will try to suggest forward freq if jumping...
			}else if(view == btn_scan){
				onScanButtonClicked();
			}else if(view == btn_offset){
				dialogDisplayer.dialog_showOneOnlyCustom(DialogFreqChooser.create(DIALOG_FREQ_OFFSET, getString(R.string.dlg_set_offset_title), mOffset, true));
			} else if (view == btn_rec) {
				onRecordButtonClicked();
			} else if (view == btn_open) {
				dialog_showItemsChooser(DIALOG_ITEMCHOOSER_OPEN, getString(R.string.dlg_open_title), getString(R.string.dlg_open_option_file), getString(R.string.dlg_open_option_remote));
			} else if (view == btn_gains) {
				// The settings dialog is fed the values cached from the latest server messages;
				// the *Supported flags tell it which controls the device accepts.
				dialogDisplayer.dialog_showOneOnlyCustom(DialogSettings.create(mGain, mGainSupported, mPpm, mPpmSupported, mGainManual, mAutoGainSupported, mAudioGain
						, mRspAntenna, mRspAntennaSupported, mRspLnaState, mRspLnaStateSupported, mRspIfGainR, mRspIfGainRSupported, mRspAgcSetpoint, mRspAgcSetpointSupported
						, mRspNotch, mRspNotchSupported, mRspBiast, mRspBiastSupported));
			} else if (view == btn_prefs) {
				startActivity(new Intent(this, SDRPreferences.class));
			} else if (view == btn_help) {
				dialogDisplayer.dialog_showOneOnlyCustom(DialogHelp.create());
			} else if (view == btn_advancedrds) {
				dialogDisplayer.dialog_showOneOnlyCustom(DialogRds.create(this, isPro));
			}
		}catch (Exception e) {//this should catch any exceptions
			onException(e);
		}
	}

	/**
	 * The settings callbacks below each forward the chosen value unchanged as one server message;
	 * the cached field is updated only when the server echoes the message back.
	 */
	@Override
	public void OnPPMset(int ppm) {
		sdrSendMessageToServer(SDRMessage.PPM, ppm);
	}

	@Override
	public void OnPercentageGainSet(int gainPrc) {
		sdrSendMessageToServer(SDRMessage.GAIN_PERCENTAGE, gainPrc);
	}

	@Override
	public void OnGainManualModeSet(boolean enabled) {
		// The server message carries numbers, so the boolean travels as 1 or 0.
		sdrSendMessageToServer(SDRMessage.GAIN_MANUAL, enabled?1:0);
	}

	@Override
	public void OnAudioGain(int audioGainAsInt) {
		sdrSendMessageToServer(SDRMessage.AUDIO_BOOST, audioGainAsInt);
	}

	@Override
	public void OnRspAntenna(int antenna) {
		sdrSendMessageToServer(SDRMessage.RSP_ANTENNA, antenna);
	}

	@Override
	public void OnRspLnaState(int lnastate) {
		sdrSendMessageToServer(SDRMessage.RSP_LNASTATE, lnastate);
	}

	@Override
	public void OnRspIfGainR(int ifgain) {
		sdrSendMessageToServer(SDRMessage.RSP_IF_GAIN_R, ifgain);
	}

	@Override
	public void OnRspAgcSetpoint(int agcsetpoint) {
		sdrSendMessageToServer(SDRMessage.RSP_AGC_SETPOINT, agcsetpoint);
	}

	@Override
	public void OnRspNotch(int notch) {
		sdrSendMessageToServer(SDRMessage.RSP_NOTCH, notch);
	}

	@Override
	public void OnRspBiast(int biast) {
		sdrSendMessageToServer(SDRMessage.RSP_BIAST, biast);
	}

	private void remoteStartForUrl(Uri uri) {
		try {
			int port = uri.getPort();
			port = port == -1 ? 1234 : port;
			if (port < 0 || port > 65535)
				throw new SDRExceptionWarning(getString(R.string.exception_PORT_INVALID));

			sdrStartFromIP(uri.getHost(), port, null);
		} catch (Exception e) {
			onException(e);
		}
	}

	/**
	 * The toggle is first reset to the current state; the scanner callback later checks it when
	 * scanning actually starts or stops. A new scan gets the current preset buttons.
	 */
	private void onScanButtonClicked() throws SDRException {
		btn_scan.setChecked(scanner.isScanning());
		if (scanner.isScanning())
			scanner.stopScan();
		else
			scanner.startScan(btns_favs);
	}

	/**
	 * The button stays unchecked until RECORDING_STATE confirms a recording. If nothing is
	 * recording, the callback offers audio or baseband; otherwise it stops every recorder that is
	 * running. When the folder is not writable, permission is asked first, and the callback still
	 * runs when it is denied.
	 */
	private void onRecordButtonClicked() {
		btn_rec.setChecked(false); // Leave as not checked by default and update on permission granting

		final RuntimePermissionObtainer.PermissionSuccessCallback callback = () -> {
			boolean shouldMarkAsRecording = isAudioBeingRecorded || isBasebandBeingRecorded;
			btn_rec.setChecked(shouldMarkAsRecording);
			if (!shouldMarkAsRecording)
				dialog_showItemsChooser(DIALOG_ITEMCHOOSER_RECORD, getString(R.string.menu_record_title), getString(R.string.menu_record_option_audio), getString(R.string.menu_record_option_baseband));
			else {
				if (isAudioBeingRecorded)
					sdrSendMessageToServer(SDRMessage.RECORDING_STATE, 0, SDRRadio.RECORDER_ID_AUDIO);
				if (isBasebandBeingRecorded)
					sdrSendMessageToServer(SDRMessage.RECORDING_STATE, 0, SDRRadio.RECORDER_ID_BASEBAND);
			}
		};

		if (isRecordingFolderWriteable()) {
			callback.run();
		} else {
			permissionObtainer.runIfPermissionAvailable(Manifest.permission.WRITE_EXTERNAL_STORAGE, callback, () -> {
				Log.e(TAG, "Write external storage permissions denied");
				callback.run();
			});
		}
	}

	/**
	 * The text is parsed as a decimal and scaled, for example "100.5" with multiplyBy 1,000,000
	 * gives 100,500,000 Hz. Text that does not parse raises a warning and sends nothing.
	 */
	@Override
	public void OnFrequencyEntered(int ID, String value, int multiplyBy) {
		long valueInHz = 0;
		try {
			valueInHz = Math.round(Double.parseDouble(value) * multiplyBy);
		} catch (Exception e) {
			onWarning(R.string.exception_INVALID_FREQUENCY);
			return;
		}

		switch(ID){
		case DIALOG_FREQ_CENT_FREQ:
			// The VFO offset is subtracted so that the heard frequency lands on the entered value:
			// with VFO at 200,000 Hz, entering 100.5 MHz sets the centre to 100,300,000 Hz.
			sdrSendMessageToServer(SDRMessage.CENTR_FREQ, valueInHz - mVFOFreq, 1);//1 -- xfreq=x-offset behavior
			break;
		case DIALOG_FREQ_OFFSET:
			sdrSendMessageToServer(SDRMessage.OFFSET, valueInHz);
			break;
		}
	}

	// Purchase feedback callback
	@Override public void onPurchaseFailed() { Log.e(TAG, "Purchase failed"); runOnUiThread(() -> Toast.makeText(SDRTouchMain.this, R.string.purchase_sorry, Toast.LENGTH_LONG).show()); }
	/**
	 * Marks the session as pro and turns on the FFT right away, on the UI thread, without waiting
	 * for a restart.
	 */
	@Override public void onPurchaseSuccessful() { runOnUiThread(() -> { sdrSendMessageToServer(SDRMessage.PRO_VERSION, 1); Toast.makeText(SDRTouchMain.this, R.string.purchase_thanks, Toast.LENGTH_LONG).show(); sdrSendMessageToServer(SDRMessage.FFT_ENABLED, 1); }); }

	/**
	 * On receive from server.
	 */
	@Override
	protected void onReceiveFromServer(SDRMessage msg, long val1, long val2, final Object obj) {
		switch(msg) {
		case EXCEPTION:
			onException((Exception)obj);
			break;
		case MODULATION:
			if(btn_modulation != null)
				runOnUiThread(new Runnable() { @Override public void run() {
					SDRRadio.MODULATION mod = ((SDRRadio.MODULATION)obj);
					btn_modulation.setText(mod.toString());
					btn_advancedrds.setVisibility(SDRRadio.MODULATION.FM == mod ? View.VISIBLE : View.GONE);
				}});
			// Cached outside the posted runnable so it is set at once; btn_addClicked and the
			// long-click handler do nothing while it is still null.
			mMod = (SDRRadio.MODULATION)obj;
			break;
		case CENTR_FREQ:
			mCentFreq = val1;
			// A new frequency drops the RDS station name, so it cannot be offered as the name of a
			// preset on another frequency.
			rdsPS = null;
			recalcActivePresetButton();
			break;
		case VFO_FREQ:
			mVFOFreq = val1;
			rdsPS = null;
			recalcActivePresetButton();
			break;
		case BASEBAND_LP_WIDTH:
			mLPwidth = val1;
			break;
		case OFFSET:
			mOffset = val1;
			break;
		case GAIN_MANUAL:
			mGainManual = val1 == 1;
			mAutoGainSupported = (Boolean)obj;
			break;
		case PPM:
			mPpm = (int)val1;
			mPpmSupported = (Boolean)obj;
			break;
		case GAIN_PERCENTAGE:
			mGain = (int)val1;
			mGainSupported = (Boolean)obj;
			break;
		case AUDIO_BOOST:
			mAudioGain = (int)val1;
			break;
		case RECORDING_STOPPED:
			// val1 names the recorder that stopped, and obj's text is put into the "saved" toast.
			if (val1 == SDRRadio.RECORDER_ID_AUDIO)
				isAudioBeingRecorded = false;
			if (val1 == SDRRadio.RECORDER_ID_BASEBAND)
				isBasebandBeingRecorded = false;
			runOnUiThread(new Runnable() {
				@Override public void run() {
					Toast.makeText(SDRTouchMain.this, getString(R.string.common_saved, obj.toString()), Toast.LENGTH_LONG).show();
					btn_rec.setChecked(false);
				}
			});
			break;
		case RECORDING_STATE:
			// The button only changes on transitions: idle to any recording checks it, and the
			// last active recorder stopping unchecks it. val2 is the recorder ID and val1 is 1 for
			// on.
			boolean wasIdle = !isAudioBeingRecorded && !isBasebandBeingRecorded;
			if (val2 == SDRRadio.RECORDER_ID_AUDIO)
				isAudioBeingRecorded = val1 == 1;
			if (val2 == SDRRadio.RECORDER_ID_BASEBAND)
				isBasebandBeingRecorded = val1 == 1;

			if (wasIdle && (isAudioBeingRecorded || isBasebandBeingRecorded)) { // switch to recording mode
				runOnUiThread(new Runnable() {
					@Override public void run() {
						btn_rec.setChecked(true);
					}
				});
			}
			if (!wasIdle && !isAudioBeingRecorded && !isBasebandBeingRecorded) { // switch to idle mode
				runOnUiThread(new Runnable() {
					@Override public void run() {
						btn_rec.setChecked(false);
					}
				});
			}
			break;
		case FFT_SECONDS_REMAIN:
			runOnUiThread(new Runnable() {
				@Override public void run() {
					btn_fft.setText(getString(R.string.common_seconds, val1));
				}
			});
			break;

		case RDS_EVENT:
			// Only station-name changes are used; reading happens while holding the RdsData
			// instance's lock.
			if (val1 == RdsData.RDS_EVENT_PS_CHANGED) {
				final RdsData d = (RdsData)obj;
				synchronized (d) {
					rdsPS = d.getPS();
				}
			}
			break;

		case PLAYING:
			// Also checks the pro status each time a PLAYING message arrives.
			on = val1==1;
			runOnUiThread(() -> ((ToggleButton)btn_onoff).setChecked(val1 == 1));
			checkForPro();
			break;

		case STOPPED:
			on = false;
			runOnUiThread(() -> ((ToggleButton)btn_onoff).setChecked(false));
			saveSettings();
			break;

		case PRO_VERSION:
			isPro = val1 == 1;
			break;

		case RSP_ANTENNA:
			mRspAntenna = (int)val1;
			mRspAntennaSupported = (Boolean)obj;
			break;

		case RSP_LNASTATE:
			mRspLnaState = (int)val1;
			mRspLnaStateSupported = (Boolean)obj;
			break;

		case RSP_IF_GAIN_R:
			mRspIfGainR = (int)val1;
			mRspIfGainRSupported = (Boolean)obj;
			break;

		case RSP_AGC_SETPOINT:
			mRspAgcSetpoint = (int)val1;
			mRspAgcSetpointSupported = (Boolean)obj;
			break;

		case RSP_NOTCH:
			mRspNotch = (int)val1;
			mRspNotchSupported = (Boolean)obj;
			break;
		case RSP_BIAST:
			mRspBiast = (int)val1;
			mRspBiastSupported = (Boolean)obj;
			break;

		// Reached only for a message that is listed in messages but has no case here.
		default: // should never happen
			onException(new Exception("Unexpected message " + msg));
		}
	}

	/**
	 * itemId is the index of the chosen option in the array that was given to the chooser.
	 */
	@Override
	public void onItemDialogChosen(int DialogID, int itemId) {
		switch(DialogID) {
		case DIALOG_ITEMCHOOSER_MODULATION:
			SUPPORTED_MODULATIONS_AND_NAMES.get(itemId).first.run();
			break;
		case DIALOG_ITEMCHOOSER_CATBUTTON:
			btn_catClicked_result(itemId);
			break;
		case DIALOG_ITEMCHOOSER_PRESET:
			preset_menu_clicked(itemId);
			break;
		case DIALOG_ITEMCHOOSER_OPEN:
			open_dialog_clicked(itemId);
			break;
		case DIALOG_ITEMCHOOSER_RECORD:
			// Row 0 starts audio recording and row 1 baseband recording; the RECORDING_STATE echo
			// then updates the button.
			if (itemId == 0)
				sdrSendMessageToServer(SDRMessage.RECORDING_STATE, 1, SDRRadio.RECORDER_ID_AUDIO);
			if (itemId == 1)
				sdrSendMessageToServer(SDRMessage.RECORDING_STATE, 1, SDRRadio.RECORDER_ID_BASEBAND);
			break;
		}
	}

	/**
	 * Subscribes the activity to exactly the messages that onReceiveFromServer handles.
	 */
	@Override
	protected SDRMessage[] getMessages() {
		return messages;
	}

	private void open_local_file() {
		// Below API 29 the chooser accepts any file type; from API 29 it is limited to audio
		// types.
		final String mimeType = Build.VERSION.SDK_INT < 29 ? "*/*" : "audio/*";
		FileChooserHelper.chooseFile(activityOpener, this, mimeType,
				getString(R.string.dlg_open_baseband_title),
				openFile -> sdrStartFromFile(openFile),
				() -> dialog_showInfo(getString(R.string.dlg_open_baseband_no_explorer_title), getString(R.string.dlg_open_baseband_no_explorer_msg)));
	}

	/**
	 * Row 0 opens the file chooser; row 1 asks for host:port, prefilled with the last remote, and
	 * the answer goes to onTextWritten.
	 */
	private void open_dialog_clicked(int itemId) {
		switch(itemId) {
		case 0:
			open_local_file();
			break;
		case 1:
			dialog_showTextInput(DIALOG_STRING_INPUT_REMOTE_START, getString(R.string.dlg_open_remote_msg), remote); // IP
			break;
		}
	}

	// Messages this activity listens to
	private static final SDRMessage[] messages = 
		{
			SDRMessage.PLAYING, SDRMessage.STOPPED, SDRMessage.EXCEPTION, SDRMessage.MODULATION,
			SDRMessage.CENTR_FREQ, SDRMessage.VFO_FREQ, SDRMessage.BASEBAND_LP_WIDTH, SDRMessage.OFFSET,
			SDRMessage.GAIN_MANUAL, SDRMessage.GAIN_PERCENTAGE, SDRMessage.PPM, SDRMessage.AUDIO_BOOST, 
			SDRMessage.RECORDING_STOPPED, SDRMessage.RECORDING_STATE, SDRMessage.FFT_SECONDS_REMAIN,
			SDRMessage.RDS_EVENT, SDRMessage.PRO_VERSION, SDRMessage.RSP_ANTENNA, SDRMessage.RSP_LNASTATE, SDRMessage.RSP_IF_GAIN_R, 
			SDRMessage.RSP_AGC_SETPOINT, SDRMessage.RSP_NOTCH, SDRMessage.RSP_BIAST
	};

	/**
	 * Static, so the current category outlives this activity instance within the process.
	 */
	private static Category currCategory = Category.getRoot();
	/**
	 * Set true after a preset matched, so that the next non-matching frequency still triggers one
	 * pass that unchecks every button.
	 */
	private static boolean forcePresetButtonsActiveStateRecheck = true;//for recheckin has preset button selected or not

	/**
	 * Example: centre 100,000,000 plus VFO 300,000 gives key 100300. If a preset is in that
	 * bucket, it is checked and all others are unchecked. The next frequency without a match runs
	 * one pass that unchecks all and clears the flag. Further misses skip the UI work.
	 */
	private void recalcActivePresetButton(){
		int key = (int)((mCentFreq+mVFOFreq) / FREQ_COMPARATOR_ACCURACY_WITHIN);
		final SDRPresetButton btn;
		synchronized(favs_locker) { btn = btns_favs_sparse.get(key); }
		if(btn != null || forcePresetButtonsActiveStateRecheck) {
			forcePresetButtonsActiveStateRecheck = btn != null;
			runOnUiThread(new Runnable() { @Override public void run() {
				synchronized(favs_locker) {
					// The array is locked while read and unlocked in finally, so an exception
					// cannot leave it locked.
					SDRPresetButton[] b = btns_favs.getAndLock();
					try {
						int size = btns_favs.size();
						for(int ld = 0; ld < size; ld++)
							b[ld].setChecked(b[ld] == btn);
					} finally {
						btns_favs.unlock();
					}
				}
			}});
		}
	}

	/**
	 * Snapshot taken when the category menu opens; the chosen index refers to this array, not to
	 * the database at answer time.
	 */
	private static Category[] btn_catClicked_latest_categories;

	/**
	 * currPreset is the preset last long-pressed; latest_preset holds the tuning captured for add
	 * or replace before the dialog answer arrives.
	 */
	private static Preset currPreset, latest_preset;

	private int mGain;
	private boolean mGainManual;

	private long mCentFreq, mVFOFreq, mOffset;
	private SDRRadio.MODULATION mMod;

	private long mLPwidth;

	private int mPpm;

	private int mAudioGain;

	private int mRspAntenna;
	private int mRspLnaState;
	private int mRspIfGainR;
	private int mRspAgcSetpoint;
	private int mRspNotch;
	private int mRspBiast;

	private boolean mRspAntennaSupported;
	private boolean mRspLnaStateSupported;
	private boolean mRspIfGainRSupported;
	private boolean mRspAgcSetpointSupported;
	private boolean mRspNotchSupported;
	private boolean mRspBiastSupported;

	private boolean mGainSupported;
	private boolean mAutoGainSupported;

	private boolean mPpmSupported;

	/**
	 * The scanner reports its state changes here; they are posted to the UI thread before touching
	 * the toggle.
	 */
	private final PresetScanner.ScannerCallback scanner_callback = new PresetScanner.ScannerCallback() {
		@Override
		public void onScanningStateChanged(boolean isScanning) {
			runOnUiThread(new Runnable() {
				@Override public void run() {
					if(btn_scan != null) {btn_scan.setChecked(isScanning);}
				}
			});
		}
	};
	/**
	 * Shared by the on/off button and the chained action that follows the app-launch menu entry.
	 */
	private final ShutDown actionShutDown = new ShutDown(comm);

	private boolean on = false;

	// all buttons and some vals for faster access.
	private Button btn_add, btn_advancedrds, btn_fft, btn_jump, btn_offset, btn_onoff,
		btn_gains, btn_hide_favs, btn_hide_menu, btn_show_favs, btn_show_menu, btn_modulation,
		btn_prefs, btn_help, btn_cat, btn_open;
	/**
	 * Option indices computed by btn_catClicked; in the root category rename and delete are -1,
	 * which no chosen index can equal.
	 */
	private int row_catadd, row_catdelete, row_catrename, row_export, row_import;

	private ToggleButton btn_rec, btn_scan;
	private LinearLayout linlay_favs, linlay_menu, linlay_presetsplace;
	private SDRAreaDisplay_Android sdrarea;
	/**
	 * Preset buttons in display order; the sparse map below indexes the same buttons by kHz
	 * bucket, and favs_locker guards both.
	 */
	private final ExpandingArray<SDRPresetButton> btns_favs = new ExpandingArray<SDRPresetButton>(SDRPresetButton.class);
	private final SparseArrayCompat<SDRPresetButton> btns_favs_sparse = new SparseArrayCompat<SDRPresetButton>(); // value is freq divided by 1,000
	private final Object favs_locker = new Object();
	/**
	 * Open only between onStart and onStop; null otherwise.
	 */
	private SQLiteDatabase preset_db;
	private PresetDBManager preset_manager;
	private PresetScanner scanner;

	private OtherApps appLinkingInfo;

	//vars
	private String lastCatName = null;
	private String rdsPS = null;
	private boolean isAudioBeingRecorded = false; // 1
	private boolean isBasebandBeingRecorded = false; // 2

	private boolean isPro=false;

	// dialog IDs
	private static final int DIALOG_FREQ_CENT_FREQ = 0;
	private static final int DIALOG_FREQ_OFFSET = 1;
	private static final int DIALOG_ITEMCHOOSER_MODULATION = 1, DIALOG_ITEMCHOOSER_CATBUTTON = 2, DIALOG_ITEMCHOOSER_PRESET = 3;
	private static final int DIALOG_ITEMCHOOSER_OPEN = 4, DIALOG_ITEMCHOOSER_RECORD = 5;

	private static final int DIALOG_STRING_INPUT_ADD_PRESET = 1, DIALOG_STRING_INPUT_ADD_CATEGORY = 2, DIALOG_STRING_INPUT_RENAME_PRESET = 3;
	private static final int DIALOG_STRING_INPUT_RENAME_CATEGORY = 4, DIALOG_STRING_INPUT_REMOTE_START = 5;
	private static final int DIALOG_YESNO_DELETE_CAT = 1, DIALOG_YESNO_DELETE_PRESET = 2, DIALOG_YESNO_OVERRIDE_EXPORT = 3, DIALOG_YESNO_UNSAFE_IMPORT = 4, DIALOG_YESNO_APP_STORE_MOVED = 5;

	/**
	 * Saves the heard frequency (centre plus VFO) together with the centre, offset, category,
	 * bandwidth and modulation ordinal. It needs mMod to be non-null.
	 */
	private Preset buildLatestPreset(){
		return new Preset(mCentFreq + mVFOFreq, mCentFreq, mOffset, currCategory, mMod.ordinal(), mLPwidth);
	}

	/**
	 * Does nothing until the server has reported a modulation.
	 */
	private void btn_addClicked(){
		if (mMod == null)
			return;
		// The suggested name is the RDS station name when one arrived for this frequency;
		// otherwise, for example, 100,300,000 Hz becomes "100.3" followed by the modulation name.
		String template = rdsPS != null? rdsPS : String.format(DEFAULT_LOCALE, "%.1f %s", (mCentFreq+mVFOFreq) / 1E06, mMod.toString());
		dialog_showTextInput(DIALOG_STRING_INPUT_ADD_PRESET, getString(R.string.preset_actions_add_title), template);
		//not putting anything in Preset, because user may cancel
		latest_preset = buildLatestPreset();
	}

	/**
	 * Rebuilds the preset row for a category, using root when given null. It removes the old
	 * buttons and '+', clears both indexes, re-reads the presets and appends '+' last. Everything
	 * happens under favs_locker, so recalcActivePresetButton never sees a half-built list.
	 */
	private void createAllButtonsFor(Category cat){
		if (cat == null) {
			cat = Category.getRoot();
		}
		synchronized (favs_locker) {
			//prepare
			btn_cat.setText(cat.name);
			//clear except '+'
			SDRPresetButton[] fbtns = btns_favs.getAndLock();
			try {
				int size = btns_favs.size();
				for(int ld = 0; ld < size; ld++)
					linlay_presetsplace.removeView(fbtns[ld]);
			} finally {
				btns_favs.unlock();
			}
			linlay_presetsplace.removeView(btn_add);
			//add all
			btns_favs.clear();
			btns_favs_sparse.clear();
			for(final Preset p:PresetDBManager.getAllPresets(cat, preset_db)){
				SDRPresetButton freq_btn = (SDRPresetButton)getLayoutInflater().inflate(R.layout.preset_button_template, null);
				freq_btn.setPreset(p);
				btns_favs.add(freq_btn);
				// The key is the preset frequency in kHz; when two presets share a bucket the
				// later one replaces the earlier in the map, so only it can be highlighted.
				btns_favs_sparse.append((int)(p.freq / FREQ_COMPARATOR_ACCURACY_WITHIN), freq_btn);
				freq_btn.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Until the radio has reported its modulation there is no tuning to capture.
						if (mMod == null)
							return true;
						// The long-press records which preset it targets and the current tuning,
						// so "replace" stores the tuning from this moment.
						currPreset = p;
						latest_preset = buildLatestPreset();
						dialog_showItemsChooser(DIALOG_ITEMCHOOSER_PRESET, p.name, getString(R.string.preset_actions_replace), getString(R.string.preset_actions_rename), getString(R.string.preset_actions_delete));
						return true;
					}
				});
				linlay_presetsplace.addView(freq_btn);
			}
			//put '+' on the end
			linlay_presetsplace.addView(btn_add);
		}
	}


	/**
	 * Replace keeps the chosen preset's id and name and takes every other field from the tuning
	 * captured on long-press.
	 */
	private void preset_menu_clicked(int item) {
		switch(item) {
		case 0://replace button
			if (currCategory != null && latest_preset != null) {
				latest_preset.id = currPreset.id;
				latest_preset.name = currPreset.name;
				PresetDBManager.addOrEditPreset(latest_preset, preset_db);
				createAllButtonsFor(currCategory);
			} else {
				onException(new RuntimeException("Cannot replace the preset."));
			}
			break;
		case 1://rename button
			if (currPreset == null) {
				onException(new RuntimeException("Cannot rename the preset."));
				break;
			}
			dialog_showTextInput(DIALOG_STRING_INPUT_RENAME_PRESET, getString(R.string.preset_actions_rename), currPreset.name);
			break;
		case 2://delete button
			if (currPreset == null) {
				onException(new RuntimeException("Cannot delete the preset."));
				break;
			}
			dialog_showYesNo(DIALOG_YESNO_DELETE_PRESET, getString(R.string.preset_actions_delete_confirm, currPreset.name));
			break;
		}
	}

	/**
	 * Option layout: category names first, then the action rows. With 3 categories, root gives add
	 * 3, export 4 and import 5, while any other category gives rename 3, delete 4, add 5, export 6
	 * and import 7.
	 */
	private void btn_catClicked() {
		if (currCategory == null) {
			onException(new RuntimeException("Cannot show preset."));
			return;
		}

		btn_catClicked_latest_categories = PresetDBManager.getAllCategories(preset_db).toArray(new Category[0]);
		//show menu
		int actionRowCount = currCategory.isRoot() ? 3 : 5;
		String[] options = new String[btn_catClicked_latest_categories.length+ actionRowCount];
		if (currCategory.isRoot()) {
			row_catadd = btn_catClicked_latest_categories.length;
			row_catdelete = -1;
			row_catrename = -1;
			row_export = btn_catClicked_latest_categories.length + 1;
			row_import = btn_catClicked_latest_categories.length + 2;
		} else {
			row_catrename = btn_catClicked_latest_categories.length;
			row_catdelete = btn_catClicked_latest_categories.length + 1;
			row_catadd = btn_catClicked_latest_categories.length + 2;
			row_export = btn_catClicked_latest_categories.length + 3;
			row_import = btn_catClicked_latest_categories.length + 4;
		}
		for(int ld = 0; ld < btn_catClicked_latest_categories.length; ld++) {
			options[ld]=btn_catClicked_latest_categories[ld].name;
		}
		if (!currCategory.isRoot()) {
			options[row_catrename] = getString(R.string.actions_rename, currCategory.name);
			options[row_catdelete] = getString(R.string.category_actions_delete, currCategory.name);
		}
		options[row_catadd] = getString(R.string.category_actions_add);
		options[row_export] = getString(R.string.category_actions_export_all);
		options[row_import] = getString(R.string.category_actions_import_all);

		//result -- btn_catClicked_result via DIALOG_ITEMCHOOSER_CATBUTTON
		dialog_showItemsChooser(DIALOG_ITEMCHOOSER_CATBUTTON, getString(R.string.category_actions_change_title), options);
	}

	/**
	 * The chosen index is compared against the action rows first; only an index matching none of
	 * them selects a category.
	 */
	private void btn_catClicked_result(int result) {
		if (currCategory == null) {
			onException(new RuntimeException("Cannot invoke category menu."));
			return;
		}
		if (result == row_catdelete) {
			//category.delete
			dialog_showYesNo(DIALOG_YESNO_DELETE_CAT, getString(R.string.category_actions_delete_confirm, currCategory.name));
			//result via DIALOG_YESNO_DELETE_CAT / onYes
		} else if (result == row_catadd) {
			//category.add
			dialog_showTextInput(DIALOG_STRING_INPUT_ADD_CATEGORY, getString(R.string.category_actions_add_title), getString(R.string.category_actions_default_name));
			//result via DIALOG_STRING_INPUT_ADD_CATEGORY / onTextWritten
		} else if (result == row_catrename) {
			//category.rename
			dialog_showTextInput(DIALOG_STRING_INPUT_RENAME_CATEGORY, getString(R.string.actions_rename, currCategory.name), currCategory.name);
			//result via DIALOG_STRING_INPUT_RENAME_CATEGORY / onTextWritten
		} else if (result == row_export) {
			//category.export
			final RuntimePermissionObtainer.PermissionSuccessCallback action = () -> {
				if (externalFileExists(EXPORT_FILENAME)) {
					dialog_showYesNo(DIALOG_YESNO_OVERRIDE_EXPORT, getString(R.string.presets_import_overwrite_confirm, EXPORT_FILENAME));
					return;
				}
				exportPresets();
			};
			permissionObtainer.runIfPermissionAvailable(Manifest.permission.WRITE_EXTERNAL_STORAGE, action, () -> {
				Log.e(TAG, "Cannot get write external storage permissions for preset saving");
				action.run();
			});
		} else if (result == row_import) {
			//category.import
			final RuntimePermissionObtainer.PermissionSuccessCallback action = () -> {
				try {
					// A missing file becomes a warning that includes the folder searched. Presets
					// that would be overwritten are listed by name when fewer than 10, or counted
					// otherwise, before onYes imports them.
					File file = new File(getPresetRoot().getCanonicalPath(), EXPORT_FILENAME);
					if (!file.exists()) throw new SDRExceptionWarning(getString(R.string.presets_import_file_not_found, EXPORT_FILENAME) + "\n(" + getPresetRoot().getCanonicalPath() + ")");
					Collection<Preset> presetsToUpdate = PresetDBManager.isItSafeToImportFromFile(file, preset_db);
					if (presetsToUpdate.isEmpty()) {//no similar names -- safe to simply import
						importPresets();
					} else {//similar names -- ask if user wishes to override
						if (presetsToUpdate.size() < 10) {//list them by name
							String presetsNames = convertPresetsToString(presetsToUpdate);
							dialog_showYesNo(DIALOG_YESNO_UNSAFE_IMPORT, getString(R.string.presets_update_confirm_less_than_10, presetsNames));
						} else {//only show the count
							dialog_showYesNo(DIALOG_YESNO_UNSAFE_IMPORT, getString(R.string.presets_update_confirm_more_than_10, presetsToUpdate.size()));
						}
					}
				} catch (Exception e1) {
					dialog_showInfo(getString(R.string.presets_import_cannot_import_title), e1.getLocalizedMessage());
				}
			};
			permissionObtainer.runIfPermissionAvailable(Manifest.permission.READ_EXTERNAL_STORAGE, action, () -> {
				Log.e(TAG, "Cannot get read external storage permissions for preset reading");
				action.run();
			});
		} else {
			// a category was chosen
			currCategory = btn_catClicked_latest_categories[result];
			createAllButtonsFor(currCategory);
		}
	}

	/**
	 * Joins names with commas and a localized "and" before the last, adding the category for
	 * non-root presets: root A and B plus C in category X give "'A', 'B' and 'C' (X)"; a single
	 * preset gives just "'A'".
	 */
	private String convertPresetsToString(Collection<Preset> presets) {
		StringBuilder sb = new StringBuilder();
		int c = 0;
		int size = presets.size();
		for(Preset p:presets) {
			if (p.cat.isRoot()) {
				if (c == 0) {
					sb.append("'" + p.name + "'");
				} else if (c == size - 1) {
					sb.append(" " + getString(R.string.and) + " '" + p.name + "'");
				} else {
					sb.append(", '" + p.name + "'");
				}
			} else {
				if (c == 0) {
					sb.append("'" + p.name + "' (" + p.cat.name+ ")");
				} else if (c == size - 1) {
					sb.append(" " + getString(R.string.and) + " '" + p.name + "' (" + p.cat.name+ ")");
				} else {
					sb.append(", '" + p.name + "' (" + p.cat.name+ ")");
				}
			}
			c++;
		}
		return sb.toString();
	}

	/**
	 * Any failure while building or checking the path counts as "does not exist".
	 */
	private boolean externalFileExists(String filename) {
		try {
			File file = new File(getPresetRoot(), filename);
			return file.exists();
		} catch (Exception e) {
			return false;
		}
	}

	private void importPresets() {
		try {
			File file = new File(getPresetRoot(), EXPORT_FILENAME);
			PresetDBManager.importFromFile(file, preset_db);
			Toast.makeText(this, "Successfully imported presets", Toast.LENGTH_LONG).show();
			createAllButtonsFor(currCategory);
		} catch (Exception e) {
			dialog_showInfo("Cannot import", e.getLocalizedMessage());
		}
	}

	/**
	 * Creates the folder if needed and deletes an old file first, so the export never appends to a
	 * previous one.
	 */
	private void exportPresets() {
		try {
			File root = getPresetRoot();
			if (!root.exists()) {
				root.mkdirs();
			}
			File exportFile = new File(root.getCanonicalPath(), EXPORT_FILENAME);
			if (exportFile.exists()) {
				exportFile.delete();
			}
			PresetDBManager.exportToFile(exportFile, preset_db);
			Toast.makeText(this, getString(R.string.common_saved, exportFile.getCanonicalPath()), Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			dialog_showInfo("Cannot export", e.getLocalizedMessage());
		}
	}

	/**
	 * From API 30 the public Documents folder is used; earlier versions use the external storage
	 * root.
	 */
	private static File getPresetRoot() {
		return Build.VERSION.SDK_INT >= 30
				? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
				: Environment.getExternalStorageDirectory();
	}

	@Override protected void onRestart() { super.onRestart(); sdrarea.parentActivityRestarted(); }
	/**
	 * The database is closed and nulled here, so preset actions must wait for the next onStart.
	 */
	@Override protected void onStop() { super.onStop(); sdrarea.parentActivityStopped(); preset_db.close(); preset_db = null;}
	/**
	 * Preferences are saved on every pause, which covers the cleared first-run flag and the
	 * current category.
	 */
	@Override protected void onPause() { super.onPause(); storePrefs(); }
	/**
	 * Reopens the database, then matches the category name loaded by loadPrefs, either root or a
	 * stored category. When nothing matches, currCategory keeps its static value. The preset row
	 * is then rebuilt.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		preset_db = preset_manager.getWritableDatabase();
		if (lastCatName != null) {
			Category root = Category.getRoot();
			if (lastCatName.equals(root.name))
				currCategory = root;
			else {
				for(Category cat:PresetDBManager.getAllCategories(preset_db)) {
					if(cat.name.equals(lastCatName)) {
						currCategory = cat;
						break;
					}
				}
			}
		}
		createAllButtonsFor(currCategory);
	}

	@Override
	public void onTextWritten(int DialogID, String result) {
		switch(DialogID) {
		case DIALOG_STRING_INPUT_ADD_PRESET://add preset
			if (currCategory == null || latest_preset == null) {
				onException(new RuntimeException("Cannot add a new preset."));
				break;
			}
			latest_preset.name = result;
			PresetDBManager.addOrEditPreset(latest_preset, preset_db);
			createAllButtonsFor(currCategory);
			break;
		case DIALOG_STRING_INPUT_RENAME_PRESET://rename preset
			if (currCategory == null || currPreset == null) {
				onException(new RuntimeException("Cannot rename a preset."));
				break;
			}
			currPreset.name = result;
			PresetDBManager.addOrEditPreset(currPreset, preset_db);
			createAllButtonsFor(currCategory);
			break;
		case DIALOG_STRING_INPUT_ADD_CATEGORY://new category
			if (currCategory == null) {
				onException(new RuntimeException("Cannot add a new category."));
				break;
			}
			currCategory = new Category(result);
			PresetDBManager.addOrEditCategory(currCategory, preset_db);
			createAllButtonsFor(currCategory);
			break;
		case DIALOG_STRING_INPUT_RENAME_CATEGORY://rename category
			if (currCategory == null) {
				onException(new RuntimeException("Cannot rename a category."));
				break;
			}
			currCategory.name = result;
			PresetDBManager.addOrEditCategory(currCategory, preset_db);
			createAllButtonsFor(currCategory);
			break;
		case DIALOG_STRING_INPUT_REMOTE_START:
			remote = result;
			if (result.contains("://")) {
				remoteStartForUrl(Uri.parse(result));
			} else {
				remoteStartForUrl(Uri.parse("http://" + result));
			}
			break;
		}
	}

	/**
	 * Only runs after a confirmation. Deleting a category moves the view back to root, and the
	 * app-store answer starts installing the app from the linked store.
	 */
	@Override
	public void onYes(int DialogID) {
		switch(DialogID) {
		case DIALOG_YESNO_DELETE_CAT:// -- category.delete
			if (currCategory == null) {
				onException(new RuntimeException("Cannot delete a category."));
				break;
			}
			PresetDBManager.deleteCategory(currCategory, preset_db);
			currCategory = Category.getRoot(); // delete, move to root
			createAllButtonsFor(currCategory);
			break;
		case DIALOG_YESNO_DELETE_PRESET://delete button
			if (currCategory == null || currPreset == null) {
				onException(new RuntimeException("Cannot delete a preset."));
				break;
			}
			PresetDBManager.deletePreset(currPreset, preset_db);
			createAllButtonsFor(currCategory);
			break;
		case DIALOG_YESNO_OVERRIDE_EXPORT:
			exportPresets();
			break;
		case DIALOG_YESNO_UNSAFE_IMPORT:
			importPresets();
			break;
		case DIALOG_YESNO_APP_STORE_MOVED:
			appLinkingInfo.install(OtherApps.App.SDR_TOUCH, getApplicationContext());
			break;
		}
	}
}
