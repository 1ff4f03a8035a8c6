package permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.viewer.BaseMediaActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks for the permissions of the registered requests.
 */
public class PermissionManager implements PermissionRequester {

    /**
     * Requests by their request code.
     */
    public final Map<Integer, PermissionRequest> requests = new HashMap<>();

    /**
     * @return true when every permission of the request is granted; otherwise the system asks
     * the user for the missing ones, the answer reaches the activity's
     * onRequestPermissionsResult, and this returns false
     */
    public boolean requestIfNeeded(Activity activity, int requestCode) {
        final List<String> missing = new ArrayList<>();
        for (String permission : requests.get(requestCode).permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }

    public PermissionHandler createHandler(BaseMediaActivity activity) {
        return new PermissionHandler(this);
    }
}
