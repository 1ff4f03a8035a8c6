package com.ixnolio.simplestgallery;

import static com.ixnolio.simplestgallery.GalleryTestSupport.albumIntent;
import static com.ixnolio.simplestgallery.GalleryTestSupport.context;
import static com.ixnolio.simplestgallery.GalleryTestSupport.grantStorage;
import static com.ixnolio.simplestgallery.GalleryTestSupport.openFromApp;
import static com.ixnolio.simplestgallery.GalleryTestSupport.seed;
import static com.ixnolio.simplestgallery.GalleryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import app.storage.StorageAccessHelper;
import app.storage.StorageCallbacks;
import app.storage2.StorageFileManager;
import conflicts.NameConflictException;
import devicestubs.MediaStoreStandIn;
import es.telsarix.gestionficheros.tareasAsincronas.BorrarMultiplesFicheros;
import result.OperationResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {

    private Uri[] media;
    private AlbumActivity album;

    @Before
    public void setUp() throws Exception {
        media = seed();
        grantStorage();
        album = openFromApp(AlbumActivity.class, albumIntent(media[0], "Camera"));
    }

    static String pathOf(Uri item) {
        // Reads the item's _data column; returns null once the provider no longer has the row.
        try (Cursor cursor = context().getContentResolver().query(item, new String[]{"_data"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Records what a file operation reports.
     */
    static class Results implements StorageCallbacks.ResultListener {
        /**
         * Null until the delete reports, which is what the test waits on.
         */
        OperationResult deleteResult;

        @Override
        public void onDeleteResult(OperationResult res, List<Uri> successId) {
            deleteResult = res;
        }

        @Override
        public void onRenameResult(boolean res, long destId, Uri destination) {
        }

        @Override
        public void onCreateResult(boolean res, long destId, Uri destination) {
        }

        @Override
        public void onMoveResult(boolean res, long destId, long sourceId, Uri sourceUri, Uri destUri) {
        }
    }

    @Test
    public void batchDeleteRemovesRowsAndFilesAndReportsSuccess() {
        // The files are found before the delete, because their paths can no longer be read once
        // the rows are gone.
        File first = new File(pathOf(media[0]));
        File video = new File(pathOf(media[2]));
        // A LinkedHashMap keeps the items in the order they were put.
        Map<Uri, Long> items = new LinkedHashMap<>();
        items.put(media[0], -1L);
        items.put(media[2], -1L);
        Results results = new Results();

        ((StorageAccessHelper) album.deleter).deleteFiles(album, items, results);
        // The delete reports asynchronously, so the main looper is run until the result arrives.
        waitFor(() -> results.deleteResult != null);

        assertEquals(OperationResult.EXITO, results.deleteResult);
        assertEquals(null, pathOf(media[0]));
        assertEquals(null, pathOf(media[2]));
        assertFalse(first.exists());
        assertFalse(video.exists());
        // IMG_2 was not in the batch and keeps its row.
        assertNotNull(pathOf(media[1]));
    }

    @Test
    public void batchDeleteStopsWithMissingPermissionOnAnotherAppsItem() throws Exception {
        // Owned by another package, so this app lacks the permission to delete it.
        Uri foreign = MediaStoreStandIn.addFile(context(), GalleryTestSupport.CAMERA, "OTHER.jpg", "image/jpeg", 6000, "com.other.app");
        Map<Uri, Long> items = new LinkedHashMap<>();
        items.put(foreign, -1L);
        BorrarMultiplesFicheros task = new BorrarMultiplesFicheros(album, StorageAccessHelper.instance, 6, items, null);

        // doInBackground is called directly, so the task runs to its result on the test thread.
        assertEquals(OperationResult.FALTAN_PERMISOS, task.doInBackground());
        // The task keeps the item it stopped on, does not go on operating, and leaves the item's
        // row in place.
        assertEquals(foreign, task.pendingUri);
        assertFalse(task.operate);
        assertNotNull(pathOf(foreign));
    }

    @Test
    public void createFileUriMakesANewFileAndRefusesAnExistingName() {
        File folder = new File(Environment.getExternalStorageDirectory(), "Documents");
        // The Documents folder is made first, so the new file has a parent to go in.
        folder.mkdirs();
        StorageFileManager manager = StorageAccessHelper.instance.safHelper;

        Uri created = manager.createFileUri(folder.getPath(), "nota.txt", false);

        // The file is created on disk and returned as a file Uri of its path.
        assertEquals(Uri.fromFile(new File(folder, "nota.txt")), created);
        assertTrue(new File(folder, "nota.txt").isFile());
        // A second create with the same name throws NameConflictException.
        assertThrows(NameConflictException.class, () -> manager.createFileUri(folder.getPath(), "nota.txt", false));
    }
}
