/*
 * Seeds the media provider with three images, launches the main screen and runs the main looper,
 * then prints each screen's visible non-empty texts, found by a depth-first walk that skips hidden
 * subtrees. A showing alert dialog is printed next, then every activity the main screen started;
 * pushing onto the deque reverses them, so the last started prints first.
 */
package devicestubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixnolio.simplestgallery.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Start example: launches MainActivity the way the launcher icon does, under Robolectric, with the
 * stand-in media provider holding a few generated images, and prints what the screens show.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        MediaStoreStandIn.addFile(RuntimeEnvironment.getApplication(), "DCIM/Camera/", "IMG_0001.jpg", "image/jpeg", 1700000000, null);
        MediaStoreStandIn.addFile(RuntimeEnvironment.getApplication(), "DCIM/Camera/", "IMG_0002.jpg", "image/jpeg", 1700000100, null);
        MediaStoreStandIn.addFile(RuntimeEnvironment.getApplication(), "Pictures/Screenshots/", "Screenshot_1.png", "image/png", 1700000200, null);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(main);

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            AlertDialog alert = (AlertDialog) dialog;
            System.out.println("Diálogo: " + ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText()
                    + " | " + ((TextView) alert.findViewById(android.R.id.message)).getText()
                    + " | [" + alert.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        }

        Deque<Intent> started = new ArrayDeque<>();
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            started.push(next);
        }
        for (Intent intent : started) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            print(Robolectric.buildActivity(screen, intent).setup().get());
        }
    }

    private static void print(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("Pantalla: " + activity.getClass().getSimpleName() + " | título: " + activity.getTitle() + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n    ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
