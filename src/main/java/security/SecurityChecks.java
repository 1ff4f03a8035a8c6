/*
 * Static checks that each answer one question about the installed copy or its device: a signing
 * certificate matching an expected SHA-256, a Play Store install, a rooted, debuggable or emulated
 * device. They share no state and need no call order. Each turns lookup failures into a plain
 * boolean instead of throwing.
 */
package security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;
import android.util.Base64;

import java.io.File;
import java.security.MessageDigest;

/**
 * Integrity checks of the installed copy and of the device it runs on.
 */
public final class SecurityChecks {

    /**
     * Whether a certificate that signed the app has the given SHA-256, in base64.
     */
    public static boolean checkSignature(Context context, String expectedBase64Sha256) {
        try {
            final PackageManager pm = context.getPackageManager();
            final Signature[] signatures;
            // From Android P on, signers come from signingInfo; older releases only offer the
            // deprecated signatures array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final PackageInfo info = pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                // Only the current signers are compared, not earlier certificates of a rotated
                // key.
                signatures = info.signingInfo.getApkContentsSigners();
            } else {
                signatures = pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNATURES).signatures;
            }
            for (Signature signature : signatures) {
                // Hashes the encoded certificate and encodes it without line breaks, so it
                // compares as one string with the expected value.
                final byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                if (expectedBase64Sha256.equals(Base64.encodeToString(digest, Base64.NO_WRAP))) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when no signer matches, or when a lookup fails or a null expected value throws.
        return false;
    }

    /**
     * Whether the app was installed by the Play Store.
     */
    public static boolean checkInstaller(Context context) {
        try {
            final PackageManager pm = context.getPackageManager();
            // From Android R the install source replaces the deprecated getInstallerPackageName; a
            // null installer fails the comparison.
            final String installer = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    ? pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName()
                    : pm.getInstallerPackageName(context.getPackageName());
            return "com.android.vending".equals(installer);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whether the device is rooted: an su binary, or a build signed with test keys.
     */
    public static boolean checkDevice() {
        final String tags = Build.TAGS;
        // Builds signed with test keys count as rooted without touching the file system.
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        final String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
                "/system/sd/xbin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
                "/system/app/Superuser.apk"};
        // Stops at the first path that exists; a path that cannot be read reports false from
        // exists.
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the app is debuggable or a debugger is attached.
     */
    public static boolean checkDebug(Context context) {
        // True for a debuggable build even with no debugger attached.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                || Debug.isDebuggerConnected();
    }

    /**
     * Whether the app runs on an emulator.
     */
    public static boolean checkEnvironment(Context context) {
        // Any one matching property is enough, but the brand and device pair only counts when both
        // start with generic.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.startsWith("sdk")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }
}
