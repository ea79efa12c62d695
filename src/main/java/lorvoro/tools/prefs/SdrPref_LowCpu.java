/*
 * Keeps a low-quality checkbox preference in step with the server through LOW_QUALITY messages,
 * sending user changes out and applying server values.
 */
package lorvoro.tools.prefs;

import lorvoro.sdr.javasdr.SDRMessage;

public class SdrPref_LowCpu extends SdrBooleanPref
{
    public SdrPref_LowCpu()
    {
        super("pref_low_cpu", SDRMessage.LOW_QUALITY);
    }

    @Override
    protected void onReceiveFromServer(SDRMessage msg, long val1, long val2, Object obj)
    {
        switch (msg)
        {
            case LOW_QUALITY:
                // Only val1 equal to 1 checks the box; 0, 2 or any other value unchecks it.
                onLowQuality(val1 == 1);
                break;
            default:
                throw new RuntimeException("Unexpected message");
        }
    }

    private void onLowQuality(boolean low)
    {
        setChecked(low);
    }

    @Override
    public boolean onPreferenceChangeBoolean(boolean value)
    {
        // Encodes true as 1L, matching the val1 == 1 test applied on receipt.
        sendMessageToServer(SDRMessage.LOW_QUALITY, value ? 1L : 0L);

        // Returns false; this class sets the checked state only in onLowQuality.
        return false;
    }
}
