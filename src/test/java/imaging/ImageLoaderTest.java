/*
 * Checks that ImageLoader.with and Glide.with both give the app's AppRequestManager. It checks
 * that a Uri request disables hardware bitmaps through Downsampler.ALLOW_HARDWARE_CONFIG. It also
 * checks that loading the first seeded image into an ImageView shown by a Robolectric activity
 * ends with a drawable set.
 */
package imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import app.viewer.AppRequestBuilder;
import app.viewer.AppRequestManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.ixnolio.simplestgallery.GalleryTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    @Test
    public void requestManagersAreTheAppsWithItsDefaultOptionAndLoadAnImage() throws Exception {
        Uri image = GalleryTestSupport.seed()[0];
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        AppRequestManager fromContext = ImageLoader.with(activity);
        assertTrue(Glide.with(activity) instanceof AppRequestManager);

        AppRequestBuilder<?> request = fromContext.loadUri(image);
        assertEquals(Boolean.FALSE, request.getOptions().get(Downsampler.ALLOW_HARDWARE_CONFIG));

        ImageView view = new ImageView(activity);
        activity.setContentView(view);
        request.into(view);
        // Glide loads asynchronously, so this polls until the drawable arrives.
        GalleryTestSupport.waitFor(() -> view.getDrawable() != null);
        assertNotNull(view.getDrawable());
    }
}
