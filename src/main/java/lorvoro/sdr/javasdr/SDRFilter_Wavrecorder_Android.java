/*
 * Supplies the WAV recorder's output folder on Android, chosen by platform API level, and lets
 * callers check write access to that folder.
 */
package lorvoro.sdr.javasdr;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import lorvoro.sdr.javasdr.exceptions.SDRException;

class SDRFilter_Wavrecorder_Android extends SDRFilter_Wavrecorder
{
	SDRFilter_Wavrecorder_Android (String name, long sample_rate) throws SDRException
	{
		super(name, sample_rate);
	}
	
	File defaultFolder () throws IOException
	{
		return staticDefaultFolder();
	}
	
	private static File staticDefaultFolder ()
	{
		// API 31 and up use the public Recordings directory, API 29 and 30 use the public
		// Documents directory, and older levels use the external storage root.
		if (Build.VERSION.SDK_INT >= 31)
		{
			//Android 12
			return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RECORDINGS);
		} 
		else if (Build.VERSION.SDK_INT >= 29)
		{
			//Android 10 (Q)
			return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		} 
		else return Environment.getExternalStorageDirectory();
	}
	
	/**
	 * Static, so write access can be checked before any recorder exists. It resolves the same
	 * folder as defaultFolder.
	 */
	public static boolean hasWriteAccessToDefaultFolder ()
	{
		return staticDefaultFolder().canWrite();
	}
}
