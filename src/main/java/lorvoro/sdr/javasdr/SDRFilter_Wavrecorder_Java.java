/*
 * Recorder variant whose default output folder is the process's current working directory,
 * resolved to a canonical absolute path.
 */
package lorvoro.sdr.javasdr;

import java.io.File;
import java.io.IOException;

import lorvoro.sdr.javasdr.exceptions.SDRException;

class SDRFilter_Wavrecorder_Java extends SDRFilter_Wavrecorder {

	SDRFilter_Wavrecorder_Java(String name, long samplerate) throws SDRException {
		super(name, samplerate);
	}

	@Override
	File defaultFolder() throws IOException {
		return new File(".").getCanonicalFile();
	}

}
