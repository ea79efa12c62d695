/*
 * Scans the radio through a list of presets and holds on any preset whose SNR reaches the squelch
 * level. A MessageClient registered through the host Activity receives radio messages and caches
 * frequency, sample rate, squelch and playing state. startScan copies the presets and tunes the
 * next one, then onSnrLevel averages SNR readings into windows whose verdict drives the state
 * machine in onSignalPresent. onFreqChanged checks that the radio really sits on the target preset
 * and aborts after repeated mismatches. The preset list, scan flag, index and SNR window are
 * static, so every instance shares them.
 */
package lorvoro.androsdr2.presets;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import lorvoro.androsdr2.R;
import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.sdr.javasdr.SDRRadioHost;
import lorvoro.sdr.javasdr.SDRRadioHostRegistrator;
import lorvoro.sdr.javasdr.exceptions.SDRException;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionWarning;
import lorvoro.tools.ExpandingArray;
import lorvoro.tools.MessageClient;
import lorvoro.tools.MessageServer;
import lorvoro.tools.gui.SDRPresetButton;

public class PresetScanner implements SDRRadioHostRegistrator {

    /**
     * Frequencies are compared after integer division by this value, so two frequencies match when
     * they fall in the same 1000-unit bucket.
     */
    private static final long FREQ_COMPARATOR_ACCURACY_WITHIN = 1000;
    private static final int RETRIES = 8;
    private static final int WAIT_SIGNAL_DISSAPPEARED = 5;
    /**
     * Readings dropped at the start of each SNR window, before SNR_SAMPLES readings are summed.
     */
    private static final int SNR_SAMPLES_TO_DISCARD = 2;
    private static final String TAG = "PresetScanner";

    private long vfo_abs_freq;
    private long vfo_freq;
    private long cent_freq;
    private long sampling_rate;
    private long squelch_level;
    private long prev_freq;
    private int signalAbsentCounter;
    private boolean playing;
    private static AtomicBoolean isScanning = new AtomicBoolean(false);
    private static final ArrayList<Preset> presets = new ArrayList<Preset>();
    private static int curr_index = 0;

    private enum state {
        STOPPED,
        SCANNING,
        SIGNAL_FOUND,
        SIGNAL_DISSAPPEARED
    }

    private static final int SNR_SAMPLES = 2;

    /**
     * Window counter: negative values count discarded readings, 0 to SNR_SAMPLES count summed
     * ones.
     */
    private static int sample_id = -SNR_SAMPLES_TO_DISCARD;
    private static int sample_sum = 0;

    public interface ScannerCallback {
        /**
         * Called whenever the state of isScanning changes
         */
        public void onScanningStateChanged(boolean isScanning);
    }

    public PresetScanner(ScannerCallback callback, Context context) {
        this.callback = callback;
        this.ctx = context;
        // Registration must happen before any message arrives; without it the scanner never learns
        // the frequency or playing state.
        requestRegistration(context);
    }

    private void requestRegistration(Context context) {
        try {
            ((SDRRadioHost) context).registerCommunicatorRegistrator(this);
        } catch (ClassCastException e) {
            // The scanner stays unregistered, so no messages arrive and startScan always fails
            // because playing stays false.
            Log.e(TAG, "The activity that receives SDRControlButton must implement SDRRadioHost!");
        }
    }

    private static final SDRMessage[] messages = {SDRMessage.PLAYING, SDRMessage.CENTR_FREQ, SDRMessage.VFO_FREQ,
            SDRMessage.SNR_LEVEL, SDRMessage.SNR_SQUELCH_LEVEL, SDRMessage.SAMPLERATE, SDRMessage.EXCEPTION};

    private state st = state.STOPPED;
    private int retries = RETRIES;
    private final MessageClient<SDRMessage> comm = new MessageClient<SDRMessage>(messages) {

        @Override
        protected void onReceiveFromServer(SDRMessage message, long value, long value2, Object object) {

            switch (message) {
                case VFO_FREQ:
                    vfo_freq = value;
                    // The absolute frequency is the centre frequency plus the VFO offset,
                    // recomputed whenever either part changes.
                    vfo_abs_freq = cent_freq + vfo_freq;
                    if (isScanning.get()) onFreqChanged();
                    break;
                case CENTR_FREQ:
                    cent_freq = value;
                    vfo_abs_freq = cent_freq + vfo_freq;
                    if (isScanning.get()) onFreqChanged();
                    break;
                case PLAYING:
                    playing = value == 1;
                    // Stopping playback or any radio exception ends a running scan.
                    if (!playing && isScanning.get()) stopScan();
                    break;
                case SNR_LEVEL:
                    if (isScanning.get()) onSnrLevel(value);
                    break;
                case SNR_SQUELCH_LEVEL:
                    squelch_level = value;
                    break;
                case SAMPLERATE:
                    sampling_rate = value;
                    break;
                case EXCEPTION:
                    stopScan();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Starts scanning through the given presets
     *
     * @param presetButtons
     * @throws SDRException if the scan cannot be started
     */
    public void startScan(ExpandingArray<SDRPresetButton> presetButtons) throws SDRException {
        // Ends any earlier scan first, so its state cannot leak into the new one.
        if (isScanning.get()) {
            stopScan();
        }

        if (!playing) {
            throw new SDRExceptionWarning(ctx.getString(R.string.scan_radio_not_running));
        }

        if (presetButtons == null) throw new SDRExceptionWarning(ctx.getString(R.string.scan_btn_err));


        // Copy array to our array
        boolean hasSelectedCurrentFreq = false;
        // Resets every piece of shared scan state before the copy, including the SNR window, so
        // stale readings do not decide the first preset.
        PresetScanner.presets.clear();
        PresetScanner.curr_index = 0;
        retries = RETRIES;
        sample_id = -SNR_SAMPLES_TO_DISCARD;
        sample_sum = 0;

        final long currentFreq = vfo_abs_freq / FREQ_COMPARATOR_ACCURACY_WITHIN;

        // The button array stays locked only while presets are copied; finally releases it even if
        // a preset lookup throws.
        final SDRPresetButton[] buttons = presetButtons.getAndLock();
        try {
            final int N = presetButtons.size();
            for (int i = 0; i < N; i++) {
                final Preset current = buttons[i].getPreset();
                final long freq = current.freq / FREQ_COMPARATOR_ACCURACY_WITHIN;

                // If several presets share the current bucket, the last one wins; with no match
                // the index stays at 0 and no tuning is issued here.
                if (freq == currentFreq) {
                    // if one of the buttons is this frequency, start the scan from there
                    PresetScanner.curr_index = i;
                    hasSelectedCurrentFreq = true;
                }
                PresetScanner.presets.add(current);
            }
        } finally {
            presetButtons.unlock();
        }

        // A scan needs at least two presets to move between, so an empty or single list is
        // rejected and cleared.
        if (PresetScanner.presets.size() <= 1) {
            PresetScanner.presets.clear();
            throw new SDRExceptionWarning(ctx.getString(R.string.scan_btn_err));
        }

        // Advancing from the matched index tunes the preset after the current one, wrapping to the
        // first.
        if (hasSelectedCurrentFreq) {
            // move on from the preset that is already tuned
            setToNextPreset();
        }

        PresetScanner.isScanning.set(true);
        callback.onScanningStateChanged(isScanning.get());

        st = state.SCANNING;
    }

    public void stopScan() {
        // Retries and index are reset even when no scan is running, so a repeated call only
        // restores defaults and skips the callback.
        retries = RETRIES;
        PresetScanner.curr_index = 0;
        if (!isScanning.get()) return;

        PresetScanner.isScanning.set(false);
        callback.onScanningStateChanged(isScanning.get());

        st = state.STOPPED;
    }

    public boolean isScanning() {
        return PresetScanner.isScanning.get();
    }

    private final ScannerCallback callback;
    private final Context ctx;

    private void onFreqChanged() {
        // Repeated reports of the same frequency, such as a centre and VFO update giving the same
        // sum, are not counted as a mismatch.
        if (vfo_abs_freq == prev_freq) return;
        prev_freq = vfo_abs_freq;

        try {
            // An index outside the list, for example after the list was cleared, aborts the scan.
            final Preset curr = presets.size() > curr_index && curr_index >= 0 ? presets.get(curr_index) : null;

            if (curr == null) {
                stopScan();
                printAbortedMsg();
                return;
            }

            final long curr_freq = curr.freq / FREQ_COMPARATOR_ACCURACY_WITHIN;

            // Compares in 1000-unit buckets: 100000400 and 100000900 match, while 99999900 and
            // 100000100 do not.
            if (curr_freq == vfo_abs_freq / FREQ_COMPARATOR_ACCURACY_WITHIN) {
                retries = RETRIES;
                return;
            }

            // Starting from RETRIES = 8, the ninth mismatching frequency change drives retries to
            // -1 and aborts; onSnrLevel also resets the count after each window.
            if (--retries < 0) {
                stopScan();
                printAbortedMsg();
                return;
            }
        } catch (Throwable t) {
            stopScan();
            printAbortedMsg();
        }
    }

    private void printAbortedMsg() {
        if (ctx instanceof Activity) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx, R.string.scan_aborted, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void setToNextPreset() {
        ++curr_index;
        // Wraps to the start: with 3 presets, index 2 becomes 3 % 3 = 0.
        curr_index %= presets.size();
        if (curr_index < 0) curr_index = 0;

        final Preset p = presets.get(curr_index);
        if (p == null) {
            stopScan();
            printAbortedMsg();
            return;
        }

        // Tuning is posted to the UI thread and only happens with an Activity context; the
        // resulting frequency messages then reach onFreqChanged.
        if(ctx instanceof Activity) {
            ((Activity) ctx).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    p.setToRadio(sampling_rate, comm);
                }
            });
        }
    }

    /**
     * Runs once per completed SNR window; STOPPED is not handled, and onSnrLevel is only called
     * while scanning.
     */
    private void onSignalPresent(boolean present) {
        switch (st) {
            case SCANNING:
                if (!present) {
                    // An empty window in SCANNING moves straight on to the next preset.
                    setToNextPreset();
                } else {
                    st = state.SIGNAL_FOUND;
                }
                break;
            case SIGNAL_FOUND:
                if (!present) {
                    st = state.SIGNAL_DISSAPPEARED;
                    signalAbsentCounter = 0;
                }
                break;
            case SIGNAL_DISSAPPEARED:
                if (present) {
                    st = state.SIGNAL_FOUND;
                } else if (signalAbsentCounter++ > WAIT_SIGNAL_DISSAPPEARED) {
                    st = state.SCANNING;
                }
                break;
        }
    }

    /**
     * With SNR_SAMPLES_TO_DISCARD 2 and SNR_SAMPLES 2, readings 1 and 2 are dropped, 3 and 4 are
     * summed, and reading 5 triggers the verdict without being added.
     */
    private void onSnrLevel(long snr) {
        // the first samples after a change are discarded
        if (sample_id < 0) {
            ++sample_id;
            return;
        }

        if (sample_id < SNR_SAMPLES) {
            ++sample_id;
            sample_sum += snr;
            return;
        }

        // Presence means sum >= squelch * SNR_SAMPLES, that is average >= squelch: with squelch
        // 10, readings 8 and 13 give 21 >= 20, so present.
        final boolean signalPresent = !(squelch_level * SNR_SAMPLES > sample_sum);

        // A completed window proves the radio is delivering readings, so the frequency retry count
        // is refreshed too.
        retries = RETRIES;
        sample_id = -SNR_SAMPLES_TO_DISCARD;
        sample_sum = 0;
        onSignalPresent(signalPresent);
    }

    @Override
    public void registerWithServer(MessageServer<SDRMessage> server) {
        server.registerClient(comm);
    }

    @Override
    public void unregisterFromServer(MessageServer<SDRMessage> server) {
        server.unregisterClient(comm);
    }
}
