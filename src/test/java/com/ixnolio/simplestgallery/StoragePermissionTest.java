/*
 * Checks how AlbumActivity handles the storage permission. Without it, the activity requests
 * READ_EXTERNAL_STORAGE with request code 19 and leaves its content frame empty. Granting shows
 * the grid in the same activity instance, while denying keeps the frame empty. When the permission
 * is held beforehand, no request is made and one content view appears at once. Every test opens
 * the "Camera" album of the first seeded item.
 */
package com.ixnolio.simplestgallery;

import static com.ixnolio.simplestgallery.GalleryTestSupport.grantStorage;
import static com.ixnolio.simplestgallery.GalleryTestSupport.grid;
import static com.ixnolio.simplestgallery.GalleryTestSupport.openFromApp;
import static com.ixnolio.simplestgallery.GalleryTestSupport.seed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StoragePermissionTest {

    private Intent albumIntent;

    @Before
    public void setUp() throws Exception {
        albumIntent = GalleryTestSupport.albumIntent(seed()[0], "Camera");
    }

    /**
     * 0 while nothing is shown, 1 once the album's content is in place.
     */
    private static int contentViews(AlbumActivity album) {
        return ((FrameLayout) album.findViewById(R.id.activityContent)).getChildCount();
    }

    @Test
    public void grantingTheRequestShowsTheGridWithoutReopening() {
        AlbumActivity album = openFromApp(AlbumActivity.class, albumIntent);

        ShadowActivity.PermissionsRequest request = shadowOf(album).getLastRequestedPermission();
        assertEquals(19, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(0, contentViews(album));

        // The grant is made before the callback runs, so the activity finds the permission held
        // when it checks. The callback is invoked directly, with the same code and permissions as
        // the request.
        grantStorage();
        album.onRequestPermissionsResult(19, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(grid(album, R.id.galeriaMedia) instanceof RecyclerView);
    }

    @Test
    public void denyingTheRequestShowsNoContent() {
        AlbumActivity album = openFromApp(AlbumActivity.class, albumIntent);
        ShadowActivity.PermissionsRequest request = shadowOf(album).getLastRequestedPermission();

        album.onRequestPermissionsResult(19, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Runs anything the denial posted before counting views.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, contentViews(album));
    }

    @Test
    public void withThePermissionTheContentAppearsAtOnce() {
        grantStorage();
        AlbumActivity album = openFromApp(AlbumActivity.class, albumIntent);

        // null means no permission request was made at all.
        assertEquals(null, shadowOf(album).getLastRequestedPermission());
        assertEquals(1, contentViews(album));
    }
}
