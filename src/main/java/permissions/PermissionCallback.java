package permissions;

/**
 * Told about the answer to a permission request; nothing to implement.
 */
public interface PermissionCallback {
}
