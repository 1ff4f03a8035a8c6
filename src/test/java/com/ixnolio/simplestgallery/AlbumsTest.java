package com.ixnolio.simplestgallery;

import static com.ixnolio.simplestgallery.GalleryTestSupport.bucketOf;
import static com.ixnolio.simplestgallery.GalleryTestSupport.grantStorage;
import static com.ixnolio.simplestgallery.GalleryTestSupport.grid;
import static com.ixnolio.simplestgallery.GalleryTestSupport.loadedRequest;
import static com.ixnolio.simplestgallery.GalleryTestSupport.openFromApp;
import static com.ixnolio.simplestgallery.GalleryTestSupport.requestField;
import static com.ixnolio.simplestgallery.GalleryTestSupport.seed;
import static com.ixnolio.simplestgallery.GalleryTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AlbumsTest {

    /**
     * Seeded items in seed order: IMG_1, IMG_2 and VID_1 in Camera, SHOT_1 in Screenshots and DL_1
     * in Download.
     */
    private Uri[] media;

    @Before
    public void setUp() throws Exception {
        // seed() also replaces the shared StorageAccessHelper and tears down Glide, so state from
        // an earlier test does not carry over.
        media = seed();
        grantStorage();
    }

    /**
     * The main screen behind its start gate, with its content set up as a granted permission
     * sets it up.
     */
    private static MainActivity mainScreen(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Drains every intent started during setup, so later getNextStartedActivity calls return
        // only what the test's own touches start.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the start gate's screens
        }
        // Runs the content setup directly, as it would run once the permission is granted.
        main.setupContent();
        return main;
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    @Test
    public void albumListShowsOneCellPerBucketNewestFirstAndOpensTheAlbum() throws Exception {
        MainActivity main = mainScreen(new Intent(Intent.ACTION_MAIN));
        RecyclerView albums = grid(main, R.id.galeriaAlbumes);

        // One cell per bucket, ordered by each bucket's newest item: Camera 5000, Screenshots
        // 2000, Download 1000.
        assertEquals(3, albums.getAdapter().getItemCount());
        String[][] expected = {{"Camera", "3"}, {"Screenshots", "1"}, {"Download", "1"}};
        for (int i = 0; i < 3; i++) {
            View cell = albums.getLayoutManager().findViewByPosition(i);
            assertEquals(expected[i][0], text(cell, R.id.tituloAlbumGaleria));
            assertEquals(expected[i][1], text(cell, R.id.contadorElementos));
            // Waits until Glide has completed the cover's load, so the cell is fully bound.
            assertTrue(loadedRequest(cell.findViewById(R.id.imagenRepresentativaAlbumGaleria)).isComplete());
        }

        touch(albums, 0, false);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), opened.getComponent().getClassName());
        // The album is named by its bucket id, read from the provider for IMG_1.
        assertEquals(bucketOf(media[0]), opened.getLongExtra("idAlbum", -1));
        assertEquals("Camera", opened.getStringExtra("tituloAlbum"));
        // A long press on an album opens it just as a tap does.
        touch(albums, 1, true);
        assertEquals("Screenshots", shadowOf(main).getNextStartedActivity().getStringExtra("tituloAlbum"));

        // The album screen takes its title from the tituloAlbum extra.
        assertEquals("Camera", openFromApp(AlbumActivity.class, opened).getTitle().toString());
    }

    @Test
    public void albumsWhoseNewestItemsShareADateAllShow() throws Exception {
        // Copies' newest item, at 2000, ties with Screenshots' only item, so the order of those
        // two buckets is not fixed.
        devicestubs.MediaStoreStandIn.addFile(GalleryTestSupport.context(), "Pictures/Copies/", "COPY_1.png", "image/png", 2000, null);
        devicestubs.MediaStoreStandIn.addFile(GalleryTestSupport.context(), "Pictures/Copies/", "COPY_2.png", "image/png", 1500, null);
        RecyclerView albums = grid(mainScreen(new Intent(Intent.ACTION_MAIN)), R.id.galeriaAlbumes);

        assertEquals(4, albums.getAdapter().getItemCount());
        java.util.Map<String, String> shown = new java.util.HashMap<>();
        // Positions 1 and 2 hold the tied buckets, so they are collected into a map and either
        // order passes.
        for (int i = 1; i < 3; i++) {
            View cell = albums.getLayoutManager().findViewByPosition(i);
            shown.put(text(cell, R.id.tituloAlbumGaleria), text(cell, R.id.contadorElementos));
        }
        assertEquals(java.util.Map.of("Screenshots", "1", "Copies", "2"), shown);
    }

    @Test
    public void albumGridShowsItsBucketNewestFirstWithVideoMarks() throws Exception {
        AlbumActivity album = openFromApp(AlbumActivity.class, GalleryTestSupport.albumIntent(media[0], "Camera"));
        RecyclerView items = grid(album, R.id.galeriaMedia);

        assertEquals(3, items.getAdapter().getItemCount());
        // Newest first by date: IMG_2 at 5000, VID_1 at 4000, IMG_1 at 3000.
        String[] names = {"IMG_2.jpg", "VID_1.mp4", "IMG_1.jpg"};
        Uri[] uris = {media[1], media[2], media[0]};
        for (int i = 0; i < 3; i++) {
            View cell = items.getLayoutManager().findViewByPosition(i);
            // Only VID_1, at position 1, shows the play icon and its name.
            boolean video = i == 1;
            assertEquals(video, cell.findViewById(R.id.iconoPlayVideo).getVisibility() == View.VISIBLE);
            assertEquals(video, cell.findViewById(R.id.tituloVideoAlbum).getVisibility() == View.VISIBLE);
            if (video) {
                assertEquals(names[i], text(cell, R.id.textoVideoAlbum));
            }
            ImageView thumbnail = cell.findViewById(R.id.imagenEnAlbum);
            com.bumptech.glide.request.Request request = loadedRequest(thumbnail);
            // Only last path segments are compared, so the loaded model need not be the same Uri
            // object.
            assertEquals(uris[i].getLastPathSegment(), ((Uri) requestField(request, "model")).getLastPathSegment());
            Key signature = ((BaseRequestOptions<?>) requestField(request, "requestOptions")).getSignature();
            // A MediaStoreSignature is expected to key the cached thumbnail.
            assertTrue(signature instanceof MediaStoreSignature);
        }
    }

    @Test
    public void pickingReturnsTheLongPressedItemThroughTheMainScreen() throws Exception {
        // A picking request: the main screen is opened to return one image.
        MainActivity main = mainScreen(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        touch(grid(main, R.id.galeriaAlbumes), 0, false);
        ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
        // Opening an album while picking starts it for a result with request code 23 and passes
        // the GET_CONTENT action on.
        assertEquals(23, forResult.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, forResult.intent.getAction());

        AlbumActivity album = openFromApp(AlbumActivity.class, forResult.intent);
        // In a picking album, a long press on position 0, the newest item IMG_2, returns it and
        // closes the screen.
        touch(grid(album, R.id.galeriaMedia), 0, true);
        assertTrue(album.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        Intent picked = shadowOf(album).getResultIntent();
        assertEquals(media[1].getLastPathSegment(), picked.getData().getLastPathSegment());
        assertTrue((picked.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A cancelled pick leaves the main screen open; an OK result closes it and passes the
        // picked Uri back to the caller.
        shadowOf(main).receiveResult(forResult.intent, Activity.RESULT_CANCELED, null);
        assertFalse(main.isFinishing());
        shadowOf(main).receiveResult(forResult.intent, Activity.RESULT_OK, picked);
        assertTrue(main.isFinishing());
        assertEquals(picked.getData(), shadowOf(main).getResultIntent().getData());
    }
}
