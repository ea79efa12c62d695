/*
 * Tries an intent against a list of packages one after another: each launch goes through
 * ActivityOpener with a CascadingCallback that asks the caller's handler whether the result is
 * accepted, and on false launches the intent for the next package. The packages sit in one queue
 * shared by every callback in the chain, and once it is empty the fallback runnable runs instead
 * of a launch.
 */
package lorvoro.tools;

import android.app.Activity;
import android.content.Intent;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Launches an activity intent. If its result is not handled then it will launch
 * the activity intent from the next user application set by {@link Intent#setPackage(String)}
 */
public class CascadingActivitiesOpener {
    /**
     * Returns true when the result is taken; false moves on to the next package.
     */
    public interface Callback {
        boolean handle(int resultCode, Intent data);
    }

    public static void openCascading(final ActivityOpener activityOpener,
                                     final Activity activity,
                                     final Intent intent,
                                     final Callback resultHandler,
                                     final Runnable doIfNoLaunching,
                                     final List<String> userPackagesToTry) {
        // The list is copied into a LinkedList so polling does not consume the caller's list; an
        // empty list runs doIfNoLaunching at once without launching anything.
        CascadingCallback.launchFrom(activityOpener, activity, intent,
                new LinkedList<String>(userPackagesToTry),
                resultHandler, doIfNoLaunching);
    }

    private static class CascadingCallback implements ActivityOpener.Callback {
        private final ActivityOpener activityOpener;
        private final Activity activity;
        private final Intent intent;
        private final Queue<String> packagesToTry;
        private final Callback callback;
        private final Runnable defaultAction;

        private CascadingCallback(final ActivityOpener activityOpener,
                                  final Activity activity,
                                  final Intent intent,
                                  final Queue<String> packagesToTry,
                                  final Callback callback,
                                  final Runnable defaultAction) {
            this.activityOpener = activityOpener;
            this.activity = activity;
            this.intent = intent;
            this.packagesToTry = packagesToTry;
            this.callback = callback;
            this.defaultAction = defaultAction;
        }

        @Override
        public void onActivityResult(final int resultCode, final Intent data) {
            // Example with packages a and b: the intent opens in a; if the handler rejects that
            // result it opens in b, and if that is rejected too the fallback runs.
            if (!callback.handle(resultCode, data)) {
                launchFrom(activityOpener,
                        activity,
                        intent,
                        packagesToTry,
                        callback,
                        defaultAction);
            }
        }

        public static void launchFrom(final ActivityOpener activityOpener,
                                      final Activity activity,
                                      final Intent intent,
                                      final Queue<String> packagesToTry,
                                      final Callback callback,
                                      final Runnable defaultAction) {
            if (packagesToTry.isEmpty()) {
                defaultAction.run();
            } else {
                // Intent.setPackage returns the same Intent, so customIntent and intent are one
                // object and the package is set on the caller's intent.
                final Intent customIntent = intent.setPackage(packagesToTry.poll());
                activityOpener.launch(
                        activity,
                        intent,
                        new CascadingCallback(activityOpener,
                                activity,
                                customIntent,
                                packagesToTry,
                                callback,
                                defaultAction));
            }
        }
    }

}
