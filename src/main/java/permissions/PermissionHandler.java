package permissions;

import android.content.pm.PackageManager;

import app.viewer.BaseMediaActivity;

/**
 * Takes the user's answer to the requests of a PermissionManager.
 */
public class PermissionHandler {

    public final PermissionManager manager;

    public PermissionHandler(PermissionManager manager) {
        this.manager = manager;
    }

    /**
     * The request is answered and forgotten; once all its permissions are granted the screen's
     * content is set up.
     *
     * @return whether the code is that of a known request
     */
    public boolean handleResult(BaseMediaActivity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (manager.requests.remove(requestCode) == null) {
            return false;
        }
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            activity.setupContent();
        }
        return true;
    }
}
