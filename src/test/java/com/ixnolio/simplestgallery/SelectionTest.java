/*
 * Drives multi-selection in the album grid of AlbumActivity, opened on the "Camera" bucket of
 * media[0] with storage already granted. That bucket shows three items. Taps and long presses go
 * through GalleryTestSupport.touch; the action mode title reads "selected / total", and each
 * item's overlay shows whether it is selected. The share and delete actions are fired straight
 * into the AlbumFragment's action-mode callback. A delete is confirmed twice: first by the app's
 * dialog, then by the system request, which is answered through onActivityResult. rows counts the
 * whole external Files collection to see what really left the index.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.viewer2.AlbumFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SelectionTest {

    private Uri[] media;
    private AlbumActivity album;
    private RecyclerView items;
    private AlbumFragment fragment;

    @Before
    public void setUp() throws Exception {
        media = seed();
        // Granting before opening makes the grid appear at once; without the permission the
        // activity first asks for it and shows no content.
        grantStorage();
        album = openFromApp(AlbumActivity.class, albumIntent(media[0], "Camera"));
        items = grid(album, R.id.galeriaMedia);
        // The album's first fragment is taken to be its AlbumFragment; the cast throws otherwise.
        fragment = (AlbumFragment) album.getSupportFragmentManager().getFragments().get(0);
    }

    private boolean overlayShown(int position) {
        // Idling first lets pending rebinds reach the item views before the overlay is read.
        // findViewByPosition gives null for an item that is not laid out, which would throw here.
        shadowOf(Looper.getMainLooper()).idle();
        return items.getLayoutManager().findViewByPosition(position)
                .findViewById(R.id.cubiertaElementoSeleccionado).getVisibility() == View.VISIBLE;
    }

    private void action(int id) {
        // Stands in for tapping that action: the fragment's callback gets the menu item of the
        // given id. This needs actionMode to be non-null, that is, at least one item selected.
        fragment.onActionItemClicked(fragment.actionMode, fragment.actionMode.getMenu().findItem(id));
    }

    /**
     * Counts all rows of the external Files collection across every bucket, not just what the grid
     * shows.
     */
    private static int rows() {
        try (Cursor cursor = context().getContentResolver().query(
                android.provider.MediaStore.Files.getContentUri("external"), null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void tapsAndLongPressesBuildTheSelection() {
        // Trace: tap 0 starts selection at 1/3; a long press on 1 adds it (2/3); tap 0 removes it,
        // leaving 1/3 with only item 1's overlay shown; tap 1 then empties the selection.
        touch(items, 0, false);
        assertEquals("1 / 3", fragment.actionMode.getTitle().toString());
        assertTrue(overlayShown(0));

        touch(items, 1, true);
        assertEquals("2 / 3", fragment.actionMode.getTitle().toString());
        touch(items, 0, false);
        assertEquals("1 / 3", fragment.actionMode.getTitle().toString());
        assertFalse(overlayShown(0));
        assertTrue(overlayShown(1));

        touch(items, 1, false);
        // Emptying the selection ends the action mode and clears selectionActive.
        assertNull(fragment.actionMode);
        assertFalse(fragment.selectionActive);
        assertFalse(overlayShown(1));
    }

    @Test
    public void shareSendsTheSelectionInPickOrder() {
        // Grid position 2 holds media[0] and position 0 holds media[1]. Picking 2 then 0 must
        // therefore stream media[0] before media[1], which shows the list follows pick order and
        // not grid order.
        touch(items, 2, false);
        touch(items, 0, false);
        // Gives ACTION_SEND_MULTIPLE of any type a receiving app, so the share action starts a
        // chooser.
        GalleryTestSupport.installAppFor(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*"));

        action(R.id.accionCompartir);

        Intent send = shadowOf(album).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Only the ids at the ends of the Uris are compared, not the collection paths before them.
        assertEquals(Arrays.asList(media[0].getLastPathSegment(), media[1].getLastPathSegment()),
                Arrays.asList(streams.get(0).getLastPathSegment(), streams.get(1).getLastPathSegment()));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * The order of steps is: delete action, the preguntaBorrado dialog, its positive button, then
     * an idle so the app issues its system delete request as an IntentSender. The test then
     * answers that request with the given result code.
     */
    private void confirmDelete(int answer) {
        action(R.id.accionBorrar);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(album.getString(R.string.preguntaBorrado), ((android.widget.TextView) question.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The system's confirmation of the delete request answers.
        int requestCode = shadowOf(album).getLastIntentSenderRequest().requestCode;
        shadowOf(album).callOnActivityResult(requestCode, answer, null);
    }

    @Test
    public void deleteAsksTheSystemThenDeletesAndReloads() {
        // The path is read before deleting, because once the row is gone pathOf has nothing to
        // read (ViewerTest expects null then).
        String first = FileOperationsTest.pathOf(media[1]);
        touch(items, 0, false);
        touch(items, 1, false);

        confirmDelete(Activity.RESULT_OK);
        // Deletion completes asynchronously, so this polls until the grid reloads with one item,
        // three minus the two selected.
        waitFor(() -> items.getAdapter().getItemCount() == 1);

        boolean progressShown = false;
        // Scans every dialog ever shown, because the progress dialog may already be dismissed by
        // the time deletion has ended.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            progressShown |= dialog instanceof ProgressDialog;
        }
        assertTrue(progressShown);
        assertEquals(album.getString(R.string.gf_elementosBorradosCorrectamente), ShadowToast.getTextOfLatestToast());
        // Two rows left the index, the first item's file is gone from disk, and the album stays
        // open because one item remains.
        assertEquals(3, rows());
        assertFalse(new java.io.File(first).exists());
        assertFalse(album.isFinishing());
    }

    @Test
    public void aDismissedSystemRequestDeletesNothing() {
        int before = rows();
        touch(items, 0, false);
        touch(items, 1, false);

        confirmDelete(Activity.RESULT_CANCELED);
        // Lets any work posted by the cancelled result run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(before, rows());
        assertTrue(new java.io.File(FileOperationsTest.pathOf(media[1])).exists());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(3, items.getAdapter().getItemCount());
        // A cancelled request deletes nothing, shows no toast, keeps all three items and clears
        // pendingDelete.
        assertNull(album.pendingDelete);
    }

    @Test
    public void deletingEveryItemClosesTheAlbum() {
        // Selects all three items; once they are deleted the album has nothing to show and
        // finishes.
        for (int i = 0; i < 3; i++) {
            touch(items, i, false);
        }
        confirmDelete(Activity.RESULT_OK);
        waitFor(album::isFinishing);
    }
}
