package lorvoro.sdr.javasdr.rds;

import java.util.Arrays;

/**
 * Picks each position's char by majority vote over the last numb_letters_to_average receptions, so
 * a single corrupt reception does not show.
 */
public class CorrectableText extends RDSTextBuilder {
	final private int num_chars; /* number of chars kept */
	final private int numb_letters_to_average; /* number of iterations to average over */
	private int numb_valid_chars = 0; /* number of positions that have received a char */
	final private char[][] letters; /* we keep numb_letters_to_average for each char as text is sent cyclic */
	final private int[] indices; /* index of next letter to replace */
	final private char[] actual; /* currently selected char for each position */

	public CorrectableText(final int num_chars, final int numb_letters_to_average) {
		this.num_chars = num_chars;
		this.numb_letters_to_average = numb_letters_to_average;

		letters = new char[num_chars][];
		indices = new int[num_chars];
		actual = new char[num_chars];
		Arrays.fill(actual, ' '); /* we replace unreceived letters with ' ' */

		for (int i = 0; i < num_chars; ++i) {
			letters[i] = new char[numb_letters_to_average];
			Arrays.fill(letters[i], (char) 0); /* init with zero as this is not a renderable char */
		}
	}

	public CorrectableText(final int numChars) {
		this(numChars, 3);
	}

	/**
	 * index must lie in 0..num_chars-1. Returns true only when the shown char at index changes;
	 * rejected chars change nothing.
	 */
	@Override
	public boolean addChar(final char c, final int index) {
		if (isCharNotRenderable(c)) {
			return false;
		}
		final char[] letter = letters[index];
		if (letter[0] == (char) 0) {
			numb_valid_chars++; /* the position's first char */
		}
		// Ring buffer: the slot pointer wraps to 0 after the last slot.
		letter[indices[index]++] = c;
		if (indices[index] == numb_letters_to_average) {
			indices[index] = 0;
		}
		/* count hits */
		int max_hits = -1;
		char char_selected_now = ' ';
		// Each slot counts matches in higher slots only, and ties keep the highest slot. With 3
		// slots {A,B,A}, slot 0 scores 1 and A wins; {A,B,C} picks C.
		for (int i = numb_letters_to_average - 1; i >= 0; --i) { /* latest entry will win */
			if (letter[i] == (char) 0) {
				continue; /* skip invalids chars */
			}
			int hits = 0;
			for (int j = i + 1; j < numb_letters_to_average; ++j) {
				if (letter[i] == letter[j]) {
					++hits;
				}
			}
			if (hits > max_hits) {
				max_hits = hits;
				char_selected_now = letter[i];
			}
		}
		if (char_selected_now == actual[index]) {
			return false;
		}
		actual[index] = char_selected_now;
		return true;
	}

	@Override
	public String createString() {
		return String.copyValueOf(actual);
	}

	/**
	 * Returns true if any shown char was not a space before clearing.
	 */
	@Override
	public boolean clean() {
		boolean init = true;
		for (int i = 0; i < letters.length; ++i) {
			if (actual[i] != ' ') {
				actual[i] = ' ';
				init = false;
			}
		}
		Arrays.fill(indices, 0);
		for (int i = 0; i < letters.length; ++i) {
			Arrays.fill(letters[i], (char) 0);
		}
		numb_valid_chars = 0;
		return !init;
	}

	@Override
	public boolean isPartial() {
		return numb_valid_chars != num_chars;
	}

}
