/*
 * Fills the RSP section of a settings dialog from a Bundle of supported flags and current values,
 * and reports user changes through a DialogSettings.OnSettingChanged callback. handleRsp is the
 * single entry point and runs one handler per setting over the same Bundle and inflated view. The
 * antenna and bias-T handlers bind a spinner and a checkbox. The LNA state, IF gain, AGC setpoint
 * and notch handlers read their pair of keys and only log them. Each setting uses two keys: a
 * boolean telling whether the device supports it, and an int holding its value.
 */
package lorvoro.tools.gui.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import lorvoro.androsdr2.R;

public class DiagSettingsRspHelper {
    private static final String TAG = "DiagSettingsRspHelper";

    /**
     * Keys come in pairs: the *_SUPPORTED key holds a boolean and the other holds an int, and a
     * key missing from the Bundle reads as false or 0.
     */
    static final String KEY_RSP_ANTENNA_SUPPORTED = "rsp_antenna_supported";
    static final String KEY_RSP_ANTENNA = "rsp_antenna";

    static final String KEY_RSP_LNASTATE_SUPPORTED = "rsp_lnastate_supported";
    static final String KEY_RSP_LNASTATE = "rsp_lnastate";

    static final String KEY_RSP_IF_GAIN_R_SUPPORTED = "rsp_if_gain_r_supported";
    static final String KEY_RSP_IF_GAIN_R = "rsp_if_gain_r";

    static final String KEY_RSP_AGC_SETPOINT_SUPPORTED = "rsp_agc_setpoint_supported";
    static final String KEY_RSP_AGC_SETPOINT = "rsp_agc_setpoint";

    static final String KEY_RSP_NOTCH_SUPPORTED = "rsp_notch_supported";
    static final String KEY_RSP_NOTCH = "rsp_notch";

    static final String KEY_RSP_BIAST_SUPPORTED = "rsp_biast_supported";
    static final String KEY_RSP_BIAST = "rsp_biast";

    /**
     * Expects vv to be the inflated dialog layout holding the srp_antenna, srp_antenna_label and
     * srp_biast views. The callback only ever receives antenna and bias-T changes.
     */
    static void handleRsp(Bundle settings, View vv, final DialogSettings.OnSettingChanged callback) {
        handleAntenna(settings, vv, callback);
        handleLnastate(settings, vv, callback);
        handleIfGain(settings, vv, callback);
        handleAgcSetpoint(settings, vv, callback);
        handleNotch(settings, vv, callback);
        handleBiast(settings, vv, callback);
    }

    private static void handleAntenna(final Bundle settings, final View vv, final DialogSettings.OnSettingChanged callback) {
        final boolean supported = settings.getBoolean(KEY_RSP_ANTENNA_SUPPORTED);
        final int current_selection = settings.getInt(KEY_RSP_ANTENNA);

        // When unsupported, both spinner and label are hidden and no listener is bound, so no
        // antenna callback can fire.
        if (!supported) {
            vv.findViewById(R.id.srp_antenna).setVisibility(View.GONE);
            vv.findViewById(R.id.srp_antenna_label).setVisibility(View.GONE);
            return;
        }

        final Spinner sp = vv.findViewById(R.id.srp_antenna);
        // Maps the stored value to a spinner position: 5 gives 0 and 6 gives 1. Anything else,
        // including a missing key read as 0, gives 0.
        final int pos = current_selection == 5 ? 0 : current_selection == 6 ? 1 : 0;
        sp.setSelection(pos);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Inverse of the mapping above: position 0 reports 5 and position 1 reports 6, and
                // other positions report nothing. A Spinner may deliver an initial selection on
                // layout, so the current value can be reported once without user action.
                if (i == 0) {
                    callback.OnRspAntenna(5);
                } else if (i == 1) {
                    callback.OnRspAntenna(6);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Reads and logs the pair only; the view and callback are not used here or in the three
     * handlers below.
     */
    private static void handleLnastate(Bundle settings, View vv, final DialogSettings.OnSettingChanged callback) {
        boolean supported = settings.getBoolean(KEY_RSP_LNASTATE_SUPPORTED);
        int value = settings.getInt(KEY_RSP_LNASTATE);
        Log.d(TAG, "RSP Lna State supported " + supported + "; value " + value);
    }

    private static void handleIfGain(Bundle settings, View vv, final DialogSettings.OnSettingChanged callback) {
        boolean supported = settings.getBoolean(KEY_RSP_IF_GAIN_R_SUPPORTED);
        int value = settings.getInt(KEY_RSP_IF_GAIN_R);
        Log.d(TAG, "RSP If Gain supported " + supported + "; value " + value);
    }

    private static void handleAgcSetpoint(Bundle settings, View vv, final DialogSettings.OnSettingChanged callback) {
        boolean supported = settings.getBoolean(KEY_RSP_AGC_SETPOINT_SUPPORTED);
        int value = settings.getInt(KEY_RSP_AGC_SETPOINT);
        Log.d(TAG, "RSP Agc Setpoint supported " + supported + "; value " + value);
    }

    private static void handleNotch(Bundle settings, View vv, final DialogSettings.OnSettingChanged callback) {
        boolean supported = settings.getBoolean(KEY_RSP_NOTCH_SUPPORTED);
        int value = settings.getInt(KEY_RSP_NOTCH);
        Log.d(TAG, "RSP notch supported " + supported + "; value " + value);
    }

    private static void handleBiast(Bundle settings, View vv, final DialogSettings.OnSettingChanged callback) {
        final boolean supported = settings.getBoolean(KEY_RSP_BIAST_SUPPORTED);
        final int value = settings.getInt(KEY_RSP_BIAST);

        // Hides the checkbox when unsupported; the lines below run in either case.
        if (!supported) {
            vv.findViewById(R.id.srp_biast).setVisibility(View.GONE);
        }

        final CheckBox cb = vv.findViewById(R.id.srp_biast);
        // Any nonzero stored value shows as checked, and toggles are reported as 1 or 0.
        cb.setChecked(value != 0);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                callback.OnRspBiast(b ? 1 : 0);
            }
        });
    }
}
