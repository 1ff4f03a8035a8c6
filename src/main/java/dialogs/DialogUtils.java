package dialogs;

import android.app.Activity;
import android.app.Dialog;

/**
 * Shows and dismisses dialogs, ignoring the failures of a window that is going away.
 */
public final class DialogUtils {

    public static void showDialog(Activity activity, Dialog dialog) {
        if (activity == null || activity.isFinishing() || dialog == null) {
            return;
        }
        try {
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    public static void dismissDialog(Dialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
    }
}
