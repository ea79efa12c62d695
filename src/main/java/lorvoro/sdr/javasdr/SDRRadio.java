/*
 * Builds a chain of signal filters from a sample source (a file or a TCP stream), runs it on a
 * native runner, and acts as a message server for SDRMessage traffic. Clients send commands that
 * go to one handler per message type. Each handler changes the live filter when a chain exists,
 * always updates the shared `properties` settings, and broadcasts the resulting value. Filter
 * fields are null while no chain runs, so most handlers and setters fall back to stored values,
 * and fromSource applies those stored values to each new chain. Tuning runs through a fixed call
 * path: setModulation calls setBasebandLP, which calls setVFOoffset, which calls setVFO;
 * setCentral may also call setVFO to keep the tuning-step grid.
 */
package lorvoro.sdr.javasdr;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lorvoro.localization.DefaultTranslator;
import lorvoro.sdr.javasdr.exceptions.SDRException;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionLicense;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionWarning;
import lorvoro.sdr.javasdr.rds.RDSDecoder;
import lorvoro.sdr.javasdr.rds.RdsData;
import lorvoro.tools.MessageClient;
import lorvoro.tools.MessageHandler;
import lorvoro.tools.MessageServer;

/**
 * Subclasses supply only the audio recorder and the audio sink. Everything else, from building the
 * chain to answering client messages, is done here on top of the MessageServer plumbing.
 */
public abstract class SDRRadio extends MessageServer<SDRMessage> {

    /**
     * The runner that holds and executes the filter chain. Its overridden callbacks below reset
     * this object's state when it stops and report failures to clients.
     */
    final SDRRunnerNative sdr;
    public static final int RECORDER_ID_AUDIO = 1;
    public static final int RECORDER_ID_BASEBAND = 2;
    /**
     * Sent as the second parameter beside every squelch or SNR integer, so a client can scale the
     * value; for example, a level of 1500 with this divider reads as 1.5.
     */
    public static final int SQUELCH_LEVEL_FIXED_POINT_DIVIDER = 1000;
    static final int FFT_LOG_POWER_DIVIDER = 2;
    /**
     * Output rate of the audio lowpass, and the rate given to the audio recorder, so recorded
     * audio matches what the sink receives.
     */
    static final long AUDIO_SAMP_RATE = 32000;
    static final long DEFAULT_DUMMY_LPWIDTH = 105000;
    public static final int SIDEBAND_BOTH = 0;
    public static final int SIDEBAND_HIGH = 1;
    public static final int SIDEBAND_LOW = -1;
    /**
     * Rate the baseband lowpass produces and the demodulator runs at. Sources slower than this are
     * refused in fromSource, and loaded settings below it are replaced.
     */
    private static final long INTERIM_SAMPLE_RATE = 256000;
    /**
     * Fallback for the stored sample rate when loaded settings hold less than the interim rate,
     * giving setVFO a half-span of 512000 before any source exists.
     */
    private static final long DEFAULT_DUMMY_SAMPLERATE = 1024 * 1000; // 1024kHZ
    /**
     * Starting width for the baseband lowpass and demodulator; fromSource replaces it with the
     * stored width through setBasebandLP before the chain executes.
     */
    private static final long INIT_LOWPASS_BASEBAND = 100000;
    /**
     * Lower and upper bounds for the audio lowpass width that setBasebandLP derives from the
     * baseband width.
     */
    private static final long MIN_AUDIO_LP = 1000;
    private static final long MAX_AUDIO_LP = 14000;
    private static final long DEFAULT_AUDIO_FILTER_WIDTH = MAX_AUDIO_LP;
    /**
     * Buffer length in milliseconds handed to both kinds of source filter.
     */
    private static final long DEFAULT_BUFFER_MS = 15;
    /**
     * Magnitude of the VFO offset used for LSB (+600) and USB (-600) in setBasebandLP.
     */
    private static final long DEFAULT_SSB_OFFSET = 600;
    private static final boolean ENABLE_PROFILING = false;
    private static final boolean SEND_DEBUG_TO_GNU_RADIO = false;
    private static final boolean FFT_SHOWS_LOWPASS = false;

    /**
     * Null whenever no chain exists; handleStopped clears it. Handlers test it to choose between
     * the live source and the stored settings.
     */
    private SDRSourceFilter src;
    private SDRFilter_Wavrecorder baseband_record;
    private SDRFilter_fft baseband_fft;
    private SDRFilter_Downconv downc_baseband;
    private SDRFilter_lowpass lowpass_baseband;
    private SDRFilter_Demodulator demod;
    private SDRFilter_lowpass lowpass_audio;
    private SDRFilter_Wavrecorder audio_recorder;
    /**
     * Kept outside `properties`, so it is not saved or loaded, but it does survive between chains
     * and is applied to each new baseband lowpass.
     */
    private boolean squelch_enabled = false;
    /**
     * Null until a client sends RDS_CONSTELLATION_FPS. Once set, every new demodulator built by
     * fromSource receives it.
     */
    private Integer rdsConstFps = null;
    /**
     * The last RDS data reported by the demodulator, replayed to clients that register for
     * RDS_EVENT later.
     */
    private RdsData lastRdsData = null;
    final private Locale DEFAULT_LOCALE = Locale.getDefault();

    SDRRadio() {
        super(SDRMessage.values());
        // The runner's callbacks close over this object, so stopping the runner directly resets
        // the radio's fields and tells clients.
        sdr = new SDRRunnerNative(){
            @Override
            protected void handleStopped() {
                src = null;
                baseband_record = null;
                downc_baseband = null;
                baseband_fft = null;
                lowpass_baseband = null;
                demod = null;
                lowpass_audio = null;
                audio_recorder = null;
                centr_freq_set_forbidden = false;
                sendMessageToClients(SDRMessage.PLAYING, 0L);
                sendMessageToClients(SDRMessage.STOPPED);
                sendMessageToClients(SDRMessage.CENTR_FREQ, getCentralFreq());
                try {
                    // Resolves to the runner's own purge. A failure is only printed, so the stop
                    // messages already sent still stand.
                    purge();
                } catch (SDRException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void announceExceptionCaught(Exception exc) {
                try{
                    if(!(exc instanceof SDRExceptionLicense))
                        stop();
                } catch (SDRException e1) {
                    e1.printStackTrace();
                }
                sendMessageToClients(SDRMessage.EXCEPTION, exc);
            }

            @Override
            protected void handlePlaying() {
                sendMessageToClients(SDRMessage.PLAYING, 1L);
            }
        };
    }

    /**
     * The chosen value sets the baseband width cap and the VFO offset and sideband in
     * setBasebandLP, and is passed to the demodulator.
     */
    public enum MODULATION {
        FM, NFM, AM, USB, LSB, CW
    }

    /**
     * Each constant carries its point count; the enum itself is what travels in FFT_SIZE messages
     * and is stored in `properties`.
     */
    public enum FFT_SIZE {
        FFT_512(512), FFT_1024(1024), FFT_2048(2048),
        FFT_4096(4096), FFT_8192(8192);

        public final int fft_size;

        FFT_SIZE(int fft_size) {
            this.fft_size = fft_size;
        }
    }

    /**
     * All settings that outlive a chain and are written or read by ON_SAVE_OR_LOAD; a load
     * replaces the whole object, so no other code should keep a reference to it.
     */
    private SDRStorage properties = new SDRStorage();

    /**
     * Set only through setVFOoffset. `properties.vfo` is the client-facing value, while the
     * downconverter receives vfo minus vfo_offset; sideband is only reported to clients.
     */
    private long vfo_offset = 0L, sideband = 0L;
    /**
     * True while a file source plays, which makes setCentral return at once; startFromIP and
     * handleStopped clear it.
     */
    private boolean centr_freq_set_forbidden = false;

    /**
     * Called with each finished spectrum. The resizer normalizes it and tracks the dB span, which
     * is copied into `properties` so clients that join later get the last span.
     */
    private final SDRFilter_fft.SDRFFTReadyCallback baseband_fft_ready = new SDRFilter_fft.SDRFFTReadyCallback() {

        @Override
        public synchronized void onFFTReady(int[] fft, int fft_size) {
            fftAutoResizer.analyzeFFT(fft, fft_size);
            properties.max_db = fftAutoResizer.max_db;
            properties.min_db = fftAutoResizer.min_db;
            sendMessageToClients(SDRMessage.SPECTRUM_DB_SPAN, properties.min_db, properties.max_db);
            sendMessageToClients(SDRMessage.FFT_ARRAY_READY, fftAutoResizer.normalized_data_size, fftAutoResizer.normalized_data);
        }

        @Override
        public void onFFTEnabled(boolean FFT) {
            properties.fftenabled = FFT;
            // Clients receive 1 or 0; the stored flag lets FFT_ENABLED answer before a chain
            // exists.
            sendMessageToClients(SDRMessage.FFT_ENABLED, FFT ? 1 : 0L);
        }

        @Override
        public void onFFTSizeChanged(FFT_SIZE size) {
            properties.fftsize = size;
            sendMessageToClients(SDRMessage.FFT_SIZE, size);
        }

        @Override
        public void onFFTRemainingSeconds(long remainingSeconds) {
            sendMessageToClients(SDRMessage.FFT_SECONDS_REMAIN, remainingSeconds);
        }
    };
    /**
     * Forwards SNR readings from the baseband lowpass as fixed-point values with the squelch
     * divider.
     */
    private final SDRFilter_firiir.SnrCallback snr_callback = new SDRFilter_firiir.SnrCallback() {
        @Override
        public void onSnrChanged(int snr) {
            sendMessageToClients(SDRMessage.SNR_LEVEL, snr, SQUELCH_LEVEL_FIXED_POINT_DIVIDER);
        }
    };
    /**
     * One callback per recorder, each tagged with its id, so RECORDING_STATE and RECORDING_TIME
     * messages say which recorder they concern.
     */
    private final SDRFilter_Wavrecorder.WavRecorderCallback rec_callback = new RecorderCallback(RECORDER_ID_AUDIO);
    private final SDRFilter_Wavrecorder.WavRecorderCallback baseband_rec_callback = new RecorderCallback(RECORDER_ID_BASEBAND);
    private final RDSDecoder.RDSDecoderCallback rds_callback = new RDSDecoder.RDSDecoderCallback() {
        @Override
        public void onChanged(int event, RdsData data) {
            // Stored before broadcasting so a client registering afterwards gets this same data.
            lastRdsData = data;
            sendMessageToClients(SDRMessage.RDS_EVENT, event, 0, data);
        }
    };

    private final FFTAutoResizer fftAutoResizer = new FFTAutoResizer(1);

    /**
     * Locks the central frequency before building the chain, because a recording cannot be
     * retuned. If building fails, handleStopped lifts the lock again.
     */
    void startFromFile(File f) throws Exception {
        centr_freq_set_forbidden = true;
        int[] supportedCommands = new int[0];
        fromSource(new SDRFilter_FileSrc("File source", supportedCommands, f, DEFAULT_BUFFER_MS));
    }

    /**
     * Clears any lock left by a file source; the given command list is what the source filter uses
     * to answer which device commands it supports.
     */
    void startFromIP(String ip, int port, long maxSampleRate, final int[] supportedCommands) throws SDRException {
        centr_freq_set_forbidden = false;
        fromSource(new SDRFilter_rtltcp("Tcp ip", supportedCommands, ip, port, maxSampleRate, DEFAULT_BUFFER_MS));
    }

    /**
     * Refuses to build over a running chain. Otherwise it builds every filter into locals, adds
     * them to the runner in data-flow order, publishes them to the fields, and then pushes every
     * stored setting to the new filters and source while broadcasting each value. Any failure
     * stops and clears everything before rethrowing. Only after a complete setup does the runner
     * execute and the device get tuned.
     */
    private void fromSource(SDRSourceFilter src) throws SDRException {
        // A call while running stops the chain and throws a warning instead of restarting, so
        // starting again needs a second call.
        if (sdr.isRunning()) {
            sdr.stop();
            throw new SDRExceptionWarning(DefaultTranslator.get(20));
        }
        try {
            long samp_rate = src.getSampleRate();
            // For example, a 250000 Hz source is refused, while a 1024000 Hz source passes.
            if (samp_rate < INTERIM_SAMPLE_RATE) {
                throw new SDRExceptionWarning(DefaultTranslator.get(19, samp_rate));
            }
            sdr.purge();
            // Filters are built as locals first; the fields are assigned only once every add has
            // succeeded, so handlers never see a half-built chain.
            SDRFilter_fft baseband_fft = new SDRFilter_fft("Baseband FFT", properties.fftsize);
            SDRFilter_Wavrecorder baseband_rec = createAudioRecorder("Base Wav rec", samp_rate);
            SDRFilter_Downconv downc_baseband = new SDRFilter_Downconv("Downcovertor", samp_rate, 0L);
            // Takes the source rate in and yields the interim rate out; for a 1024000 Hz source
            // that is a 4:1 reduction to 256000.
            SDRFilter_lowpass lowpass_baseband = new SDRFilter_lowpass("Baseband lp", samp_rate, INTERIM_SAMPLE_RATE,
                    INIT_LOWPASS_BASEBAND, SDRFilter_lowpass.TYPE.FIR, snr_callback, 71);
            // Starts as NFM at the initial width; setModulation and setBasebandLP below apply the
            // stored mode and width.
            final SDRFilter_Demodulator demod = new SDRFilter_Demodulator("Demodulator", INTERIM_SAMPLE_RATE, INIT_LOWPASS_BASEBAND,
                    MODULATION.NFM, rds_callback);
            // Takes the interim rate down to the 32000 Hz audio rate; its width is later set to
            // 70% of the baseband width by setBasebandLP.
            SDRFilter_lowpass lowpass_audio = new SDRFilter_lowpass("Audio lp", INTERIM_SAMPLE_RATE, AUDIO_SAMP_RATE,
                    DEFAULT_AUDIO_FILTER_WIDTH, SDRFilter_lowpass.TYPE.FIR, null, 31);
            SDRFilter sink = createAudioSink("Audio out");
            SDRFilter_Wavrecorder audio_recorder = createAudioRecorder("Wav rec", AUDIO_SAMP_RATE);
            properties.info_samplerate = src.getSampleRate();
            sendMessageToClients(SDRMessage.SAMPLERATE, properties.info_samplerate);
            // Filters go in data-flow order with an SDRFilter_Thread entry between stages: source,
            // then baseband recorder and FFT on the raw samples, downconverter, baseband lowpass,
            // demodulator, and audio lowpass feeding the sink and audio recorder.
            sdr.add(new SDRFilter_Thread("TCP thread"));
            sdr.add(src, false);
            sdr.add(new SDRFilter_Thread("Downconv thread"));
            sdr.add(baseband_rec);
            sdr.add(baseband_fft);
            sdr.add(downc_baseband, false);
            sdr.add(new SDRFilter_Thread("Lowpass thread"));
            sdr.add(lowpass_baseband, false);
            sdr.add(new SDRFilter_Thread("Demod thread"));
            sdr.add(demod, false);
            sdr.add(new SDRFilter_Thread("Audio thread"));
            sdr.add(lowpass_audio);
            sdr.add(sink);
            sdr.add(audio_recorder);
            this.src = src;
            this.baseband_record = baseband_rec;
            this.baseband_fft = baseband_fft;
            this.downc_baseband = downc_baseband;
            this.lowpass_baseband = lowpass_baseband;
            this.demod = demod;
            this.lowpass_audio = lowpass_audio;
            this.audio_recorder = audio_recorder;
            audio_recorder.registerCallback(rec_callback);
            baseband_rec.registerCallback(baseband_rec_callback);
            // The filter may store a different squelch level than the one asked for; when it does,
            // the stored value follows the filter and clients are told.
            lowpass_baseband.setSquelchLevel(properties.squelch_level);
            if (properties.squelch_level != lowpass_baseband.getSquelchLevel()) {
                properties.squelch_level = lowpass_baseband.getSquelchLevel();
                sendMessageToClients(SDRMessage.SNR_SQUELCH_LEVEL, properties.squelch_level, SQUELCH_LEVEL_FIXED_POINT_DIVIDER);
            }
            lowpass_baseband.setSquelchEnabled(squelch_enabled);
            // The work pool size depends on the source rate; a 1024000 Hz source gets 5.
            baseband_fft.setSamplerate(samp_rate, getWorkpoolSizeForSamplingRate(samp_rate));
            baseband_fft.registerCallback(baseband_fft_ready);
            baseband_fft.setEnabled(properties.fftenabled);
            baseband_fft.setFFTSize(properties.fftsize);
            // The averaging reported by the FFT filter changes with its size, so the resizer is
            // updated right after the size is set, just as the FFT_SIZE handler does.
            fftAutoResizer.setFFTaveraged(baseband_fft.getAvg());
            baseband_fft.setClientsCount(properties.fftclientscount);
            // The 16-bit sample mode is requested only from sources that list that command.
            if (src.isSupported(SDRSourceFilter.COMMAND.TCP_ANDROID_ENABLE_16_BIT_SIGNED))
                src.queueCommand(SDRSourceFilter.COMMAND.TCP_ANDROID_ENABLE_16_BIT_SIGNED, 1, true);
            // Stored device settings are queued on the new source, and each is broadcast with the
            // new source's support flag so clients can show or hide the control.
            src.queueCommand(SDRSourceFilter.COMMAND.TCP_SET_DIRECT_SAMPLING, properties.direct_sampling_mode, true);
            sendMessageToClients(SDRMessage.DIRECT_SAMPLING, properties.direct_sampling_mode, isSupportedTcpCommand(SDRSourceFilter.COMMAND.TCP_SET_DIRECT_SAMPLING));
            src.queueCommand(SDRSourceFilter.COMMAND.TCP_SET_FREQ_CORRECTION, properties.ppm, true);
            sendMessageToClients(SDRMessage.PPM, properties.ppm, isSupportedTcpCommand(SDRSourceFilter.COMMAND.TCP_SET_FREQ_CORRECTION));
            src.queueCommand(SDRSourceFilter.COMMAND.TCP_SET_GAIN_MODE, properties.gain_manual ? 1L : 0L, true);
            sendMessageToClients(SDRMessage.GAIN_MANUAL, properties.gain_manual ? 1L : 0L, isSupportedTcpCommand(SDRSourceFilter.COMMAND.TCP_SET_AGC_MODE));
            // A gain percentage is queued only in manual gain mode, but clients always receive the
            // stored value.
            if (properties.gain_manual)
                src.queueCommand(SDRSourceFilter.COMMAND.TCP_ANDROID_GAIN_BY_PERCENTAGE, properties.gain, true);
            sendMessageToClients(SDRMessage.GAIN_PERCENTAGE, properties.gain, isSupportedTcpCommand(SDRSourceFilter.COMMAND.TCP_ANDROID_GAIN_BY_PERCENTAGE));
            // A stored value of -1 means the setting was never chosen, so it is queued only when
            // it is set and the source supports the command.
            if (isSupportedTcpCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_ANTENNA) && (properties.RSP_ANTENNA != -1))
                src.queueCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_ANTENNA, properties.RSP_ANTENNA, true);
            sendMessageToClients(SDRMessage.RSP_ANTENNA, properties.RSP_ANTENNA, isSupportedTcpCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_ANTENNA));
            if (isSupportedTcpCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_LNASTATE) && (properties.RSP_LNASTATE != -1))
                src.queueCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_LNASTATE, properties.RSP_LNASTATE, true);
            sendMessageToClients(SDRMessage.RSP_LNASTATE, properties.RSP_LNASTATE, isSupportedTcpCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_LNASTATE));
            if (isSupportedTcpCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_IF_GAIN_R) && (properties.RSP_IF_GAIN_R != -1))
                src.queueCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_IF_GAIN_R, properties.RSP_IF_GAIN_R, true);
            sendMessageToClients(SDRMessage.RSP_IF_GAIN_R, properties.RSP_IF_GAIN_R, isSupportedTcpCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_IF_GAIN_R));
            if (isSupportedTcpCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_AGC_SETPOINT) && (properties.RSP_AGC_SETPOINT != -1))
                src.queueCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_AGC_SETPOINT, properties.RSP_AGC_SETPOINT, true);
            sendMessageToClients(SDRMessage.RSP_AGC_SETPOINT, properties.RSP_AGC_SETPOINT, isSupportedTcpCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_AGC_SETPOINT));
            if (isSupportedTcpCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_NOTCH) && (properties.RSP_NOTCH != -1))
                src.queueCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_NOTCH, properties.RSP_NOTCH, true);
            sendMessageToClients(SDRMessage.RSP_NOTCH, properties.RSP_NOTCH, isSupportedTcpCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_NOTCH));
            if (isSupportedTcpCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_BIAST) && (properties.RSP_BIAST != -1))
                src.queueCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_BIAST, properties.RSP_BIAST, true);
            sendMessageToClients(SDRMessage.RSP_BIAST, properties.RSP_BIAST, isSupportedTcpCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_BIAST));
            demod.setAudioBoost(properties.audio_gain);
            sendMessageToClients(SDRMessage.AUDIO_BOOST, properties.audio_gain);
            // Sets both lowpass filters to FIR and reapplies the stored width; setModulation then
            // applies the stored mode, which also sets the VFO offset.
            setHighQuality();
            setModulation(properties.m);
            Integer rdsConstFps;
            // The field is copied to a local before testing and using it, so one read serves both
            // the null check and the call.
            if ((rdsConstFps = this.rdsConstFps) != null) {
                demod.setRdsConstellationFps(rdsConstFps);
            }
            // Keeps the downconverter frequency strictly inside half the source rate. For example,
            // at 1024000 Hz with no offset, a stored VFO of 600000 becomes 511999, and -600000
            // becomes -511999.
            long samplerate = src.getSampleRate();
            samplerate >>= 1;
            if (properties.vfo - vfo_offset >= samplerate)
                properties.vfo = samplerate - 1 + vfo_offset;
            if (properties.vfo - vfo_offset <= -samplerate)
                properties.vfo = -samplerate + 1 + vfo_offset;
            downc_baseband.setFrequency(properties.vfo - vfo_offset);
            sendMessageToClients(SDRMessage.VFO_FREQ, properties.vfo);
            setBasebandLP(properties.lowpasswidth);
        } catch (Exception e) {
            sdr.handleStopped();
            throw e;
        }
        // The runner starts only after every filter and setting is in place. The central frequency
        // is then queued without forcing; for a file source setCentral returns at once.
        sdr.execute();
        setCentral(properties.centr_freq, false);
        sendMessageToClients(SDRMessage.CENTR_FREQ, getCentralFreq());
    }

    @Override
    protected List<MessageHandler<SDRMessage>> getAndInitHandlers() {
        return Arrays.asList(
                new MessageHandler<SDRMessage>(SDRMessage.PLAYING) {
                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        // The int 1 and the long 0L both become a long argument.
                        sendMessageToClient(client, msg, sdr.isRunning() ? 1 : 0L);
                    }
                },
                new SdrMessageHandler(SDRMessage.STOP) {
                    @Override
                    protected void onReceiveFromClientImpl(long par1, long par2, Object par3) throws SDRException {
                        // Stopping leads the runner to call handleStopped, which clears the chain
                        // and notifies clients.
                        sdr.stop();
                    }
                },
                new SdrMessageHandler(SDRMessage.CENTR_FREQ) {
                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        sendMessageToClient(client, msg, getCentralFreq());
                    }

                    @Override
                    protected void onReceiveFromClientImpl(long par1, long par2, Object par3) throws SDRException {
                        // Clients send the frequency they display, which includes the offset; the
                        // offset is removed before tuning. For example, 7100000 with an offset of
                        // 1000 tunes to 7099000. A par2 of 1 forces the command.
                        setCentral(par1 - properties.offset_freq, par2 == 1L);
                    }
                },
                new SdrMessageHandler(SDRMessage.VFO_FREQ) {
                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        sendMessageToClient(client, msg, properties.vfo);
                    }

                    @Override
                    protected void onReceiveFromClientImpl(long par1, long par2, Object par3) throws SDRException {
                        // setVFO clamps the value and snaps it to the tuning step before applying
                        // it.
                        setVFO(par1);
                    }
                },
                new SdrMessageHandler(SDRMessage.SAMPLERATE) {

                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        // Uses the live source rate when a chain exists, otherwise the stored
                        // rate, which a load keeps at or above the interim rate.
                        if (src != null)
                            sendMessageToClient(client, msg, src.getSampleRate());
                        else
                            sendMessageToClient(client, msg, properties.info_samplerate);
                    }
                },
                new SdrMessageHandler(SDRMessage.SPECTRUM_DB_SPAN) {

                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        sendMessageToClient(client, msg, properties.min_db, properties.max_db);
                    }
                },
                new SdrMessageHandler(SDRMessage.BASEBAND_LP_WIDTH) {

                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        // Reports the width the filter actually holds when a chain exists,
                        // otherwise the stored width.
                        if (lowpass_baseband != null)
                            sendMessageToClient(client, msg, lowpass_baseband.getFilterWidth());
                        else
                            sendMessageToClient(client, msg, properties.lowpasswidth);
                    }

                    @Override
                    protected void onReceiveFromClientImpl(long par1, long par2, Object par3) throws SDRException {
                        setBasebandLP(par1);
                    }
                },
                new SdrMessageHandler(SDRMessage.VFO_OFFSET) {

                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        // Sends both the current VFO offset and the sideband; this message is only
                        // announced, never accepted from clients.
                        sendMessageToClient(client, msg, vfo_offset, sideband);
                    }
                },
                new SdrMessageHandler(SDRMessage.MODULATION) {

                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        sendMessageToClient(client, msg, properties.m);
                    }

                    @Override
                    protected void onReceiveFromClientImpl(long par1, long par2, Object par3) throws SDRException {
                        // The new mode arrives as the object parameter.
                        setModulation((MODULATION) par3);
                    }
                },
                new SdrMessageHandler(SDRMessage.FFT_SIZE) {

                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        if (baseband_fft != null)
                            sendMessageToClient(client, msg, baseband_fft.getFFTSize());
                        else
                            sendMessageToClient(client, msg, properties.fftsize);
                    }

                    @Override
                    protected void onReceiveFromClientImpl(long par1, long par2, Object par3) throws SDRException {
                        // With a chain, only the filter, the resizer averaging and the stored
                        // value change here; FFT_SIZE broadcasts come from onFFTSizeChanged in
                        // baseband_fft_ready. Without a chain, the stored value is broadcast
                        // directly.
                        if (baseband_fft != null) {
                            FFT_SIZE size = (FFT_SIZE) par3;
                            baseband_fft.setFFTSize(size);
                            fftAutoResizer.setFFTaveraged(baseband_fft.getAvg());
                            properties.fftsize = size;
                        } else {
                            properties.fftsize = (FFT_SIZE) par3;
                            sendMessageToClients(msg, properties.fftsize);
                        }
                    }
                },
                new SdrMessageHandler(SDRMessage.FFT_ENABLED) {

                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        if (baseband_fft != null)
                            sendMessageToClient(client, msg, baseband_fft.getEnabled() ? 1 : 0L);
                        else
                            sendMessageToClient(client, msg, properties.fftenabled);
                    }

                    @Override
                    protected void onReceiveFromClientImpl(long par1, long par2, Object par3) throws SDRException {
                        // Without a chain, only the stored flag changes and is echoed as 1 or 0; a
                        // chain reports its own change through onFFTEnabled.
                        if (baseband_fft != null) {
                            baseband_fft.setEnabled(par1 == 1L);
                            properties.fftenabled = par1 == 1L;
                        } else {
                            properties.fftenabled = par1 == 1L;
                            sendMessageToClients(msg, properties.fftenabled ? 1 : 0L);
                        }
                    }
                },
                new SdrMessageHandler(SDRMessage.FFT_ARRAY_READY) {

                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        // Counts the clients listening for spectra and passes the count to the FFT
                        // filter; the stored count lets fromSource give the next filter the same
                        // number.
                        properties.fftclientscount = getClientsCountForMessage(msg);
                        if (baseband_fft != null)
                            try {
                                baseband_fft.setClientsCount(properties.fftclientscount);
                            } catch (SDRException e) {
                                e.printStackTrace();
                            }
                    }

                    @Override
                    protected void onUnregisterClient(MessageClient<SDRMessage> client) {
                        // Runs when a client leaves, so the count the FFT filter holds stays in
                        // step in both directions.
                        properties.fftclientscount = getClientsCountForMessage(msg);
                        if (baseband_fft != null)
                            try {
                                baseband_fft.setClientsCount(properties.fftclientscount);
                            } catch (SDRException e) {
                                e.printStackTrace();
                            }
                    }
                },
                new SdrMessageHandler(SDRMessage.SQUELCH) {

                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        sendMessageToClient(client, msg, squelch_enabled);
                    }

                    @Override
                    protected void onReceiveFromClientImpl(long par1, long par2, Object par3) throws SDRException {
                        // Squelch on/off is ignored when there is no chain; fromSource applies
                        // the last state to a new chain.
                        if (lowpass_baseband == null)
                            return;
                        squelch_enabled = par1 == 1;
                        lowpass_baseband.setSquelchEnabled(squelch_enabled);
                        // Echoes the raw parameter rather than the stored boolean.
                        sendMessageToClients(msg, par1);
                    }
                },
                new SdrMessageHandler(SDRMessage.SNR_SQUELCH_LEVEL) {

                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        if (lowpass_baseband != null)
                            sendMessageToClient(client, msg, lowpass_baseband.getSquelchLevel(), SQUELCH_LEVEL_FIXED_POINT_DIVIDER);
                        else
                            sendMessageToClient(client, msg, properties.squelch_level, SQUELCH_LEVEL_FIXED_POINT_DIVIDER);
                    }

                    @Override
                    protected void onReceiveFromClientImpl(long par1, long par2, Object par3) throws SDRException {
                        // The filter may adjust the level, so the stored level is read back from
                        // it; without a chain the requested level is kept as given.
                        if (lowpass_baseband != null) {
                            lowpass_baseband.setSquelchLevel((int) par1);
                            properties.squelch_level = lowpass_baseband.getSquelchLevel();
                        } else
                            properties.squelch_level = (int) par1;
                        sendMessageToClients(msg, properties.squelch_level, SQUELCH_LEVEL_FIXED_POINT_DIVIDER);
                    }
                },
                new SdrMessageHandler(SDRMessage.OFFSET) {

                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        sendMessageToClient(client, msg, properties.offset_freq);
                    }

                    @Override
                    protected void onReceiveFromClientImpl(long par1, long par2, Object par3) {
                        // Only the reported central frequency changes; the device is not retuned.
                        // For example, a device at 7099000 with a new offset of 2000 is reported
                        // as 7101000.
                        properties.offset_freq = par1;
                        sendMessageToClients(SDRMessage.OFFSET, properties.offset_freq);
                        sendMessageToClients(SDRMessage.CENTR_FREQ, getCentralFreq());
                    }
                },
                new SdrMessageHandler(SDRMessage.RDS_EVENT) {

                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        // Nothing is sent until the demodulator has reported RDS data at least
                        // once.
                        if (lastRdsData != null)
                            sendMessageToClient(client, msg, 0, lastRdsData);
                    }
                },
                new SdrMessageHandler(SDRMessage.GAIN_PERCENTAGE) {

                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        sendMessageToClient(client, msg, properties.gain, isSupportedTcpCommand(SDRSourceFilter.COMMAND.TCP_ANDROID_GAIN_BY_PERCENTAGE));
                    }

                    @Override
                    protected void onReceiveFromClientImpl(long par1, long par2, Object par3) throws SDRException {
                        // Clamped to 0–100 before storing, so 150 becomes 100 and -5 becomes 0.
                        // The value is queued only when a source exists, and par2 == 1 is passed
                        // on as the command's last flag.
                        properties.gain = par1 < 0 ? 0 : par1 > 100 ? 100 : (int) par1;
                        if (src != null)
                            src.queueCommand(SDRSourceFilter.COMMAND.TCP_ANDROID_GAIN_BY_PERCENTAGE, properties.gain, par2 == 1L);
                        sendMessageToClients(msg, properties.gain, isSupportedTcpCommand(SDRSourceFilter.COMMAND.TCP_ANDROID_GAIN_BY_PERCENTAGE));
                    }
                },
                new SdrMessageHandler(SDRMessage.PPM) {

                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        sendMessageToClient(client, msg, properties.ppm, isSupportedTcpCommand(SDRSourceFilter.COMMAND.TCP_SET_FREQ_CORRECTION));
                    }

                    @Override
                    protected void onReceiveFromClientImpl(long par1, long par2, Object par3) throws SDRException {
                        // Stored even without a source, so fromSource queues it on the next chain.
                        properties.ppm = (int) par1;
                        if (src != null)
                            src.queueCommand(SDRSourceFilter.COMMAND.TCP_SET_FREQ_CORRECTION, properties.ppm, par2 == 1L);
                        sendMessageToClients(msg, properties.ppm, isSupportedTcpCommand(SDRSourceFilter.COMMAND.TCP_SET_FREQ_CORRECTION));
                    }
                },
                new SdrMessageHandler(SDRMessage.GAIN_MANUAL) {

                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        sendMessageToClient(client, msg, properties.gain_manual ? 1 : 0L, isSupportedTcpCommand(SDRSourceFilter.COMMAND.TCP_SET_AGC_MODE));
                    }

                    @Override
                    protected void onReceiveFromClientImpl(long par1, long par2, Object par3) throws SDRException {
                        properties.gain_manual = par1 == 1L;
                        if (src != null)
                            src.queueCommand(SDRSourceFilter.COMMAND.TCP_SET_GAIN_MODE, properties.gain_manual ? 1 : 0L, par2 == 1L);
                        sendMessageToClients(msg, properties.gain_manual ? 1 : 0L, isSupportedTcpCommand(SDRSourceFilter.COMMAND.TCP_SET_AGC_MODE));
                    }
                },
                new SdrMessageHandler(SDRMessage.AUDIO_BOOST) {

                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        sendMessageToClient(client, msg, properties.audio_gain);
                    }

                    @Override
                    protected void onReceiveFromClientImpl(long par1, long par2, Object par3) throws SDRException {
                        // Applied to a live demodulator at once; otherwise fromSource applies it
                        // to the next one.
                        properties.audio_gain = par1;
                        if (demod != null)
                            demod.setAudioBoost(properties.audio_gain);
                        sendMessageToClients(msg, properties.audio_gain);
                    }
                },
                new SdrMessageHandler(SDRMessage.RECORDING_STATE) {

                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        // Without a chain, a single 0 is sent without a recorder id; with a chain,
                        // each recorder's state is sent under its own id.
                        if (audio_recorder == null)
                            sendMessageToClient(client, msg, 0L);
                        else {
                            sendMessageToClient(client, msg, audio_recorder.isRecording() ? 1 : 0L, RECORDER_ID_AUDIO);
                            sendMessageToClient(client, msg, baseband_record.isRecording() ? 1 : 0L, RECORDER_ID_BASEBAND);
                        }
                    }

                    @Override
                    protected void onReceiveFromClientImpl(long par1, long par2, Object par3) throws SDRException {
                        // Recording requests are ignored unless a chain exists and is running.
                        if (audio_recorder == null || baseband_record == null)
                            return;
                        if (!sdr.isRunning())
                            return;
                        if (par1 == 1L) {
                            // Names combine a timestamp with the tuned frequency rounded to whole
                            // kHz. For example, central 100000000 plus VFO 250400 plus 500 gives
                            // 100250900, which divided by 1000 is 100250 kHz. The IQ name uses
                            // only the central frequency. Neither name includes the display
                            // offset.
                            final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", DEFAULT_LOCALE);
                            String base_name = "SDRTouch_" + format.format(new Date()) + "_";
                            // A recorder id other than the two constants does nothing.
                            switch ((int) par2) {
                                case RECORDER_ID_AUDIO:
                                    audio_recorder.startRecording(base_name +
                                            (properties.vfo + properties.centr_freq + 500) / 1000 + "kHz");
                                    sendMessageToClients(msg, audio_recorder.isRecording() ? 1 : 0L, RECORDER_ID_AUDIO);
                                    break;
                                case RECORDER_ID_BASEBAND:
                                    baseband_record.startRecording(base_name +
                                            (properties.centr_freq + 500) / 1000 + "kHz_IQ");
                                    sendMessageToClients(msg, baseband_record.isRecording() ? 1L : 0L, RECORDER_ID_BASEBAND);
                                    break;
                            }
                        } else {
                            switch ((int) par2) {
                                case RECORDER_ID_AUDIO:
                                    audio_recorder.stopRecording();
                                    sendMessageToClients(msg, audio_recorder.isRecording() ? 1 : 0L, RECORDER_ID_AUDIO);
                                    break;
                                case RECORDER_ID_BASEBAND:
                                    baseband_record.stopRecording();
                                    sendMessageToClients(msg, baseband_record.isRecording() ? 1L : 0L, RECORDER_ID_BASEBAND);
                                    break;
                            }
                        }
                    }
                },
                new SdrMessageHandler(SDRMessage.DIRECT_SAMPLING) {

                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        sendMessageToClient(client, msg, properties.direct_sampling_mode, isSupportedTcpCommand(SDRSourceFilter.COMMAND.TCP_SET_DIRECT_SAMPLING));
                    }

                    @Override
                    protected void onReceiveFromClientImpl(long par1, long par2, Object par3) throws SDRException {
                        // Unlike the other device settings, direct sampling is always queued with
                        // the last flag set to true, ignoring par2.
                        properties.direct_sampling_mode = (int) par1;
                        if (src != null)
                            src.queueCommand(SDRSourceFilter.COMMAND.TCP_SET_DIRECT_SAMPLING, properties.direct_sampling_mode, true);
                        sendMessageToClients(msg, par1, isSupportedTcpCommand(SDRSourceFilter.COMMAND.TCP_SET_DIRECT_SAMPLING));
                    }
                },
                new SdrMessageHandler(SDRMessage.PRO_VERSION) {

                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        // Reports the runner's flag as 1 or 0; after a change, the value broadcast
                        // is read back from the runner rather than taken from the request.
                        sendMessageToClient(client, msg, sdr.getProVersion() ? 1 : 0L);
                    }

                    @Override
                    protected void onReceiveFromClientImpl(long par1, long par2, Object par3) {
                        sdr.proVersionSet(par1 == 1);
                        sendMessageToClients(msg, sdr.getProVersion() ? 1L : 0L);
                    }
                },
                new SdrMessageHandler(SDRMessage.TUNING_STEP) {

                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        sendMessageToClient(client, msg, properties.tuning_step);
                    }

                    @Override
                    protected void onReceiveFromClientImpl(long par1, long par2, Object par3) {
                        // Only stored and echoed; the new step takes effect the next time
                        // setCentral or setVFO runs.
                        properties.tuning_step = par1;
                        sendMessageToClients(msg, properties.tuning_step);
                    }
                },
                new SdrMessageHandler(SDRMessage.RDS_CONSTELLATION_FPS) {

                    @Override
                    protected void onReceiveFromClientImpl(long par1, long par2, Object par3) throws SDRException {
                        // The rate is kept too; fromSource applies it to the next demodulator.
                        if (demod != null)
                            demod.setRdsConstellationFps((int) par1);
                        // Stored even when a demodulator exists, so the next chain gets the same
                        // rate.
                        rdsConstFps = (int) par1;
                    }
                },
                new SdrMessageHandler(SDRMessage.PRESET) {

                    @Override
                    protected void onReceiveFromClientImpl(long par1, long par2, Object par3) throws SDRException {
                        // The preset arrives as the object parameter; setPreset may throw a
                        // warning, which reaches clients as an EXCEPTION message.
                        setPreset((SDRRadioPreset) par3);
                    }
                },
                new SdrMessageHandler(SDRMessage.EXCEPTION) {

                    @Override
                    protected void onReceiveFromClientImpl(long par1, long par2, Object par3) {
                        // An exception posted by one client is rebroadcast to every client.
                        sendMessageToClients(SDRMessage.EXCEPTION, par3);
                    }
                },
                new SdrMessageHandler(SDRMessage.ON_SAVE_OR_LOAD) {
                    @Override
                    protected void onReceiveFromClientImpl(long par1, long par2, Object par3) throws SDRException {
                        if (par3 instanceof ObjectInputStream) {
                            // The stream given is closed on every way out, a refusal and a failed
                            // read included.
                            try (ObjectInputStream is = (ObjectInputStream) par3) {
                                // Loading is refused while the chain runs; the stream is still
                                // closed by the try-with-resources.
                                if (sdr.isRunning())
                                    return;
                                Object rv = is.readObject();
                                if (!(rv instanceof SDRStorage))
                                    throw new Exception("Internal bug: The object that was sent to loading from is not compatible!");
                                // The whole settings object is replaced, and the stored mode is
                                // then reapplied, which also rebroadcasts the mode and width.
                                properties = (SDRStorage) rv;
                                setModulation(properties.m);
                                // A stored audio gain under 5 becomes 100; for example, a stored 0
                                // becomes 100.
                                if (properties.audio_gain < 5)
                                    properties.audio_gain = 100;
                                // Keeps the stored rate usable for setVFO's clamp before any
                                // source exists.
                                if (properties.info_samplerate < INTERIM_SAMPLE_RATE)
                                    properties.info_samplerate = DEFAULT_DUMMY_SAMPLERATE;
                                if (demod != null)
                                    demod.setAudioBoost(properties.audio_gain);
                                reRegisterClients();
                                // Errors are only printed and never reach clients.
                            }catch (Throwable e){
                                e.printStackTrace();
                            }
                        } else if (par3 instanceof ObjectOutputStream) {
                            // Writes the current settings object; the stream is closed afterwards,
                            // and a failure is only printed.
                            try (ObjectOutputStream os = (ObjectOutputStream) par3) {
                                os.writeObject(properties);
                            }catch (Throwable e){
                                e.printStackTrace();
                            }
                        } else
                            throw new SDRException("Internal bug: ON_SAVE_OR_LOAD did not receive an ObjectInputStream or ObjectOutputStream!");
                    }
                },
                new SdrMessageHandler(SDRMessage.RSP_ANTENNA) {
                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        sendMessageToClient(client, msg, properties.RSP_ANTENNA, isSupportedTcpCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_ANTENNA));
                    }

                    @Override
                    protected void onReceiveFromClientImpl(long par1, long par2, Object par3) throws SDRException {
                        // Stored even without a source; fromSource re-queues it on the next chain
                        // unless the value is -1. The same pattern holds for the other RSP
                        // settings below.
                        properties.RSP_ANTENNA = (int) par1;
                        if (src != null)
                            src.queueCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_ANTENNA, properties.RSP_ANTENNA, par2 == 1L);
                        sendMessageToClients(msg, properties.RSP_ANTENNA, isSupportedTcpCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_ANTENNA));
                    }
                },
                new SdrMessageHandler(SDRMessage.RSP_LNASTATE) {
                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        sendMessageToClient(client, msg, properties.RSP_LNASTATE, isSupportedTcpCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_LNASTATE));
                    }

                    @Override
                    protected void onReceiveFromClientImpl(long par1, long par2, Object par3) throws SDRException {
                        properties.RSP_LNASTATE = (int) par1;
                        if (src != null)
                            src.queueCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_LNASTATE, properties.RSP_LNASTATE, par2 == 1L);
                        sendMessageToClients(msg, properties.RSP_LNASTATE, isSupportedTcpCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_LNASTATE));
                    }
                },
                new SdrMessageHandler(SDRMessage.RSP_IF_GAIN_R) {
                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        sendMessageToClient(client, msg, properties.RSP_IF_GAIN_R, isSupportedTcpCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_IF_GAIN_R));
                    }

                    @Override
                    protected void onReceiveFromClientImpl(long par1, long par2, Object par3) throws SDRException {
                        properties.RSP_IF_GAIN_R = (int) par1;
                        if (src != null)
                            src.queueCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_IF_GAIN_R, properties.RSP_IF_GAIN_R, par2 == 1L);
                        sendMessageToClients(msg, properties.RSP_IF_GAIN_R, isSupportedTcpCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_IF_GAIN_R));
                    }
                },
                new SdrMessageHandler(SDRMessage.RSP_AGC_SETPOINT) {
                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        sendMessageToClient(client, msg, properties.RSP_AGC_SETPOINT, isSupportedTcpCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_AGC_SETPOINT));
                    }

                    @Override
                    protected void onReceiveFromClientImpl(long par1, long par2, Object par3) throws SDRException {
                        properties.RSP_AGC_SETPOINT = (int) par1;
                        if (src != null)
                            src.queueCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_AGC_SETPOINT, properties.RSP_AGC_SETPOINT, par2 == 1L);
                        sendMessageToClients(msg, properties.RSP_AGC_SETPOINT, isSupportedTcpCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_AGC_SETPOINT));
                    }
                },
                new SdrMessageHandler(SDRMessage.RSP_NOTCH) {
                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        sendMessageToClient(client, msg, properties.RSP_NOTCH, isSupportedTcpCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_NOTCH));
                    }

                    @Override
                    protected void onReceiveFromClientImpl(long par1, long par2, Object par3) throws SDRException {
                        properties.RSP_NOTCH = (int) par1;
                        if (src != null)
                            src.queueCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_NOTCH, properties.RSP_NOTCH, par2 == 1L);
                        sendMessageToClients(msg, properties.RSP_NOTCH, isSupportedTcpCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_NOTCH));
                    }
                },
                new SdrMessageHandler(SDRMessage.RSP_BIAST) {
                    @Override
                    protected void onNewClientRegistered(MessageClient<SDRMessage> client) {
                        sendMessageToClient(client, msg, properties.RSP_BIAST, isSupportedTcpCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_BIAST));
                    }

                    @Override
                    protected void onReceiveFromClientImpl(long par1, long par2, Object par3) throws SDRException {
                        properties.RSP_BIAST = (int) par1;
                        if (src != null)
                            src.queueCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_BIAST, properties.RSP_BIAST, par2 == 1L);
                        sendMessageToClients(msg, properties.RSP_BIAST, isSupportedTcpCommand(SDRSourceFilter.COMMAND.RSP_TCP_COMMAND_SET_BIAST));
                    }
                }
        );
    }

    /**
     * Called by fromSource twice, once at the source rate for the IQ recorder and once at the
     * audio rate for the audio recorder.
     */
    protected abstract SDRFilter_Wavrecorder createAudioRecorder(String id, long samp_rate) throws SDRException;
    /**
     * Called once per chain by fromSource; the returned filter takes the output of the audio
     * lowpass.
     */
    protected abstract SDRFilter createAudioSink(String id) throws SDRException;

    /**
     * Rejects a preset whose device frequency (central minus offset) the source would round to
     * something else. Otherwise it applies the offset, forces the central frequency, then sets the
     * mode (which sets the offset and width cap), the VFO, and finally the preset's width.
     */
    private void setPreset(SDRRadioPreset preset) throws SDRException {
        // With no source running, no check is made and the preset is only stored.
        if (src != null && src.getSupportedFequency(preset.central - preset.offset) != preset.central - preset.offset)
            throw new SDRExceptionWarning(DefaultTranslator.get(21));
        properties.offset_freq = preset.offset;
        sendMessageToClients(SDRMessage.OFFSET, properties.offset_freq);
        setCentral(preset.central - preset.offset, true);
        setModulation(preset.mod);
        setVFO(preset.vfo);
        setBasebandLP(preset.lp_width);
    }

    /**
     * Does nothing while a file source holds the tuning lock, and negative frequencies become 0.
     * With a source, the frequency is rounded to one the source supports and queued, and the
     * stored value follows; without a source, the value is only stored.
     */
    private void setCentral(long cen, boolean force) throws SDRException {
        if (centr_freq_set_forbidden)
            return;
        if (cen < 0)
            cen = 0;
        if (src == null)
            properties.centr_freq = cen;
        else {
            long supported = src.getSupportedFequency(cen);
            src.queueCommand(SDRSourceFilter.COMMAND.TCP_SET_FREQ, supported, force);
            // The demodulator's PLL is reset because the signal under it has moved.
            if (demod != null)
                demod.pllReset();
            properties.centr_freq = supported;
        }
        sendMessageToClients(SDRMessage.CENTR_FREQ, getCentralFreq());
        // The VFO grid is set in absolute frequency, so a new center can leave the VFO off-grid;
        // for example, with a step of 5000, moving the center by 1200 makes setVFO snap the VFO
        // again.
        if (properties.tuning_step > 1)
            setVFO(properties.vfo);
    }

    /**
     * Displayed frequency equals the device frequency, rounded by the source when one exists, plus
     * the user offset.
     */
    private long getCentralFreq() {
        return (src != null ? src.getSupportedFequency(properties.centr_freq) : properties.centr_freq) + properties.offset_freq;
    }

    /**
     * Clamps the VFO to half the sample rate each way, then, when a tuning step is set, rounds the
     * absolute frequency to the nearest step. The downconverter gets the VFO minus vfo_offset, and
     * the stored VFO is read back from it plus the offset, so it matches what is really tuned.
     */
    private void setVFO(long vfo) throws SDRException {
        // Uses the stored sample rate when no source exists.
        long samplerateH = ((src != null ? src.getSampleRate() : properties.info_samplerate) >> 1);
        if (vfo < -samplerateH)
            vfo = -samplerateH;
        else if (vfo > samplerateH)
            vfo = samplerateH;
        // For example, with a step of 5000, a center of 100000000 and a VFO of 12600: 100012600
        // plus 2500 is 100015100, which truncates to 100015000, leaving a VFO of 15000.
        if (properties.tuning_step > 1) {
            long current_center = getCentralFreq();
            vfo += current_center;
            vfo += properties.tuning_step >> 1;
            vfo = vfo / properties.tuning_step * properties.tuning_step;
            vfo -= current_center;
        }
        if (downc_baseband != null) {
            downc_baseband.setFrequency(vfo - vfo_offset);
            // The downconverter may not hold exactly the requested frequency, so the stored value
            // comes from what it reports.
            properties.vfo = downc_baseband.getFrequency() + vfo_offset;
        } else
            properties.vfo = vfo;
        sendMessageToClients(SDRMessage.VFO_FREQ, properties.vfo);
        if (demod != null)
            demod.pllReset();
    }

    /**
     * Stores the mode, hands it to a live demodulator and broadcasts it. It then reapplies the
     * stored width, because both the width cap and the VFO offset depend on the mode.
     */
    private void setModulation(MODULATION newdem) throws SDRException {
        if (demod != null)
            properties.m = newdem;
        if (demod != null)
            demod.setDemodulation(newdem);
        properties.m = newdem;
        sendMessageToClients(SDRMessage.MODULATION, newdem);
        setBasebandLP(properties.lowpasswidth);
        if (demod != null)
            demod.pllReset();
    }

    /**
     * Sets both lowpass filters to FIR when present, then reapplies the stored width so the new
     * filter type gets it.
     */
    private void setHighQuality() throws SDRException {
        if (lowpass_audio != null)
            lowpass_audio.setType(SDRFilter_lowpass.TYPE.FIR);
        if (lowpass_baseband != null)
            lowpass_baseband.setType(SDRFilter_lowpass.TYPE.FIR);
        setBasebandLP(properties.lowpasswidth);
    }

    /**
     * Re-running setVFO with the stored VFO moves the downconverter by the new offset while the
     * client-facing VFO stays the same.
     */
    private void setVFOoffset(long offset, long side) throws SDRException {
        vfo_offset = offset;
        sideband = side;
        setVFO(properties.vfo);
        sendMessageToClients(SDRMessage.VFO_OFFSET, vfo_offset, sideband);
    }

    /**
     * Raises widths below 2000 to 2000 and caps them per mode, sets the mode's VFO offset, and
     * derives the audio width. Both the baseband lowpass and the demodulator get the capped width
     * only when both exist; otherwise the width is only stored and broadcast.
     */
    private void setBasebandLP(long lp) throws SDRException {
        if(lp < 2000)
            lp = 2000;
        switch (properties.m) {
            case FM:
                // For example, FM at 200000 is capped to 120000, and its audio width of 84000 is
                // capped to 14000.
                setVFOoffset(0, 0);
                if(lp > 120000)
                    lp = 120000;
                break;
            case LSB:
                // LSB gets an offset of +600 with sideband 1, and USB gets -600 with sideband -1;
                // the other modes get no offset.
                setVFOoffset(DEFAULT_SSB_OFFSET, 1);
                if(lp > 30000)
                    lp = 30000;
                break;
            case USB:
                setVFOoffset(-DEFAULT_SSB_OFFSET, -1);
                if(lp > 30000)
                    lp = 30000;
                break;
            case CW:
                setVFOoffset(0, 0);
                if(lp > 30000)
                    lp = 30000;
                break;
            case AM:
                setVFOoffset(0, 0);
                if(lp > 70000)
                    lp = 70000;
                break;
            case NFM:
                setVFOoffset(0, 0);
                if (lp > 70000)
                    lp = 70000;
                break;
        }
        if (lowpass_audio != null) {
            // audio lowpass follows the baseband width at 70%, kept within [MIN_AUDIO_LP, MAX_AUDIO_LP]
            long audio_lp = (long) (lp * 0.7F);
            // Values between the bounds are always applied, while clamped values are set only when
            // the filter does not already hold that bound. For example, NFM at 12500 gives 8750,
            // and a 2000 minimum gives 1400.
            if (audio_lp < MIN_AUDIO_LP) {
                if (lowpass_audio.getFilterWidth() != MIN_AUDIO_LP)
                    lowpass_audio.setFilterWidth(MIN_AUDIO_LP);
            } else if (audio_lp < MAX_AUDIO_LP)
                lowpass_audio.setFilterWidth(audio_lp);
            else if (lowpass_audio.getFilterWidth() != MAX_AUDIO_LP)
                lowpass_audio.setFilterWidth(MAX_AUDIO_LP);
        }
        // The broadcast width is read back from the filter, while the stored width is the capped
        // request.
        if (lowpass_baseband != null && demod != null) {
            lowpass_baseband.setFilterWidth(lp);
            demod.setFilterSize(lp);
            sendMessageToClients(SDRMessage.BASEBAND_LP_WIDTH, lowpass_baseband.getFilterWidth());
            properties.lowpasswidth = lp;
            demod.pllReset();
        } else {
            properties.lowpasswidth = lp;
            sendMessageToClients(SDRMessage.BASEBAND_LP_WIDTH, properties.lowpasswidth);
        }
    }

    /**
     * Without a source, support is judged from the default command list, so clients can show
     * device controls before connecting.
     */
    private Boolean isSupportedTcpCommand(SDRSourceFilter.COMMAND cmd) {
        return src == null ? SDRSourceFilter.COMMAND.DEFAULT_RTL_TCP_COMMANDS.contains(cmd) : src.isSupported(cmd);
    }

    /**
     * 10 at rates up to 256000, otherwise 5; for example, 1024000 gives 5.
     */
    private static int getWorkpoolSizeForSamplingRate(long samp) {
        return samp <= 256000 ? 10 : 5;
    }

    /**
     * Forwards a recorder's start, stop and progress events to clients under the recorder id it
     * was built with.
     */
    private final class RecorderCallback implements SDRFilter_Wavrecorder.WavRecorderCallback {
        private final int id;

        RecorderCallback(int id) {
            this.id = id;
        }

        @Override
        public void onStarted(String fn) {
            sendMessageToClients(SDRMessage.RECORDING_STATE, 1L, id, fn);
        }

        @Override
        public void onStopped(String fn) {
            // A stop produces both a state change to 0 and a separate RECORDING_STOPPED message
            // carrying the file name.
            sendMessageToClients(SDRMessage.RECORDING_STATE, 0L, id, fn);
            sendMessageToClients(SDRMessage.RECORDING_STOPPED, id, fn);
        }

        @Override
        public void onSecondsElapsed(String fn, long seconds, long totalBytes) {
            // The byte count is boxed so it travels as the object parameter.
            sendMessageToClients(SDRMessage.RECORDING_TIME, seconds, id, Long.valueOf(totalBytes));
        }
    }

    /**
     * Wraps every client command so an SDRException reaches all clients as an EXCEPTION message
     * instead of propagating. Other exceptions are not caught here.
     */
    private class SdrMessageHandler extends MessageHandler<SDRMessage> {
        SdrMessageHandler(SDRMessage type) {
            super(type);
        }

        @Override
        protected final void onReceiveFromClient(long par1, long par2, Object par3) {
            try {
                onReceiveFromClientImpl(par1, par2, par3);
            } catch (SDRException e) {
                sendMessageToClients(SDRMessage.EXCEPTION, e);
            }
        }

        protected void onReceiveFromClientImpl(long par1, long par2, Object par3) throws SDRException {
            // The default for handlers that only announce values; since IllegalArgumentException
            // is unchecked, it passes through the SDRException catch above.
            throw new IllegalArgumentException("SDR Radio did not expect to receive " + msg);
        }

    }
}
