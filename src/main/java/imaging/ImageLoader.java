package imaging;

import android.content.Context;

import com.bumptech.glide.Glide;

import app.viewer.AppRequestManager;

/**
 * Entry point of the image loads.
 */
public final class ImageLoader {

    /**
     * The request manager of the context; Glide builds every one as an AppRequestManager.
     */
    public static AppRequestManager with(Context context) {
        return (AppRequestManager) Glide.with(context);
    }
}
