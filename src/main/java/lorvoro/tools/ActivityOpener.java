/*
 * Pairs each startActivityForResult call with a callback: launch stores the callback under a fresh
 * request code, and onActivityResult, which the activity must forward its own results to, runs and
 * drops the matching one.
 */
package lorvoro.tools;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Adds callback support for {@link android.app.Activity#startActivityForResult(Intent, int)}
 */
public class ActivityOpener
{

    private static final String TAG = "ActivityOpener";

    public interface Callback
    {
        public void onActivityResult(final int resultCode, final Intent data);
    }

    /**
     * Codes start at 1 and rise by one per launch, so each pending request has its own key.
     */
    private final AtomicInteger requestCode = new AtomicInteger();
    private final Map<Integer, Callback> requests = new ConcurrentHashMap<>();


    public void launch(Activity activity, Intent intent, Callback callback)
    {
        int code = requestCode.incrementAndGet();
        requests.put(code, callback);
        activity.startActivityForResult(intent, code);
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        Callback callback = requests.get(requestCode);
        if (callback != null)
        {
            callback.onActivityResult(resultCode, data);
            // Dropped after it runs, so a second result for the same code only logs a warning.
            requests.remove(requestCode);
        } else
        {
            Log.w(TAG, "Cannot handle " + requestCode);
        }
    }
}
