/*
 * Holds a fixed-width RDS text as a char array of spaces that addChar fills position by position
 * and createString copies out.
 */
package lorvoro.sdr.javasdr.rds;

import java.util.Arrays;

class BasicText extends RDSTextBuilder {
    private final char[] actual;

    public BasicText(int num_chars) {
        actual = new char[num_chars];
        Arrays.fill(actual, ' ');
    }

    @Override
    public boolean addChar(char ch, int pos) {
        boolean ret = false;

        // Returns true only when a renderable character changes the slot; a pos outside the array
        // throws.
        if (!isCharNotRenderable(ch) && actual[pos] != ch) {
            actual[pos] = ch;
            ret = true;
        }

        return ret;
    }

    @Override
    public String createString() {
        return String.copyValueOf(actual);
    }

    @Override
    public boolean clean() {
        // Reports whether anything was cleared, so an already blank text returns false.
        boolean isActualEmpty = true;
        for (int i = 0; i < actual.length; i++) {
            if (actual[i] != ' ') {
                isActualEmpty = false;
                actual[i] = ' ';
            }
        }
        return !isActualEmpty;
    }
}
