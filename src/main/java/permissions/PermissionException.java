package permissions;

import android.net.Uri;

/**
 * A refused access, carrying the Uri of the file that was refused.
 */
public class PermissionException extends SecurityException {

    public final Uri uri;

    public PermissionException(SecurityException cause, Uri uri) {
        super(cause);
        this.uri = uri;
    }
}
