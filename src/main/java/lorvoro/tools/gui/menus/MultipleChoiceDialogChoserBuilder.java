/*
 * Builds a single-choice list dialog from labels added in order, and runs the chosen item's
 * Runnable or opens its submenu. The builder methods return this for chaining. build hands the
 * labels to DialogItemChooser with dialog id 0, and onItemDialogChosen expects that id and uses
 * the chosen position as an index into actions.
 */
package lorvoro.tools.gui.menus;

import androidx.fragment.app.DialogFragment;

import java.util.LinkedList;
import java.util.List;

import lorvoro.tools.gui.dialogs.DialogItemChooser;

/**
 * labels and actions are parallel lists. The item at index i pairs labels[i] with actions[i], which is
 * a Runnable or a MenuGenerator.
 */
public class MultipleChoiceDialogChoserBuilder extends MenuGenerator implements DialogItemChooser.OnItemChosenCallback {
    private final String title;
    private final List<String> labels;
    private final List<Object> actions;

    public static final MultipleChoiceDialogChoserBuilder withTitle(String title) {
        return new MultipleChoiceDialogChoserBuilder(title, new LinkedList<String>(), new LinkedList<Object>());
    }

    private MultipleChoiceDialogChoserBuilder(String title, List<String> labels, List<Object> actions) {
        this.title = title;
        this.labels = labels;
        this.actions = actions;
    }

    /**
     * Adds one item per constant, labelled by name() in array order; each Runnable captures its
     * own constant.
     */
    public <T extends Enum<T>> MultipleChoiceDialogChoserBuilder withEnumAction(final EnumAction<T> action, T[] values) {
        for (final T value : values) {
            withAction(value.name(), new Runnable() {
                @Override
                public void run() {
                    action.onValueSelected(value);
                }
            });
        }
        return this;
    }

    public MultipleChoiceDialogChoserBuilder withAction(String label, Runnable runnable) {
        labels.add(label);
        actions.add(runnable);
        return this;
    }

    public MultipleChoiceDialogChoserBuilder withMenuGenerator(String label, MenuGenerator generator) {
        labels.add(label);
        actions.add(generator);
        return this;
    }

    @Override
    public void onItemDialogChosen(int id, int i) {
        // Only id 0 is ever created, in build.
        if (id != 0) {
            throw new RuntimeException("Unexpected dialog id in multiple choice");
        }

        Object o = actions.get(i);
        if (o instanceof Runnable) {
            ((Runnable) o).run();
        }else if (o instanceof MenuGenerator) {
            MenuGenerator generator = (MenuGenerator) o;
            // The submenu goes through this menu's displayer, which replaces the current dialog
            // under the shared tag. displayer is set only by show, so this relies on the menu
            // having been shown that way.
            generator.show(displayer);
        }else{
            throw new RuntimeException("Unexpected object");
        }

    }

    @Override
    public DialogFragment build() {
        return DialogItemChooser.create(0, title, labels.toArray());
    }
}
