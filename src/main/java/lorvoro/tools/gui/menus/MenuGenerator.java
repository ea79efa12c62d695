/*
 * Base for menus that build a fresh DialogFragment on every show and remember the displayer, so
 * nested menus can reuse it.
 */
package lorvoro.tools.gui.menus;

import androidx.fragment.app.DialogFragment;

public abstract class MenuGenerator {
    protected DialogFragmentDisplayer displayer;

    public abstract DialogFragment build();

    public void show(DialogFragmentDisplayer displayer) {
        if (displayer == null) {
            throw new NullPointerException("Expected DialogFragmentDisplayer but got null!");
        }
        this.displayer = displayer;
        displayer.dialog_showOneOnlyCustom(build());
    }
}
