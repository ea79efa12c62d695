/*
 * Callback fired with the enum constant picked from a menu.
 */
package lorvoro.tools.gui.menus;

public interface EnumAction<T extends Enum<T>> {
    void onValueSelected(T enumVal);
}
