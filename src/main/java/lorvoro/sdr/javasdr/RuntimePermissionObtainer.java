/*
 * Wraps the Android runtime permission flow. A permission that is already granted runs the success
 * callback at once. Otherwise the callbacks are stored under a fresh request code and the OS is
 * asked. The owning activity must forward its onRequestPermissionsResult here, where the stored
 * entry is matched by code and the success or failure callback runs.
 */
package lorvoro.sdr.javasdr;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests runtime permissions and runs the matching callback once the OS answers.
 */
public class RuntimePermissionObtainer{
    private static final String TAG="RuntimePermissionObt";
    /**
     * Request codes start at 1 and go up by one per request, so asking for the same permission
     * twice creates two separate pending entries.
     */
    private int id;
    private final Activity activity;
    /**
     * Keyed by request code; an entry is removed only once a result that includes its permission
     * arrives.
     */
    private final Map<Integer, PermissionContext> pendingRunnables=new HashMap<>();
    private static class PermissionContext{
        private final String requestedPermission;
        private final PermissionSuccessCallback success;
        private final PermissionFailedCallback fail;
        private PermissionContext(String requestedPermission, PermissionSuccessCallback success, PermissionFailedCallback fail) {
            this.requestedPermission = requestedPermission;
            this.success = success;
            this.fail = fail;
        }
    }

    public RuntimePermissionObtainer(final Activity a){
        this.id=1;
        this.activity=a;
    }

    /**
     * @param failCallback may be null if nothing should run when permission is denied
     */
    public void runIfPermissionAvailable(String permission, PermissionSuccessCallback runIfPerm, PermissionFailedCallback failCallback){
        if(!hasPermission(permission)) {
            PermissionContext p=new PermissionContext(permission, runIfPerm, failCallback);
            pendingRunnables.put(id, p);
            // The success callback does not run here; it waits for the OS answer delivered through
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this.activity, new String[]{permission}, id);
            ++id;
        }else{
            // Already granted: runs synchronously on the calling thread, without touching the
            // pending map or the counter.
            runIfPerm.run();
        }
    }

    private boolean hasPermission(String permission){
        int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
        return permissionCheck==PackageManager.PERMISSION_GRANTED;

    }

    @Nullable
    private static Boolean permissionGranted(String permission, @NonNull String permissions[], @NonNull int[] grantResults){
        // Mismatched arrays throw IllegalArgumentException out of onRequestPermissionsResult.
        if(permissions.length!=grantResults.length){
            throw new IllegalArgumentException();
        }
        for(int i=0;i<permissions.length;++i){
            if(permissions[i].equals(permission)){
                return grantResults[i]==(PackageManager.PERMISSION_GRANTED);
            }
        }
        // Null is a third state, distinct from denied: the permission was absent from the result.
        return null;
    }

    /**
     * Use this on return from requested permission.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults){
        PermissionContext contextForObtainingPermission = pendingRunnables.get(requestCode);
        if(contextForObtainingPermission!=null){
            Boolean wasPermissionGranted=permissionGranted(contextForObtainingPermission.requestedPermission, permissions, grantResults);
            // When the permission is missing, the entry stays pending, so a later result with the
            // same code can still complete it.
            if(wasPermissionGranted==null){
                android.util.Log.e(TAG, "Expected permission "+contextForObtainingPermission.requestedPermission+" not returned by OS");
            }else{
                // The entry is removed before a callback runs, so a repeated result with this code
                // is later logged as unexpected.
                pendingRunnables.remove(requestCode);
                if(wasPermissionGranted==true){
                    contextForObtainingPermission.success.run();
                }else if(contextForObtainingPermission.fail!=null){
                    contextForObtainingPermission.fail.run();
                }
            }
        }else{
            // Codes not in the map, such as those from requests made elsewhere, are only logged.
            android.util.Log.e(TAG, "Unexpected request code returned by OS");
        }
    }

    @FunctionalInterface
    public interface PermissionSuccessCallback{
        void run();
    }
    @FunctionalInterface
    public interface PermissionFailedCallback{
        void run();
    }
}
