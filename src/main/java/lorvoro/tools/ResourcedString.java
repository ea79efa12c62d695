/*
 * Holds a string resource id with optional fixed text on either side; text stays null until
 * resolve joins them, e.g. prefix "A: " with resource "x" gives "A: x".
 */
package lorvoro.tools;

import android.content.res.Resources;

public class ResourcedString {
    private final int id;
    private final String prefix;
    private final String postfix;
    private String text;

    ResourcedString(String prefix, int id, String postfix) {
        this.id = id;
        this.prefix = prefix;
        this.postfix = postfix;
    }

    public String getText() {
        return text;
    }

    public String getText(Object...args) {
        // The whole resolved text, prefix and postfix included, is the format string.
        return String.format(text, args);
    }

    public void resolve(Resources resources) {
        String resolved = resources.getString(id);
        if (prefix!=null && postfix!=null) this.text = prefix + resolved + postfix;
        else if (prefix!=null) this.text = prefix + resolved;
        else if (postfix!=null) this.text = resolved + postfix;
        else this.text = resolved;
    }

    @Override
    public String toString() {
        return text;
    }
}
