/*
 * Declares the app-links FileSyncer, built daily from a raw resource and a remote URL.
 */
package lorvoro.tools;

import lorvoro.androsdr2.R;

public class SharedConstants {
    public static final FileSyncer APP_LINKS = FileSyncer.daily("APP_LINKS", R.raw.links, "https://links.example/links.json");
}
