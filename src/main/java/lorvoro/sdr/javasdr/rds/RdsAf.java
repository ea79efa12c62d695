/*
 * Keeps a map of Transmitter entries keyed by frequency, each holding an ordered list of Frequency
 * values tagged with a TYPE. buildTransmitterAtFrequency returns the entry stored under a key or
 * creates and stores a new one, so repeated calls with one key share a single Transmitter.
 * compareTo tells whether an array differs from a Transmitter's list, clearAndSetTo replaces that
 * list, and clear empties every list before emptying the map.
 */
package lorvoro.sdr.javasdr.rds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RdsAf {
	public static final Integer RDS_AF_ROOT_TRANSMITTER = 0;
	private final Map<Integer, Transmitter> transmitters = new HashMap<Integer, Transmitter>();

	/**
	 * @return the transmitters
	 */
	public final Collection<Transmitter> getTransmitters() {
		// This is the map's live values view, so clearing it changes the map, and its order
		// follows the HashMap rather than insertion.
		return transmitters.values();
	}

	public final Transmitter buildTransmitterAtFrequency(Integer transmitterAfFreqHz) {
		Transmitter transmitter = transmitters.get(transmitterAfFreqHz);
		if (null == transmitter) {
			transmitter = new Transmitter(transmitterAfFreqHz);
			transmitters.put(transmitter.getFreqHz(), transmitter);
		}
		return transmitter;
	}

	public final void clear() {
		final Collection<Transmitter> transmitters = getTransmitters();
		for (Transmitter transmitter : transmitters) {
			transmitter.clear();
		}
		// The view is backed by the field map, so clearing it removes every entry after the lists
		// above were emptied.
		transmitters.clear();
	}

	public static final class Frequency {
		private final TYPE type;
		private final int freqHz;

		public Frequency(TYPE type, int freqHz) {
			this.type = type;
			this.freqHz = freqHz;
		}

		/**
		 * @return the type
		 */
		public TYPE getType() {
			return type;
		}

		/**
		 * @return the freq
		 */
		public int getFreqHz() {
			return freqHz;
		}

		public enum TYPE {FM, REGIONAL_VARIANT_FM, LF, MF}
	}

	public static final class Transmitter {
		private final List<Frequency> frequencies;
		private final int freqHz;

		public Transmitter(int freqHz) {
			frequencies = new ArrayList<Frequency>(25);
			this.freqHz = freqHz;
		}

		public final int getFreqHz() {
			return freqHz;
		}

		/**
		 * @return the frequencies
		 */
		public final List<Frequency> getFrequencies() {
			return frequencies;
		}

		public final void clear() {
			frequencies.clear();
		}

		public final void clearAndSetTo(int[] frequencies, Frequency.TYPE[] types, int numberOfFrequencies) {
			clear();
			// Reads both arrays in step for the first numberOfFrequencies slots; a count of 0
			// leaves the list empty.
			for (int i = 0; i < numberOfFrequencies; i++) {
				this.frequencies.add(new Frequency(types[i], frequencies[i]));
			}
		}

		public boolean compareTo(int[] frequencies, int pointer) {
			// Types are ignored: stored 87600, 98100 checked against {87600, 98100, 0} gives true
			// for pointer 2 and false for pointer 3.
			if (pointer != this.frequencies.size()) {
				return false;
			}
			for (int i = 0; i < pointer; i++) {
				if (frequencies[i] != this.frequencies.get(i).getFreqHz()) {
					return false;
				}
			}
			return true;
		}


	}
}
