/*
 * Builds the settings dialog for gain, PPM correction, audio gain and RSP controls. create packs
 * the current values and per-feature support flags into the fragment's argument Bundle.
 * onCreateDialog inflates one layout and passes that Bundle, the view and the callback to one
 * handler per section. Each handler hides controls whose feature is unsupported; otherwise it
 * seeds them from the Bundle and wires listeners that report each change straight to the host
 * Activity through OnSettingChanged. The dialog keeps no values of its own, and OK only dismisses
 * it.
 */
package lorvoro.tools.gui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import lorvoro.androsdr2.R;

public class DialogSettings extends DialogFragment
{

    /**
     * Bundle keys shared by create and the handlers; the audio and RSP entries are instead written
     * with literal keys in create.
     */
    private static final String KEY_GAIN_SUPPORTED = "gain_supported";
    private static final String KEY_GAIN = "gain";
    private static final String KEY_PPM_SUPPORTED = "ppm_supported";
    private static final String KEY_PPM = "ppm";
    private static final String KEY_MANUAL = "gain_manual";
    private static final String KEY_AUTO_SUPPORTED = "gain_auto_supported";


    /**
     * Host Activity, cast in onAttach; every listener built in onCreateDialog captures it, so
     * onAttach must have run before the dialog is created.
     */
    private OnSettingChanged callback;

    /**
     * Receives each setting change as it happens; gain arrives as a percentage of the seek bar
     * range, and audio gain on a scale where 100 sits at the bar's midpoint.
     */
    public interface OnSettingChanged {
        void OnPercentageGainSet(int percentage);

        void OnPPMset(int ppm);

        void OnGainManualModeSet(boolean isManual);

        void OnRspNotch(int notch);

        void OnRspLnaState(int lnaState);

        void OnRspIfGainR(int ifGainR);

        void OnRspAgcSetpoint(int agcSetpoint);

        void OnRspAntenna(int antenna);

        void OnRspBiast(int biast);

        void OnAudioGain(int audioGain);
    }

    /**
     * Piecewise linear: the lower half of the bar covers 0 to 100 and the upper half covers 100 to
     * 1000. With maxValue 1000 (half 500): 50 gives 50*500/100 = 250, 100 gives 500, and 1000
     * gives 900*500/900+500 = 1000.
     */
    private static final int audioGainPercToAudioGainValue(int perc, int maxValue) { //audio gain perc [0,1000] -> seek value [0, maxValue], 100 at the midpoint
        if (perc < 100) return perc * (maxValue >> 1) / 100;
        return ((perc - 100) * (maxValue >> 1) / 900) + (maxValue >> 1);
    }

    /**
     * Inverse of the mapping above, but integer division truncates, so a round trip can drift.
     * With maxValue 1000, 551 maps to 750, and 750 maps back to 250*900/500+100 = 550.
     */
    private static final int audioGainValueToAudioGainPerc(int value, int maxValue) { //seek value [0, maxValue] -> audio gain perc [0,1000], midpoint is 100
        if (value < (maxValue >> 1)) return value * 100 / (maxValue >> 1);
        return ((value - (maxValue >> 1)) * 900 / (maxValue >> 1)) + 100;
    }


    public static DialogFragment create(int gain, boolean gain_supported, int ppm, boolean ppm_supported, boolean isManual, boolean auto_supported, int audio_gain, int rspAntenna, boolean rspAntennaSupported, int rspLnaState, boolean rspLnaStateSupported, int rspIfGainR, boolean rspIfGainRSupported, int rspAgcSetpoint, boolean rspAgcSetpointSupported, int rspNotch, boolean rspNotchSupported, int rspBiast, boolean rspBiastSupported)
    {
        Bundle arg = new Bundle();
        arg.putInt(KEY_GAIN, gain);
        arg.putBoolean(KEY_GAIN_SUPPORTED, gain_supported);
        arg.putInt(KEY_PPM, ppm);
        arg.putBoolean(KEY_PPM_SUPPORTED, ppm_supported);
        arg.putBoolean(KEY_MANUAL, isManual);
        arg.putBoolean(KEY_AUTO_SUPPORTED, auto_supported);
        arg.putInt("audio_gain",audio_gain);
        arg.putInt("rsp_antenna",rspAntenna);
        arg.putBoolean("rsp_antenna_supported",rspAntennaSupported);
        arg.putInt("rsp_lnastate",rspLnaState);
        arg.putBoolean("rsp_lnastate_supported",rspLnaStateSupported);
        arg.putInt("rsp_if_gain_r",rspIfGainR);
        arg.putBoolean("rsp_if_gain_r_supported",rspIfGainRSupported);
        arg.putInt("rsp_agc_setpoint",rspAgcSetpoint);
        arg.putBoolean("rsp_agc_setpoint_supported",rspAgcSetpointSupported);
        arg.putInt("rsp_notch",rspNotch);
        arg.putBoolean("rsp_notch_supported",rspNotchSupported);
        arg.putInt("rsp_biast",rspBiast);
        arg.putBoolean("rsp_biast_supported",rspBiastSupported);
        // Values travel as fragment arguments so they are still available if the fragment is
        // recreated.
        DialogFragment diag = new DialogSettings();
        diag.setArguments(arg);
        return diag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Bundle arg = getArguments();
        final View v = LayoutInflater.from(getActivity()).inflate(R.layout.agc_diag, null);
        // The callback is passed in explicitly so the static handlers need no reference to the
        // fragment.
        handleGain(arg, v, callback);
        handlePpm(arg, v, callback);
        handleAudioGain(arg, v, callback);
        DiagSettingsRspHelper.handleRsp(arg, v, callback);
        return new AlertDialog.Builder(getActivity())
                .setView(v)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).setTitle(R.string.btn_gains).create();
    }


    private static void handleAudioGain(final Bundle arg, View v, final OnSettingChanged callback)
    {
        SeekBar seek;
        seek = v.findViewById(R.id.audioGCseek);
        // Seeded before the listener is attached, so the initial value is not echoed back through
        // OnAudioGain.
        seek.setProgress(audioGainPercToAudioGainValue(arg.getInt("audio_gain"),seek.getMax()));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            // Fires for every change, including intermediate drag positions and programmatic ones,
            // because fromUser is ignored.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                callback.OnAudioGain(audioGainValueToAudioGainPerc(progress,seekBar.getMax()));
            }
        });
    }

    private static void handleGain(final Bundle arg, View v, final OnSettingChanged callback)
    {
        SeekBar seek;
        seek = v.findViewById(R.id.manualGC);
        final CheckBox autoCheck = v.findViewById(R.id.autoGC);
        if (!arg.getBoolean(KEY_AUTO_SUPPORTED))
        {
            autoCheck.setVisibility(View.GONE);
        } else
        {
            // Checked means automatic gain, so the box starts as the negation of the manual flag;
            // it is set before the listener exists, so setup sends no callback.
            autoCheck.setChecked(!arg.getBoolean(KEY_MANUAL));
            autoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Switching to manual also sends the bar's current position, so a manual gain
                    // value goes out at once; switching to auto sends only the mode.
                    if (autoCheck.isChecked())
                    {
                        callback.OnGainManualModeSet(false);
                    } else
                    {
                        callback.OnGainManualModeSet(true);
                        if (arg.getBoolean(KEY_GAIN_SUPPORTED))
                        {
                            // Example: progress 30 on a max of 50 gives 60 percent.
                            int percentage = seek.getProgress() * 100 / seek.getMax();
                            callback.OnPercentageGainSet(percentage);

                        }
                    }
                }
            });
        }

        if (!arg.getBoolean(KEY_GAIN_SUPPORTED))
        {
            seek.setVisibility(View.GONE);
            v.findViewById(R.id.manualGC_label).setVisibility(View.GONE);
        } else
        {
            // Maps the stored percentage onto the bar: gain 60 with max 50 gives progress 30. It
            // is set before the listener is attached, so no callback fires.
            seek.setProgress((seek.getMax() * arg.getInt(KEY_GAIN)) / 100);
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    int percentage = progress * 100 / seekBar.getMax();
                    // Moving the bar while automatic mode is on turns it off. setChecked(false)
                    // also runs the checkbox listener above, which reports manual mode and the
                    // current percentage before the calls here.
                    if (arg.getBoolean(KEY_AUTO_SUPPORTED) && autoCheck.isChecked())
                    {
                        autoCheck.setChecked(false);
                        callback.OnGainManualModeSet(true);
                    }
                    callback.OnPercentageGainSet(percentage);
                }
            });
        }
    }

    private static void handlePpm(final Bundle arg, View v, final OnSettingChanged callback)
    {
        final TextView ppmTxt;
        final Button ppm_fast_left, ppm_fast_right, ppm_left, ppm_right;
        ppmTxt = v.findViewById(R.id.ppm_value);
        ppm_left = v.findViewById(R.id.ppm_left);
        ppm_right = v.findViewById(R.id.ppm_right);
        ppm_fast_left = v.findViewById(R.id.ppm_fast_left);
        ppm_fast_right = v.findViewById(R.id.ppm_fast_right);


        // The displayed text is the only store of the current PPM: each button parses it, adds or
        // subtracts 1 or 10, writes it back and reports it. The value has no bounds.
        if (arg.getBoolean(KEY_PPM_SUPPORTED))
        {
            ppmTxt.setText(String.valueOf(arg.getInt(KEY_PPM)));
            ppm_left.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int newValue = Integer.parseInt(ppmTxt.getText().toString()) - 1;
                    ppmTxt.setText(String.valueOf(newValue));
                    callback.OnPPMset(newValue);
                }
            });
            ppm_right.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int newValue = Integer.parseInt(ppmTxt.getText().toString()) + 1;
                    ppmTxt.setText(String.valueOf(newValue));
                    callback.OnPPMset(newValue);
                }
            });
            ppm_fast_left.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int newValue = Integer.parseInt(ppmTxt.getText().toString()) - 10;
                    ppmTxt.setText(String.valueOf(newValue));
                    callback.OnPPMset(newValue);
                }
            });
            ppm_fast_right.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int newValue = Integer.parseInt(ppmTxt.getText().toString()) + 10;
                    ppmTxt.setText(String.valueOf(newValue));
                    callback.OnPPMset(newValue);
                }
            });
        } else
        {
            // Unsupported: the label, value and all four step buttons are hidden, and no listeners
            // are attached.
            v.findViewById(R.id.ppm_correction_label).setVisibility(View.GONE);
            ppmTxt.setVisibility(View.GONE);
            ppm_left.setVisibility(View.GONE);
            ppm_right.setVisibility(View.GONE);
            ppm_fast_left.setVisibility(View.GONE);
            ppm_fast_right.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the Activity overload of onAttach. A host that does not implement OnSettingChanged
     * fails here with a ClassCastException.
     */
    public void onAttach(Activity act)
    {
        super.onAttach(act);
        try
        {
            callback = (OnSettingChanged) act;
        } catch (ClassCastException e)
        {
            throw new ClassCastException(act.toString()
                    + " must implement OnFrequencyEnteredCallback");
        }
    }
}
