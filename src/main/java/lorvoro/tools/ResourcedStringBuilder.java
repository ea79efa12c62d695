/*
 * Creates ResourcedString objects and keeps every one in a static list so reload can re-resolve
 * them all against new Resources.
 */
package lorvoro.tools;

import android.content.res.Resources;

import java.util.LinkedList;
import java.util.List;

public class ResourcedStringBuilder {

    private static final List<ResourcedString> values = new LinkedList<ResourcedString>();

    /**
     * Must be set by reload before the first buildFor, because resolve calls getString on it.
     */
    private static Resources resources;

    public static final ResourcedString buildFor(int resourceId) {
        return buildFor(null, resourceId, null);
    }

    public static final ResourcedString buildFor(String prefix, int resourceId) {
        return buildFor(prefix, resourceId, null);
    }

    public static final ResourcedString buildFor(int resourceId, String postfix) {
        return buildFor(null, resourceId, postfix);
    }

    public static final ResourcedString buildFor(String prefix, int resourceId, String postfix) {
        // Building and reloading share the lock on values, so a string built during a reload is
        // resolved with whichever Resources end up in effect.
        synchronized (values) {
            ResourcedString r = new ResourcedString(prefix, resourceId, postfix);
            r.resolve(resources);
            values.add(r);
            return r;
        }
    }

    public static final void reload(Resources resources) {
        synchronized (values) {
            ResourcedStringBuilder.resources = resources;
            for (ResourcedString s : values)
                s.resolve(resources);
        }
    }
}
