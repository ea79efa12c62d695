/*
 * Configures a type-2 source filter that reads samples from a file, either a WAV file whose header
 * is parsed here or a raw file described by the caller. Both constructors settle the sample type,
 * file, sample rate, per-read sample count and a count of leading bytes to skip.
 * onReadyToChangeParameters then sends all of them to the base class: the type string first, then
 * the filename with its skip count, then the sample rate and read size. Header and I/O problems
 * surface as SDRExceptionWarning, and other failures surface as SDRException.
 */
package lorvoro.sdr.javasdr;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import lorvoro.localization.DefaultTranslator;
import lorvoro.sdr.javasdr.exceptions.SDRException;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionWarning;

class SDRFilter_FileSrc extends SDRSourceFilter
{
	private static final int TYPE = 2;
	static final int PARAM_STRING_FILENAME = 0;
	static final int PARAM_STRING_TYPE = 1;
	static final int PARAM_SAMPLERATE = 2;
	static final int PARAM_READ_AT_A_TIME = 3;
	private final FILETYPE type;
	private final File file;
	private final long samplerate;
	private final long read_at_a_time;
	private final long bytes_to_skip_at_start;

	enum FILETYPE {FLOAT, INT8, INT16, UINT8, UINT16}

	/**
	 * WAV constructor that treats 16-bit samples as signed.
	 */
	SDRFilter_FileSrc(String name, int[] supportedCommands, File file, long buffer_ms) throws Exception
	{
		this(name, supportedCommands, file, buffer_ms, true);
	}

	/**
	 * Parses the WAV header with a big-endian DataInputStream. The tag checks use readInt. The
	 * little-endian sample rate and bits-per-sample fields are assembled byte by byte, least
	 * significant byte first.
	 */
	SDRFilter_FileSrc(String name, int[] supportedCommands, File file, long buffer_ms, boolean signed) throws SDRException
	{
		super(name, TYPE, supportedCommands);

        DataInputStream di = null;

        try
        {
            FileInputStream fs = new FileInputStream(file);
            BufferedInputStream bs = new BufferedInputStream(fs);
            di = new DataInputStream(bs);

            // RIFF
            int bb1 = di.readInt();
            if (bb1 != 0x52494646)
            {
                String error = DefaultTranslator.get(22, file.getName());
                throw new SDRExceptionWarning(error);
            }

            // chunk size
            di.skipBytes(4);

            // WAVE
            bb1 = di.readInt();
            if (bb1 != 0x57415645 || di.readInt() != 0x666d7420) // WAVEfmt
            {
                String error = DefaultTranslator.get(22, file.getName());
                throw new SDRExceptionWarning(error);
            }

            // subchunk size, audio format, channels
            di.skipBytes(8);

            //Samplerate
            long samplingrate = (di.readByte() & 0xff) | ((di.readByte() & 0xff) << 8)
                           | ((di.readByte() & 0xff) << 16) | ((di.readByte() & 0xff) << 24);

            //Skip byte rate and block align
            di.skipBytes(6);

            //Bits per sample
            int bits = (di.readByte() & 0xff) | ((di.readByte() & 0xff) << 8);
            // Only 8- and 16-bit samples are accepted. Any other width fails with a plain
            // SDRException rather than a warning.
            if (bits != 8 && bits != 16)
            {
                String error = DefaultTranslator.get(22, file.getName());
                throw new SDRException(error);
            }

            this.file = file.getCanonicalFile();
            // 8-bit WAV samples are unsigned by the format; signed only chooses for 16-bit ones.
            this.type = bits == 8 ? FILETYPE.UINT8 : (signed ? FILETYPE.INT16 : FILETYPE.UINT16);
            this.samplerate = samplingrate;
            // Samples per read come from the buffer length. For example, 100 ms at 48000 Hz gives
            // 100 * 48000 / 1000 = 4800.
            this.read_at_a_time = buffer_ms * this.samplerate / 1000;
        }
        catch (Exception e)
        {
            // Maps failures to exceptions. Any IOException, including running out of bytes in a
            // short header, becomes a warning with message 23. Warnings and SDRExceptions raised
            // by the header checks are rethrown unchanged, and anything else is wrapped in
            // SDRException.
            if (e instanceof IOException)
            {
                String error = DefaultTranslator.get(23, file.getName());
                throw new SDRExceptionWarning(error);
            }
            else
            {
                if (e instanceof SDRExceptionWarning)
                    throw (SDRExceptionWarning) e;
                else if (e instanceof SDRException)
                    throw (SDRException) e;

                throw new SDRException(e);
            }
        }
        finally
        {
            // The stream is closed on every path, and errors from close are dropped so they cannot
            // replace the exception being thrown.
            if (di != null)
                try
                {
                    di.close();
                }
                catch (Throwable e)
                {}
        }

		// Everything after the first 44 bytes is read as sample data. This count travels with the
		// filename in onReadyToChangeParameters.
		this.bytes_to_skip_at_start = 44;
	}

	/**
	 * Raw-file constructor. The caller supplies type and rate, and only the file's existence is
	 * checked. No bytes are skipped.
	 */
	SDRFilter_FileSrc(String name, int[] supportedCommands, FILETYPE type, File file, long samplingrate, long buffer_ms) throws SDRException
	{
		super(name, TYPE, supportedCommands);

		if (!file.exists())
		{
			String error = DefaultTranslator.get(23, file.getName());
			throw new SDRExceptionWarning(error);
		}

		this.type = type;
		this.file = file;
		this.samplerate = samplingrate;
		this.read_at_a_time = calculateReadAtATime(buffer_ms , samplingrate);
		this.bytes_to_skip_at_start = 0;
	}

	protected void onReadyToChangeParameters() throws SDRException
	{
		switch (type)
		{
		case FLOAT:
			changeParamString(PARAM_STRING_TYPE, "float");
			break;
		case INT8:
			changeParamString(PARAM_STRING_TYPE, "int8");
			break;
		case INT16:
			changeParamString(PARAM_STRING_TYPE, "int16");
			break;
		case UINT8:
			changeParamString(PARAM_STRING_TYPE, "uint8");
			break;
		case UINT16:
			changeParamString(PARAM_STRING_TYPE, "uint16");
			break;
		// Reached only if FILETYPE gains a constant with no case above.
		default:
			throw new SDRExceptionWarning(DefaultTranslator.get(24));
		}

		changeParamString(PARAM_STRING_FILENAME, file.getAbsolutePath(), bytes_to_skip_at_start);
		changeParam(PARAM_SAMPLERATE, samplerate);
		changeParam(PARAM_READ_AT_A_TIME, read_at_a_time);
	}

	@Override
	long getSampleRate()
	{
		return samplerate;
	}
	
	/**
	 * Reports 0 for every requested frequency.
	 */
	@Override
	long getSupportedFequency(long freq)
	{
		return 0;
	}

	@Override
	boolean isInteractive()
	{
		return false;
	}

}
