/*
 * Robolectric tests of how the album screen asks for access to storage it may not write. When
 * deleting another app's item is refused, a usage tip is shown, and its button opens the system
 * folder picker. A folder picked there is registered, persisted and read back on a later start.
 * Each test opens the Camera album over a primary emulated storage volume, which is where the
 * picker opens.
 */
package com.ixnolio.simplestgallery;

import static com.ixnolio.simplestgallery.GalleryTestSupport.albumIntent;
import static com.ixnolio.simplestgallery.GalleryTestSupport.context;
import static com.ixnolio.simplestgallery.GalleryTestSupport.grantStorage;
import static com.ixnolio.simplestgallery.GalleryTestSupport.grid;
import static com.ixnolio.simplestgallery.GalleryTestSupport.seed;
import static com.ixnolio.simplestgallery.GalleryTestSupport.touch;
import static com.ixnolio.simplestgallery.GalleryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.storage.StorageAccessHelper;
import app.storage2.StoragePreferences;
import app.viewer2.AlbumFragment;
import devicestubs.MediaStoreStandIn;
import es.telsarix.gestionficheros.modelo.AlmacenConfiguracionMemoriasExternasSAF;
import es.telsarix.gestionficheros.modelo.AlmacenConfiguracionMemoriasExternasSAFTest;
import externalstorage.ExternalStorageEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExternalMemoryAccessTest {

    private Uri[] media;
    /**
     * The controller is kept so pickedFoldersAreRegisteredOnceAndSaved can destroy the screen
     * before reading the saved folders again.
     */
    private ActivityController<AlbumActivity> controller;
    private AlbumActivity album;

    @Before
    public void setUp() throws Exception {
        media = seed();
        grantStorage();
        controller = Robolectric.buildActivity(AlbumActivity.class, albumIntent(media[0], "Camera"));
        // Set before setup, so the screen is created as one opened from another screen of the app.
        shadowOf(controller.get()).setIsTaskRoot(false);
        album = controller.setup().get();
        // The device's primary storage volume, which the folder picker opens at.
        shadowOf(album.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("emulated",
                Environment.getExternalStorageDirectory(), "Almacenamiento interno", Process.myUserHandle(),
                Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
    }

    private static Uri tree(String documentId) {
        // A tree Uri of the external storage provider for a document id such as primary:DCIM.
        return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", documentId);
    }

    private AlertDialog tip() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only a showing dialog with the tip's text view counts; returns null when none is up.
            if (dialog.isShowing() && dialog.findViewById(R.id.ut_textoConsejo) != null) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static String tipText(AlertDialog tip) {
        return ((TextView) tip.findViewById(R.id.ut_textoConsejo)).getText().toString();
    }

    @Test
    public void aRefusedItemInTheSelectionShowsTheTipThatOpensTheFolderPicker() throws Exception {
        // The newest item at 9000, owned by another package, so the delete needs the user's
        // consent.
        MediaStoreStandIn.addFile(context(), GalleryTestSupport.CAMERA, "OTRA.jpg", "image/jpeg", 9000, "com.other.app");
        RecyclerView items = grid(album, R.id.galeriaMedia);
        // Waits for the grid to list the four Camera items, the new one included.
        waitFor(() -> items.getAdapter().getItemCount() == 4);
        touch(items, 0, false);
        AlbumFragment fragment = (AlbumFragment) album.getSupportFragmentManager().getFragments().get(0);
        // The tap leaves the fragment in action mode, and the delete action is run on that
        // selection and then confirmed.
        fragment.onActionItemClicked(fragment.actionMode, fragment.actionMode.getMenu().findItem(R.id.accionBorrar));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Answers the consent request that was sent through an intent sender with RESULT_OK, under
        // that request's own code.
        shadowOf(album).callOnActivityResult(shadowOf(album).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
        waitFor(() -> tip() != null);

        AlertDialog tip = tip();
        // The tip names the folder the item is in, DCIM, and is compared as the plain text of the
        // compact HTML string.
        assertEquals(Html.fromHtml(album.getString(R.string.gf_saf1rSpecified, "DCIM"), Html.FROM_HTML_MODE_COMPACT).toString(), tipText(tip));
        assertNotNull(((ImageView) tip.findViewById(R.id.ut_imagenConsejo)).getDrawable());
        // A seeded Camera item still has its row after the refused delete.
        assertNotNull(FileOperationsTest.pathOf(media[1]));

        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(album).getNextStartedActivityForResult();
        // The folder picker is opened for a result with request code 234, which pick() answers
        // below.
        assertEquals(234, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
        // The mask checks only that all three grants are set, whatever other flags the intent
        // carries.
        assertEquals(grants, picker.intent.getFlags() & grants);
    }

    @Test
    public void anItemOutsideAnyFolderGetsTheGeneralTip() throws Exception {
        // An empty relative path leaves the item in no folder.
        Uri loose = MediaStoreStandIn.addFile(context(), "", "SUELTA.jpg", "image/jpeg", 9000, "com.other.app");
        StorageAccessHelper.instance.showUsageTips(album, loose);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(album.getString(R.string.gf_saf1rGeneral), tipText(tip()));
    }

    private List<String> registered() {
        List<String> uris = new ArrayList<>();
        // Registered folders' base Uris, in the store's order.
        for (ExternalStorageEntry entry : StorageAccessHelper.instance.safHelper.storage.entries) {
            uris.add(entry.baseUri.toString());
        }
        return uris;
    }

    private void pick(Uri folder) {
        // Answers the folder picker's request 234 as if the user had chosen the folder.
        shadowOf(album).callOnActivityResult(234, Activity.RESULT_OK, new Intent().setData(folder));
    }

    @Test
    public void pickedFoldersAreRegisteredOnceAndSaved() {
        Uri dcim = tree("primary:DCIM");
        pick(dcim);
        assertEquals(List.of(dcim.toString()), registered());
        // A newly registered folder is followed by a toast asking the user to try again.
        assertEquals(album.getString(R.string.gf_reintentarTrasSeleccion), ShadowToast.getTextOfLatestToast());
        List<Uri> persisted = new ArrayList<>();
        for (UriPermission permission : album.getContentResolver().getPersistedUriPermissions()) {
            persisted.add(permission.getUri());
        }
        // The picked tree's permission is persisted, so it outlasts the process.
        assertTrue(persisted.contains(dcim));

        pick(dcim);
        pick(tree("primary:DCIM/Camera"));
        assertEquals(List.of(dcim.toString()), registered());
        // DCIM again, and DCIM/Camera inside it, add no entry and no second toast.
        assertEquals(1, ShadowToast.shownToastCount());

        Uri dcim2 = tree("primary:DCIM2");
        pick(dcim2);
        // DCIM2 is registered on its own, although its id begins with DCIM.
        assertEquals(List.of(dcim.toString(), dcim2.toString()), registered());

        Uri root = tree("primary:");
        pick(root);
        // The volume's root takes DCIM's place in the list, and DCIM2 stays after it.
        assertEquals(List.of(root.toString(), dcim2.toString()), registered());

        controller.pause().stop().destroy();
        // A new store read from the saved preferences, as on the app's next start.
        AlmacenConfiguracionMemoriasExternasSAF nextStart = new AlmacenConfiguracionMemoriasExternasSAF(
                context(), new AlmacenConfiguracionMemoriasExternasSAFTest.Owner(), new StoragePreferences());
        List<String> read = new ArrayList<>();
        for (ExternalStorageEntry entry : nextStart.entries) {
            read.add(entry.baseUri.toString());
        }
        assertEquals(2, read.size());
        // Both saved folders come back; their order is not checked.
        assertTrue(read.contains(root.toString()) && read.contains(dcim2.toString()));
    }
}
