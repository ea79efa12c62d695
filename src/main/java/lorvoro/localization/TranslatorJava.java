/*
 * Translates ids into their MagicString constant names, using reflection to build the id-to-name
 * table once at class load. A duplicate id or a gap in the numbering fails class initialization.
 */
package lorvoro.localization;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class TranslatorJava implements Translator {

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<Integer, String> names;

    static {
        names = new HashMap<Integer, String>();
        int highestId = 0;
        int count = 0;

        Field[] fields = MagicString.class.getDeclaredFields();
        for (Field field : fields) {
            if (Modifier.isStatic(field.getModifiers())) {
                try {
                    int id = field.getInt(null);
                    String name = field.getName();
                    // put returns the earlier name when the id is already taken, which is reported
                    // as a duplicate.
                    if (names.put(field.getInt(field), field.getName()) == null) {
                        count++;
                        if (id > highestId) highestId = id;
                    } else {
                        throw new Exception("There is a duplicate field " + name + " with id " + id);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // With unique ids starting at 1, the largest id can equal the count only if no number is
        // skipped.
        if (highestId != count) {
            throw new RuntimeException("There is a missing translation id!");
        }
    }

    public String get(int id, Object... other) {
        // The constant name is used as the format string; a name has no placeholders, so the
        // arguments do not appear in the result.
        return String.format(names.get(id), other);
    }

}
