/*
 * Starts an activity of the given class from the given one, copying any extras into the Intent; a
 * null bundle starts it with none.
 */
package navigation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the screens of the app.
 */
public final class ActivityNavigator {

    public static void start(Activity activity, Class<? extends Activity> activityClass, Bundle extras) {
        final Intent intent = new Intent(activity, activityClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
    }
}
