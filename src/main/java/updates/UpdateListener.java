/*
 * Opens an update page in whatever app handles ACTION_VIEW: the given Uri if there is one, or else
 * a market: Uri built from this app's package name.
 */
package updates;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens where the app can be updated: the given Uri, or the app's page in the store.
 */
public class UpdateListener implements DialogInterface.OnClickListener {

    public final Uri downloadUri;
    public final Activity activity;

    public UpdateListener(Uri downloadUri, Activity activity) {
        this.downloadUri = downloadUri;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With a null downloadUri, a store app gets the app's own details page.
        final Uri uri = (downloadUri != null)
                ? downloadUri
                : Uri.parse("market://details?id=" + activity.getPackageName());
        // When no app can view the Uri, the exception is caught and the click does nothing.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
