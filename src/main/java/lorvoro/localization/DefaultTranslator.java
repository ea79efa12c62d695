/*
 * Holds one process-wide Translator; get throws NullPointerException until setDefaultTranslator is
 * called.
 */
package lorvoro.localization;

public class DefaultTranslator {
    private static Translator DEFAULT;

    final public static void setDefaultTranslator(Translator t) {
        DEFAULT = t;
    }

    final public static String get(int id) {
        return DEFAULT.get(id);
    }

    final public static String get(int id, Object... other) {
        return DEFAULT.get(id, other);
    }

}
