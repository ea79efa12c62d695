/*
 * Raises the calling thread's scheduling priority for audio work, falling back to lower levels
 * when a higher one is refused.
 */
package lorvoro.tools;

import android.util.Log;

public final class ThreadPrioritySetter {
    private static final String TAG = ThreadPrioritySetter.class.getSimpleName();

    public static void setAudioPriority() {
        trySettingPriority(
                android.os.Process.THREAD_PRIORITY_URGENT_AUDIO,
                android.os.Process.THREAD_PRIORITY_AUDIO,
                android.os.Process.THREAD_PRIORITY_FOREGROUND
        );
    }

    // tries each priority in order and stops at the first one that is accepted
    private static void trySettingPriority(int... priorities) {
        for (int p : priorities)
            try {
                // setThreadPriority applies to the calling thread; if all three fail, only
                // warnings are logged and the priority is left as it was.
                android.os.Process.setThreadPriority(p);
                return;
            } catch (Throwable t) {
                Log.w(TAG, "Failed to set priority " + p + " for " + Thread.currentThread().getName());
            }
    }
}
