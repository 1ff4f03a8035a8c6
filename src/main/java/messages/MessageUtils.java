package messages;

import android.app.Activity;
import android.widget.Toast;

/**
 * Short messages for the user.
 */
public final class MessageUtils {

    /**
     * Shows the text as a short Toast on the activity's UI thread; nothing for a null or finishing
     * activity.
     */
    public static void showMessage(final Activity activity, final int resId) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show());
    }
}
