/*
 * Maps a MagicString id and format arguments to display text.
 */
package lorvoro.localization;

public interface Translator {
	public String get(int id, Object... other);
}
