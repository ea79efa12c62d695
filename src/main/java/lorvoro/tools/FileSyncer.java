package lorvoro.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A class which downloads a remote file locally when the last successful download is older than
 * <code>syncFrequencyMs</code> and uses it instead of the bundled raw resource
  */
public class FileSyncer
{
    private static final String PREF_LAST_SYNC_EPOCH = "PREF_LAST_SYNC_EPOCH";

    private final long syncFrequencyMs;
    private final int defaultLocalRawResource;
    private final String remoteUrl;
    private final String uniqueName;

    /**
     * Constructs a downloader which deals with a file with a <code>uniqueName</code> that will be
     * downloaded once a day from <code>remoteUrl</code>
     * @param uniqueName
     * @param defaultLocalRawResource
     * @param remoteUrl
     */
    public static FileSyncer daily(final String uniqueName, final int defaultLocalRawResource, final String remoteUrl)
    {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
        return new FileSyncer(24 * 60 * 60 * 1000, uniqueName, defaultLocalRawResource, remoteUrl);
    }

    private FileSyncer(final long syncFrequencyMs, final String uniqueName, final int defaultLocalRawResource, final String remoteUrl)
    {
        this.uniqueName = uniqueName;
        this.syncFrequencyMs = syncFrequencyMs;
        this.defaultLocalRawResource = defaultLocalRawResource;
        this.remoteUrl = remoteUrl;
    }

    /**
     * Syncs the specified file on a background thread if it is out of date
     * @param onFinishedCallback called once sync has been done or
     *                           the file is already in sync
     */
    public void sync(final Context appContext, final Runnable onFinishedCallback)
    {
        // lastSync is 0 when no sync has been recorded, so the first call always downloads.
        boolean needsSync = System.currentTimeMillis() - lastSync(appContext) > syncFrequencyMs;
        if (needsSync)
        {
            // When downloading, the callback runs on this new thread; when the file is current, it
            // runs on the caller's thread.
            new Thread()
            {
                @Override
                public void run()
                {
                    downloadRemoteFile(appContext);
                    // Runs even if the download failed. The IOException is swallowed and no time
                    // is recorded, so the next sync call tries again.
                    onFinishedCallback.run();
                }
            }.start();
        }
        else
        {
            onFinishedCallback.run();
        }
    }

    private void downloadRemoteFile(final Context appContext)
    {
        try
        {
            URL url = new URL(remoteUrl);
            URLConnection connection = url.openConnection();
            connection.connect();
            // Writes beside the previously downloaded copy, which only a whole download replaces.
            try (InputStream input = new BufferedInputStream(url.openStream());
                 OutputStream output = appContext.openFileOutput(uniqueName + ".part", Context.MODE_PRIVATE))
            {
                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1)
                {
                    output.write(data, 0, count);
                }
            }
            // The copy is replaced and the time recorded only after the whole stream has been copied.
            if (appContext.getFileStreamPath(uniqueName + ".part").renameTo(appContext.getFileStreamPath(uniqueName)))
                recordSuccessfulSyncTime(appContext);
        } catch (IOException ignored)
        {
        }
    }

    private SharedPreferences getSharedPreferences(final Context appContext)
    {
        // Each unique name has its own preferences file, so instances with different names keep
        // separate timestamps.
        return appContext.getSharedPreferences("FileSyncer_" + uniqueName, Context.MODE_PRIVATE);
    }

    private void recordSuccessfulSyncTime(final Context appContext)
    {
        getSharedPreferences(appContext).edit().putLong(PREF_LAST_SYNC_EPOCH, System.currentTimeMillis()).apply();
    }

    public void reset(final Context appContext)
    {
        appContext.deleteFile(uniqueName);
        // With both file and timestamp gone, getLatestFile falls back to the raw resource and the
        // next sync downloads again.
        getSharedPreferences(appContext).edit().remove(PREF_LAST_SYNC_EPOCH).apply();
    }

    long lastSync(final Context appContext)
    {
        return getSharedPreferences(appContext).getLong(PREF_LAST_SYNC_EPOCH, 0);
    }


    /**
     * Prefers the downloaded copy and falls back to the bundled raw resource when none exists. The
     * caller owns the returned stream and must close it.
     */
    public InputStream getLatestFile(final Context appContext)
    {
        InputStream in;
        try
        {
            in = appContext.openFileInput(uniqueName);
        }
        catch (FileNotFoundException e)
        {
            in = appContext.getResources().openRawResource(defaultLocalRawResource);
        }
        return in;
    }
}
