/*
 * Configures a type-100 native audio output filter with a sample rate and a frames-per-write
 * count. The count is taken from the platform's reported output buffer size when available, and
 * both values are sent once parameters can be changed.
 */
package lorvoro.sdr.javasdr;

import android.media.AudioManager;

import lorvoro.sdr.javasdr.exceptions.SDRException;

public class SDRFilter_native_audio extends SDRFilter
{
    private static final int DEFAULT_FRAMES_AT_A_TIME = 240;
	private static final int MAX_FRAMES_AT_A_TIME = 4096;

	private static final int TYPE = 100;
    private static final int PARAM_SAMPRATE = 0;
    private static final int PARAM_FRAMES_AT_A_TIME = 1;
    private final long sampling_rate, frames_at_a_time;

    SDRFilter_native_audio(String name, long sampling_rate, AudioManager manager) throws SDRException
    {
        super(name, TYPE);
        this.sampling_rate = sampling_rate;
        // Stays 240 when the manager is null, the property is absent, or parsing throws. A parsed
        // value is clamped to 1..4096, so "8192" becomes 4096.
        int d = DEFAULT_FRAMES_AT_A_TIME;

        if (manager != null)
        {
            try
            {
                String v = manager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
                if (v != null) d = Integer.parseInt(v);
                if (d < 1) d = 1;
                else if (d > MAX_FRAMES_AT_A_TIME) d = MAX_FRAMES_AT_A_TIME;
            } catch (Throwable t)
            {
            }
        }

        this.frames_at_a_time = d;
    }

    @Override
    protected void onReadyToChangeParameters() throws SDRException
    {
        // The sample rate is sent before the frame count.
        changeParam(PARAM_SAMPRATE, sampling_rate);
        changeParam(PARAM_FRAMES_AT_A_TIME, frames_at_a_time);
    }
}
