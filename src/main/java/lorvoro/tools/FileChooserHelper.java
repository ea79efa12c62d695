package lorvoro.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

/**
 * A helper when it comes to getting a single file from the local file system.
 * It first tries a file scheme uri, then a primary external storage document, and finally
 * queries the content resolver for the file path or the display name of the file.
 */
public class FileChooserHelper
{

    /**
     * A callback to notify the caller the file selected
     */
    @FunctionalInterface
    public interface OnFileOpen
    {
        void handleFile(File file);
    }

    /**
     * Launches an intent to choose a file which supports the specified mime type
     *
     * @param activityOpener  main activity opener
     * @param activity        current activity
     * @param mimeType        the type of the file choosen
     * @param title           the title the appears in the file chooser
     * @throws ActivityNotFoundException
     */
    public static void chooseFile(final ActivityOpener activityOpener, final Activity activity, final String mimeType, final String title,
                                 final OnFileOpen onFileOpen, final Runnable onNoFile) throws ActivityNotFoundException
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The handler acts only on RESULT_OK; on cancel, neither onFileOpen nor onNoFile is
        // called.
        activityOpener.launch(activity, Intent.createChooser(intent, title), (resultCode, data) ->
        {
            if (resultCode == Activity.RESULT_OK)
            {
                File file = tryAllMethods(data.getData(), activity);
                if (file != null)
                    onFileOpen.handleFile(file);
                else
                    onNoFile.run();
            }
        });
    }


    /**
     * Tries a file scheme, then an external storage document, then a content resolver query; the
     * first file found that exists wins.
     */
    private static File tryAllMethods(final Uri uri, final Activity activity)
    {
        File file = tryFetchingFileFromFileScheme(uri);
        if (file != null)
            return file;

        file = tryFetchingFileFromExternalStorageDocument(uri, activity);
        if (file != null)
            return file;

        file = tryFetchingFileFromAudioContent(uri, activity);
        if (file != null)
            return file;
        return null;
    }

    /**
     * Fetches file from file scheme.
     * @param uri
     * @return the requested file or <code>null</code> if file failed
     */
    private static File tryFetchingFileFromFileScheme(final Uri uri)
    {
        if (!uri.getScheme().equals("file"))
                return null;
        return returnFileIfExists(new File(uri.getPath()));
    }


    /**
     * Fetches file from a primary external storage document.
     * @param uri
     * @param context
     * @return the requested file or <code>null</code> if file failed
     */
    private static File tryFetchingFileFromExternalStorageDocument(final Uri uri, final Context context)
    {
        if (!DocumentsContract.isDocumentUri(context, uri))
                return null;
        if (!"com.android.externalstorage.documents".equals(uri.getAuthority()))
                return null;
        // Document ids have the form "volume:path"; "primary:Music/a.mp3" maps to Music/a.mp3
        // under external storage. Only the primary volume is handled.
        final String idParts[] = DocumentsContract.getDocumentId(uri).split(":");
        if(!"primary".equalsIgnoreCase(idParts[0]))
                return null;
        return returnFileIfExists(new File(Environment.getExternalStorageDirectory(),idParts[1]));
    }

    /**
     * @param uri
     * @param activity
     * @return the requested file or <code>null</code> if file failed
     */
    private static File tryFetchingFileFromAudioContent(final Uri uri, final Activity activity)
    {
        // Asks for both the DATA path and DISPLAY_NAME; DATA is used whenever the provider exposes
        // that column.
        String[] projection = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME };
        Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null)
                return null;
        int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
        if (columnIndex != -1)
        {
            final String path = cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
            cursor.close();
            if (path == null)
                return null;
            return returnFileIfExists(new File(path));
        }
        // The display name is resolved against the external storage root only.
        columnIndex= cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
        if (columnIndex != -1)
        {
            final String name = cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
            cursor.close();
            if (name == null)
                return null;
            return returnFileIfExists(new File(Environment.getExternalStorageDirectory(), name));
        }
        cursor.close();
        return null;
    }

    private static File returnFileIfExists(final File file)
    {
        // Any File returned here existed at the moment of the check.
        return !file.exists() ? null : file;
    }
}
