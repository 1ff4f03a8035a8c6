package permissions;

/**
 * Asks the user for the permissions that the app needs (see PermissionManager).
 */
public interface PermissionRequester {
}
