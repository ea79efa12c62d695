/*
 * Abstract base for text built one char at a time at fixed positions; subclasses such as
 * CorrectableText store the chars, build the string and track whether it is complete.
 */
package lorvoro.sdr.javasdr.rds;

public abstract class RDSTextBuilder {
    protected static final char CHAR_LS2_FILLER = 0xe6;
    protected static final char CHAR_LS2 = 0xb1;
    protected static final char CHAR_SI = 0xf0;
    protected static final char CHAR_SO = 0xe0;
    protected static final char CHAR_DEL = 0x7f;
    public abstract boolean addChar(char c, int index);

    public abstract boolean clean();

    public abstract String createString();

    public abstract boolean isPartial();

    /* control characters and DEL are not rendered */
    protected static final boolean isCharNotRenderable(final char c) {
        // Space (0x20) is the first char accepted here; every code below it is rejected.
        if (c < 0x20) {
            return true;
        }
        if (c == CHAR_DEL) {
            return true;
        }
        return false;
    }
}
