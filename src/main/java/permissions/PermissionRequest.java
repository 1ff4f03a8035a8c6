package permissions;

/**
 * Permissions asked for together, under one request code.
 */
public class PermissionRequest {

    public final PermissionCallback callback;

    public final String[] permissions;

    public PermissionRequest(PermissionCallback callback, String[] permissions) {
        this.callback = callback;
        this.permissions = permissions;
    }
}
