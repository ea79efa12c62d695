/*
 * Saves and restores radio settings in a private app file by handing an object stream to the
 * radio's server as an ON_SAVE_OR_LOAD message. The stream's class is all that distinguishes
 * saving from loading.
 */
package lorvoro.tools;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorvoro.sdr.javasdr.SDRMessage;

public class SdrSettingsManagement {
    private static final String TAG = SdrSettingsManagement.class.getSimpleName();
    private static final String SDRRADIO_SETTINGS_FILE = "sdrsettings";

    public static void trySavePreferences(Context ctx, MessageClient<SDRMessage> radio) {
        try
        {
            if(radio == null)
            {
                Log.d(TAG,"Cannot save settings!");
                return;
            }

            // MODE_PRIVATE replaces any earlier file, and if the client is not yet registered the
            // open stream waits in its queue.
            FileOutputStream fos = ctx.openFileOutput(SDRRADIO_SETTINGS_FILE, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            radio.sendMessageToServer(SDRMessage.ON_SAVE_OR_LOAD, oos);
        }
        catch (Exception e){
            Log.d(TAG,Log.getStackTraceString(e));
        }
    }
    
    public static void tryLoadPreferences(Context ctx, MessageClient<SDRMessage> radio) {
        try
        {
            if(radio == null)
            {
                Log.d(TAG,"Cannot load settings!");
                return;
            }

            // A missing file, as before the first save, is skipped without logging; other failures
            // are only logged.
            FileInputStream fis = ctx.openFileInput(SDRRADIO_SETTINGS_FILE);
            ObjectInputStream ois = new ObjectInputStream(fis);
            radio.sendMessageToServer(SDRMessage.ON_SAVE_OR_LOAD, ois);
        } catch(FileNotFoundException _ignored) {
        } catch (Exception e){
            Log.d(TAG,Log.getStackTraceString(e));
        }
    }
}
