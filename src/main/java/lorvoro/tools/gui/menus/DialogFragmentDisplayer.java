/*
 * Shows at most one DialogFragment at a time for a FragmentActivity, replacing the previous one
 * under a shared tag. It accepts callers on any thread and moves showing onto the UI thread when
 * needed.
 */
package lorvoro.tools.gui.menus;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class DialogFragmentDisplayer {
    private final FragmentActivity activity;

    public DialogFragmentDisplayer(FragmentActivity activity) {
        this.activity = activity;
    }

    private boolean isRunningInUIThread() {
        return activity.getMainLooper().getThread().equals(Thread.currentThread());
    }

    /**
     * Shows dialogs under the single tag "dialog", each on the back stack. When one already
     * exists, the top back-stack entry, that dialog, is popped first.
     */
    public void dialog_showOneOnlyCustom(final DialogFragment newFragment) {
        try {
            final FragmentManager ft_manager = activity.getSupportFragmentManager();
            final FragmentTransaction ft = ft_manager.beginTransaction();
            Fragment prev = ft_manager.findFragmentByTag("dialog");
            if (prev != null) {
                ft_manager.popBackStack();
            }
            ft.addToBackStack(null);
            // The transaction is built on the calling thread but committed through show, which is
            // posted to the UI thread when the caller is elsewhere; failures there are only
            // printed.
            if (isRunningInUIThread()) {
                try {
                    newFragment.show(ft, "dialog");
                }catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            newFragment.show(ft, "dialog");
                        }catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (IllegalStateException e) {
            // An IllegalStateException from the fragment manager, for example after the Activity
            // has saved its state, is printed and no dialog is shown.
            e.printStackTrace();
        }
    }
}
