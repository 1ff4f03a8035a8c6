package media;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Told of each file that the media scanner has read: the screen's media collection changed, so its
 * loaders read it again.
 */
public class ScanCallback implements MediaScannerConnection.OnScanCompletedListener {

    public final Activity activity;

    /**
     * Code of the scan, given by the screen that started it.
     */
    public final int code;

    public ScanCallback(Activity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        if (uri != null && !activity.isFinishing()) {
            activity.getContentResolver().notifyChange(MediaUris.getContentUri(), null);
        }
    }
}
