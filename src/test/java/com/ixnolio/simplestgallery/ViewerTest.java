/*
 * Tests VisualizadorMultimedia, the media viewer, over seeded media with storage granted. It is
 * opened from a long press in the album grid, from its own kIdColeccion and kPosVista extras, from
 * ACTION_VIEW of an indexed Uri, of an unindexed file or of an EXTRA_STREAM list, and from the
 * REVIEW action. pager waits until the adapter reports the expected page count and the current
 * page's fragment exists. The tests then check the position, the title and the fragment type of
 * each page. Sharing, confirmed deletion, pausing video on headset unplug and refusal of non-media
 * types are covered too.
 */
package com.ixnolio.simplestgallery;

import static com.ixnolio.simplestgallery.GalleryTestSupport.albumIntent;
import static com.ixnolio.simplestgallery.GalleryTestSupport.context;
import static com.ixnolio.simplestgallery.GalleryTestSupport.grantStorage;
import static com.ixnolio.simplestgallery.GalleryTestSupport.grid;
import static com.ixnolio.simplestgallery.GalleryTestSupport.openFromApp;
import static com.ixnolio.simplestgallery.GalleryTestSupport.seed;
import static com.ixnolio.simplestgallery.GalleryTestSupport.touch;
import static com.ixnolio.simplestgallery.GalleryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.viewer2.ImageViewerFragment;
import app.viewer2.VideoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    private Uri[] media;

    @Before
    public void setUp() throws Exception {
        media = seed();
        grantStorage();
    }

    /**
     * The viewer once its pager shows the given number of pages.
     */
    private static VisualizadorMultimedia pager(Intent intent, int pages) {
        VisualizadorMultimedia viewer = openFromApp(VisualizadorMultimedia.class, intent);
        // Loading is asynchronous, so three things must all hold: the adapter is set, it has the
        // expected count, and the current page's fragment has been created.
        waitFor(() -> viewer.mediaAdapter != null && viewer.mediaAdapter.getItemCount() == pages
                && page(viewer, viewer.viewPager.getCurrentItem()) != null);
        return viewer;
    }

    private static Fragment page(VisualizadorMultimedia viewer, int position) {
        // Finds a page fragment by the "f" + item id tag that FragmentStateAdapter gives its
        // pages; this is null until that page is created.
        return viewer.getSupportFragmentManager().findFragmentByTag("f" + viewer.mediaAdapter.getItemId(position));
    }

    private static Intent view(Uri uri, String type) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
    }

    private static void confirm(VisualizadorMultimedia viewer, int menuItem) {
        // Clicks the menu item, accepts the confirmation dialog, and idles so the work the
        // acceptance posts runs before returning.
        shadowOf(viewer).clickMenuItem(menuItem);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void longPressInTheGridOpensTheAlbumInThePagerAtThatItem() throws Exception {
        AlbumActivity album = openFromApp(AlbumActivity.class, albumIntent(media[0], "Camera"));
        // In the grid, a long press with no selection active opens the viewer rather than starting
        // a selection.
        touch(grid(album, R.id.galeriaMedia), 1, true);
        Intent opened = shadowOf(album).getNextStartedActivity();
        assertEquals(VisualizadorMultimedia.class.getName(), opened.getComponent().getClassName());
        // kIdColeccion carries the bucket id and kPosVista the grid position.
        assertEquals(GalleryTestSupport.bucketOf(media[0]), opened.getLongExtra("kIdColeccion", -1));
        assertEquals(1, opened.getIntExtra("kPosVista", -1));

        VisualizadorMultimedia viewer = pager(opened, 3);
        assertEquals(1, viewer.viewPager.getCurrentItem());
        assertEquals("VID_1", viewer.getTitle().toString());
        // Position 1 is the video media[2], so its page is a VideoFragment whose player holds that
        // Uri.
        VideoFragment video = (VideoFragment) page(viewer, 1);
        assertEquals(media[2].getLastPathSegment(),
                video.player.getCurrentMediaItem().localConfiguration.uri.getLastPathSegment());

        video.player.setPlayWhenReady(true);
        // An unplug broadcast (state 0) must pause the playing video, turning playWhenReady off.
        viewer.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(video.player.getPlayWhenReady());

        // Passing false makes the page switch immediate; position 2 is the image media[0].
        viewer.viewPager.setCurrentItem(2, false);
        waitFor(() -> page(viewer, 2) != null);
        assertEquals("IMG_1", viewer.getTitle().toString());
        assertTrue(page(viewer, 2) instanceof ImageViewerFragment);
    }

    @Test
    public void shareAndDeleteTheShownItem() {
        VisualizadorMultimedia viewer = pager(new Intent(context(), VisualizadorMultimedia.class)
                .putExtra("kIdColeccion", GalleryTestSupport.bucketOf(media[0])).putExtra("kPosVista", 0), 3);

        // A matching ACTION_SEND app is installed so that sharing starts a chooser.
        Intent send = new Intent(Intent.ACTION_SEND).setDataAndType(viewer.mediaAdapter.getUri(0), "image/*");
        GalleryTestSupport.installAppFor(send);
        shadowOf(viewer).clickMenuItem(R.id.accionCompartir);
        Intent shared = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", shared.getType());
        // For a single item, EXTRA_STREAM is the Uri itself, sent with read permission.
        assertEquals(viewer.mediaAdapter.getUri(0), shared.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((shared.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Deletes the shown item, position 0, which is media[1]. The pager shrinks to two pages
        // and pathOf then finds no row.
        confirm(viewer, R.id.accionBorrar);
        assertEquals(viewer.getString(R.string.gf_elementoSeleccionadoBorradoCorrectamente), ShadowToast.getTextOfLatestToast());
        waitFor(() -> viewer.mediaAdapter.getItemCount() == 2);
        assertEquals(null, FileOperationsTest.pathOf(media[1]));
    }

    @Test
    public void deletingTheLastItemClosesTheViewer() {
        // The bucket of media[3] holds one item, and no kPosVista is given. Deleting that item
        // leaves nothing, so the viewer finishes.
        VisualizadorMultimedia viewer = pager(new Intent(context(), VisualizadorMultimedia.class)
                .putExtra("kIdColeccion", GalleryTestSupport.bucketOf(media[3])), 1);
        confirm(viewer, R.id.accionBorrar);
        waitFor(viewer::isFinishing);
    }

    @Test
    public void viewOfAKnownMediaUriOpensItsBucketAtIt() {
        // media[0] is at position 2 of its bucket, so the viewer opens there.
        VisualizadorMultimedia viewer = pager(view(media[0], "image/jpeg"), 3);
        assertEquals(2, viewer.viewPager.getCurrentItem());
        assertEquals("IMG_1", viewer.getTitle().toString());
    }

    @Test
    public void reviewOpensTheBucketAtItsFirstItem() {
        // REVIEW starts at position 0, which holds IMG_2, even though media[0] sits at position 2.
        VisualizadorMultimedia viewer = pager(new Intent("com.android.camera.action.REVIEW", media[0]), 3);
        assertEquals(0, viewer.viewPager.getCurrentItem());
        assertEquals("IMG_2", viewer.getTitle().toString());
    }

    @Test
    public void viewOfAnUnindexedFileOpensItAloneByItsType() throws Exception {
        // Each loose file is written directly and never indexed. The viewer must show it alone in
        // visualizarUnicoFichero, pick the fragment by MIME type and use the file name as its
        // title.
        for (String[] file : new String[][]{{"suelto.jpg", "image/jpeg"}, {"suelto.mp4", "video/mp4"}}) {
            File loose = new File(Environment.getExternalStorageDirectory(), file[0]);
            try (FileOutputStream out = new FileOutputStream(loose)) {
                out.write(1);
            }
            VisualizadorMultimedia viewer = openFromApp(VisualizadorMultimedia.class, view(Uri.fromFile(loose), file[1]));
            shadowOf(Looper.getMainLooper()).idle();
            Fragment alone = viewer.getSupportFragmentManager().findFragmentById(R.id.visualizarUnicoFichero);
            assertEquals(file[1].startsWith("image") ? ImageViewerFragment.class : VideoFragment.class, alone.getClass());
            assertEquals(file[0], viewer.getTitle().toString());
        }
    }

    @Test
    public void aStreamListOpensAPagerOverItsUris() {
        // There is no data Uri, only EXTRA_STREAM. The pages follow list order: media[3] (an
        // image) first, then media[2] (a video).
        Intent stream = new Intent(Intent.ACTION_VIEW)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(media[3], media[2])));
        VisualizadorMultimedia viewer = pager(stream, 2);
        assertEquals(media[3], viewer.mediaAdapter.getUri(0));
        assertEquals(media[2], viewer.mediaAdapter.getUri(1));
        assertTrue(page(viewer, 0) instanceof ImageViewerFragment);
        viewer.viewPager.setCurrentItem(1, false);
        waitFor(() -> page(viewer, 1) != null);
        assertTrue(page(viewer, 1) instanceof VideoFragment);
    }

    @Test
    public void aTypeNeitherImageNorVideoIsRefused() throws Exception {
        File notes = new File(Environment.getExternalStorageDirectory(), "notas.txt");
        notes.createNewFile();
        // A text/plain file gets an error toast and the viewer finishes.
        VisualizadorMultimedia viewer = openFromApp(VisualizadorMultimedia.class, view(Uri.fromFile(notes), "text/plain"));
        assertEquals(viewer.getString(R.string.errorNoEsperadoContactaDesarrollador), ShadowToast.getTextOfLatestToast());
        assertTrue(viewer.isFinishing());
    }
}
