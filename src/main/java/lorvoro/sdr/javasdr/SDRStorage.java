/*
 * Serializable holder of the radio's default settings, with package-private fields that are read
 * and set directly; the fixed serialVersionUID lets saved instances load again while the fields
 * stay compatible.
 */
package lorvoro.sdr.javasdr;

import java.io.Serializable;

/**
 * The radio's settings that SDRRadio keeps across stops and saves through ON_SAVE_OR_LOAD.
 */
class SDRStorage implements Serializable {
	private static final long serialVersionUID = 1L;

	SDRRadio.MODULATION m = SDRRadio.MODULATION.FM;
	SDRRadio.FFT_SIZE fftsize = SDRRadio.FFT_SIZE.FFT_2048;
	boolean fftenabled = true;
	int fftclientscount = 0;
	int max_db = 0;
	int min_db = 0;
	long centr_freq = 100000000;
	long offset_freq = 0;
	long vfo = 0;
	long lowpasswidth = 100000;
	long info_samplerate = 1024000;
	long tuning_step = 1;
	/**
	 * Stored scaled by SQUELCH_LEVEL_FIXED_POINT_DIVIDER, so this default is -20 in whole units.
	 */
	int squelch_level = -20 * SDRRadio.SQUELCH_LEVEL_FIXED_POINT_DIVIDER;
	long audio_gain = 100;
	int gain = 50;
	boolean gain_manual = false;
	int ppm = 0;
	int direct_sampling_mode = 0;
	int RSP_ANTENNA = -1;
	int RSP_LNASTATE = -1;
	int RSP_IF_GAIN_R = -1;
	int RSP_AGC_SETPOINT = -1;
	int RSP_NOTCH = -1;
	int RSP_BIAST = -1;
}
