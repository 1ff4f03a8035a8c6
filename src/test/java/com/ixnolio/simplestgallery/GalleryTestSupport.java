package com.ixnolio.simplestgallery;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.storage.StorageAccessHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import devicestubs.MediaStoreStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Media of the stand-in provider, and ways to reach the screens as a user does.
 */
public final class GalleryTestSupport {

    public static final String CAMERA = "DCIM/Camera/";
    public static final String SCREENSHOTS = "Pictures/Screenshots/";
    public static final String DOWNLOAD = "Download/";

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The media provider with three buckets: Camera (two images and a video, the newest items),
     * Screenshots (one image) and Download (one image, the oldest).
     */
    public static Uri[] seed() throws Exception {
        // The app keeps these across its screens; every test starts as a new process does.
        StorageAccessHelper.instance = new StorageAccessHelper();
        Glide.tearDown();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        return new Uri[]{
                MediaStoreStandIn.addFile(context(), CAMERA, "IMG_1.jpg", "image/jpeg", 3000, null),
                MediaStoreStandIn.addFile(context(), CAMERA, "IMG_2.jpg", "image/jpeg", 5000, null),
                MediaStoreStandIn.addFile(context(), CAMERA, "VID_1.mp4", "video/mp4", 4000, null),
                MediaStoreStandIn.addFile(context(), SCREENSHOTS, "SHOT_1.png", "image/png", 2000, null),
                MediaStoreStandIn.addFile(context(), DOWNLOAD, "DL_1.jpg", "image/jpeg", 1000, null),
        };
    }

    public static long bucketOf(Uri item) {
        try (Cursor cursor = context().getContentResolver().query(item, new String[]{"bucket_id"}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /**
     * The album screen of the item's bucket, opened from the main screen.
     */
    public static Intent albumIntent(Uri item, String title) {
        return new Intent(context(), AlbumActivity.class).putExtra("idAlbum", bucketOf(item)).putExtra("tituloAlbum", title);
    }

    /**
     * Another app on the device that takes the intent.
     */
    public static void installAppFor(Intent intent) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.share";
        app.activityInfo.name = "com.example.share.Receive";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    public static void grantStorage() {
        shadowOf((android.app.Application) context()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * The screen as another screen of the app opens it: not the root of its task.
     */
    public static <T extends Activity> T openFromApp(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        shadowOf(controller.get()).setIsTaskRoot(false);
        return controller.setup().get();
    }

    /**
     * Runs the main looper, letting the loaders' and Glide's background work end, until the
     * condition holds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            SystemClock.sleep(0);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The Glide request that loads into the view, once it has completed.
     */
    public static Request loadedRequest(ImageView view) {
        waitFor(() -> view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) instanceof Request
                && ((Request) view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)).isComplete());
        return (Request) view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
    }

    /**
     * A field of Glide's request, which keeps its model and options to itself.
     */
    public static Object requestField(Request request, String name) throws ReflectiveOperationException {
        Field field = request.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(request);
    }

    public static RecyclerView grid(Activity activity, int id) {
        waitFor(() -> {
            RecyclerView grid = activity.findViewById(id);
            return grid != null && grid.getAdapter() != null && grid.getChildCount() > 0;
        });
        return activity.findViewById(id);
    }

    /**
     * A finger on the cell at the position: lifted at once (tap) or held past the long press
     * time.
     */
    public static void touch(RecyclerView grid, int position, boolean longPress) {
        View cell = grid.getLayoutManager().findViewByPosition(position);
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        }
        long up = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
