/*
 * Shows a frequency entry dialog with a text field prefilled with the given frequency divided by
 * one million, a unit spinner, and an optional sign-flip button. Switching the unit rescales the
 * typed number so it keeps the same absolute frequency. The Set button hands the raw text and the
 * factor of the selected unit to the host activity, which must implement
 * OnFrequencyEnteredCallback. The id passed to create comes back unchanged so one activity can
 * tell several such dialogs apart.
 */
package lorvoro.tools.gui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import lorvoro.androsdr2.R;

public class DialogFreqChooser extends DialogFragment {
    public interface OnFrequencyEnteredCallback {
        /**
         * data is the unparsed field text. multiplier is 1e6, 1e3 or 1 for spinner positions 0, 1
         * and any other, so the caller gets the frequency as parsed data times multiplier.
         */
        void OnFrequencyEntered(int id, String data, int multiplier);
    }

    /**
     * Set in onAttach, and the Set button calls it without a null check.
     */
    private OnFrequencyEnteredCallback callback;

    private static final String KEY_DIALOG_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_FREQ = "freq";
    private static final String KEY_SWITCHENABLED = "switch";

    public static DialogFragment create(final int id, final String title,
            final long freq, final boolean switchEnabled) {
        final Bundle args = new Bundle();
        args.putInt(KEY_DIALOG_ID, id);
        args.putString(KEY_TITLE, title);
        args.putLong(KEY_FREQ, freq);
        args.putBoolean(KEY_SWITCHENABLED, switchEnabled);

        DialogFragment frag = new DialogFreqChooser();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Bundle args = getArguments();
        final int id = args.getInt(KEY_DIALOG_ID);
        final String title = args.getString(KEY_TITLE);
        final long freq = args.getLong(KEY_FREQ);
        final boolean sw = args.getBoolean(KEY_SWITCHENABLED);

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dlg = inflater.inflate(R.layout.freq_sel_diag, null);
        final Button neg = dlg.findViewById(R.id.negate);
        final EditText et = dlg.findViewById(R.id.freq);
        final Spinner sp = dlg.findViewById(R.id.frequnit);

        // Flips the sign of the number in the field. Text that does not parse, NaN and infinity
        // leave the field untouched.
        neg.setOnClickListener(view -> {
            try {
                final Double f = Double.valueOf(et.getText().toString().trim());
                if (f != null && !f.isNaN() && !f.isInfinite())
                    et.setText(String.valueOf(-f));
            } catch (Exception e) {
            }
        });
        neg.setVisibility(sw ? View.VISIBLE : View.GONE);
        et.setText(String.valueOf(freq / 1000000D));

        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // This is the unit factor of the number currently in the text field. It starts at 1e6
            // because the field is first filled with freq / 1000000D.
            int multiplier = 1000000;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                try {
                    double val = Double.parseDouble(et.getText().toString());
                    final int itemPosition = sp.getSelectedItemPosition();
                    // Rescales the field to the newly chosen unit. For example, with 145.5 in the
                    // field at factor 1e6 and position 1 chosen: 145.5 * 1e6 = 145500000, divided
                    // by 1e3 shows 145500.0, and multiplier becomes 1000. Text that fails to parse
                    // leaves both the field and multiplier unchanged.
                    final int itemDiv = (int) (itemPosition == 0 ? 1e6
                            : itemPosition == 1 ? 1e3 : 1);
                    double newVal = val * multiplier;

                    et.setText(String.valueOf(newVal / itemDiv));
                    multiplier = itemDiv;
                } catch (Exception e) {
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The factor is read from the spinner again at click time, so it matches the unit the
        // field was last rescaled to.
        return new AlertDialog.Builder(getActivity()).setView(dlg)
                .setPositiveButton(R.string.set,
                        (dialog, which) -> callback.OnFrequencyEntered(id,
                                et.getText().toString(),
                                (int) (sp.getSelectedItemPosition() == 0 ? 1e6
                                        : sp.getSelectedItemPosition() == 1 ? 1e3
                                                : 1)))
                .setTitle(title).create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a readable message if the hosting activity lacks the
            // callback interface.
            callback = (OnFrequencyEnteredCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity
                    + " must implement OnFrequencyEnteredCallback");
        }
    }
}
