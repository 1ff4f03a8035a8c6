package config;

import android.net.Uri;

import permissions.PermissionManager;
import permissions.PermissionRequester;

/**
 * State shared by the screens of the app: the security settings of the last start and the object
 * that asks for the permissions.
 */
public class AppState implements AppConfig {

    public static final AppState DEFAULT = new AppState();

    /**
     * False while the fields below are being reset.
     */
    public boolean ready;

    /**
     * Whether signature holds a value set from outside instead of the app's own.
     */
    public boolean customSignature;

    /**
     * Expected SHA-256 of the signing certificate, in base64.
     */
    public String signature;

    public boolean testMode;

    /**
     * Where a trusted copy of the app can be downloaded; null for the store page.
     */
    public Uri downloadUri;

    public PermissionRequester permissionRequester = new PermissionManager();
}
