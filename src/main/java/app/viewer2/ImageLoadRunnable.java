/*
 * Deferred full-resolution load for a pager page, posted from ImageViewerFragment.onResume: it
 * hands the fragment's file URI to the scaling view and then makes that view visible, doing
 * nothing while the URI is null.
 */
package app.viewer2;

import android.view.View;

import com.davemorrissey.labs.subscaleview.ImageSource;

public class ImageLoadRunnable implements Runnable {
    public final ImageViewerFragment viewer;

    public ImageLoadRunnable(ImageViewerFragment fragment) {
        this.viewer = fragment;
    }

    @Override
    public void run() {
        try {
            if (viewer.fileUri == null) {
                return;
            }
            viewer.imageView.setImage(ImageSource.uri(viewer.fileUri));
        } catch (NullPointerException e) {
            if (viewer.imageView != null) {
                viewer.imageView.recycle();
                return;
            }
        }
        if (viewer.imageView != null) {
            viewer.imageView.setVisibility(View.VISIBLE);
        }
    }
}
