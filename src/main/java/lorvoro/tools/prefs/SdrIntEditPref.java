/*
 * Turns text entries into integers before passing them to subclasses.
 */
package lorvoro.tools.prefs;

import lorvoro.sdr.javasdr.SDRMessage;

public abstract class SdrIntEditPref extends SdrEditPref {
    public SdrIntEditPref(String key, SDRMessage... sdrMessages) {
        super(key, sdrMessages);
    }

    protected abstract boolean onIntWritten(int value);

    @Override
    protected boolean onValueWritten(CharSequence value) {
        // "12" reaches onIntWritten(12), while "12.5", "" or "abc" fail to parse and return false,
        // so the preference keeps its old text.
        try {
            int parsed = Integer.parseInt(value.toString());
            return onIntWritten(parsed);
        } catch (NumberFormatException notNumber) {
            // non-numeric input is rejected
        }
        return false;
    }

    /**
     * Converts the number to decimal text and goes through the CharSequence version of setValue.
     */
    public boolean setValue(int value) {
        return setValue(String.valueOf(value));
    }

}
