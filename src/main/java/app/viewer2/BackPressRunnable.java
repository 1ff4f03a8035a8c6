/*
 * Retry posted by MediaGridFragment when its own back press throws: it presses back on the
 * fragment's activity, ignores any exception from that, and then finishes the activity, but does
 * nothing once the activity is gone or already finishing.
 */
package app.viewer2;

import androidx.fragment.app.FragmentActivity;

public class BackPressRunnable implements Runnable {
    public final MediaGridFragment fragment;

    public BackPressRunnable(MediaGridFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        final FragmentActivity activity = fragment.getActivity();
        if (activity != null && !activity.isFinishing()) {
            try {
                activity.onBackPressed();
            } catch (Exception e) {
            }
            activity.finish();
        }
    }
}
