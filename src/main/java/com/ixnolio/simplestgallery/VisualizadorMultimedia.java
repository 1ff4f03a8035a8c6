/*
 * Shows images and videos full screen in one of three ways: a swipeable ViewPager2 over a
 * MediaStore bucket loaded by a CursorLoader, a pager over a MatrixCursor of URIs, or a single
 * image or video fragment. parseIntentAction reads the launching intent into fileUri, uriList,
 * bucketId, initialPosition and displayMode. setupContent then settles the final mode, starts
 * media scans and builds either the pager or the single fragment. In collection mode,
 * onLoadFinished places the pager on the right item after every load, and onRestart and
 * onRestoreInstanceState feed it savedItemId and currentPosition. onResume registers a headset
 * receiver that pauses audio when headphones are unplugged, and onPause unregisters it.
 */
package com.ixnolio.simplestgallery;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager2.widget.ViewPager2;

import dialogs.DialogUtils;

import com.ixnolio.simplestgallery.adapters.GalleryAdapter;
import com.ixnolio.simplestgallery.adapters.MediaVisualizadorAdapter;

import androidx.appcompat.app.ActionBar;

import media.FolderScanner;
import media.FileOperationHelper;
import media.MediaUris;
import app.storage.StorageAccessHelper;
import app.storage2.StorageFileManager;
import messages.MessageUtils;
import app.viewer.BaseMediaActivity;
import app.viewer.DeleteOperationListener;
import app.viewer.FragmentHostActivity;
import app.viewer.PageChangeListener;
import app.viewer.RefreshRunnable;
import app.viewer2.ImageViewerFragment;
import app.viewer2.MediaGridFragment;
import app.viewer2.VideoFragment;
import media.ScanCallback;
import app.audio.AudioPausable;

import java.io.File;
import java.util.List;

/**
 * Loader id 3 is the one id used by both initLoader in setupContent and destroyLoader in
 * onDestroy, so the two must stay in step.
 */
public class VisualizadorMultimedia extends FragmentHostActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set only when a single item is shown. In that mode onOptionsItemSelected reads it to pick
     * the share MIME type.
     */
    public boolean singleItemIsImage = false;
    /**
     * When true and no explicit initialPosition was given, the first load looks up the row
     * matching fileUri instead of starting at 0.
     */
    public boolean positionFromUri = false;

    /**
     * Obtained in setupContent and used only for loader id 3.
     */
    public LoaderManager loaderManager;
    /**
     * Created in setupContent for collection and URI-list modes and left null in single-item mode.
     * Several methods use that null to tell the modes apart.
     */
    public MediaVisualizadorAdapter mediaAdapter;
    public ViewPager2 viewPager;
    /**
     * Used only in single-item mode; cleared when the pager is used.
     */
    public FrameLayout singleItemContainer;

    // 0: sin contenido, 1: colección del MediaStore, 2: elemento único, 3: lista de URIs
    public int displayMode;

    /**
     * A value of -1 means no requested start position. It is filled from the "kPosVista" extra, or
     * forced to 0 for viewMode 5.
     */
    public int initialPosition;
    /**
     * Saved and restored under "posicionActual". onLoadFinished clamps it into 0..count-1 before
     * moving the pager.
     */
    public int currentPosition;
    /**
     * False until the first load has positioned the pager. onRestoreInstanceState also sets it to
     * true when a saved position exists, so a recreated activity keeps that position rather than
     * recomputing it.
     */
    public boolean positionRestored;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so it only listens
     * while the activity is in the foreground.
     */
    public HeadsetPlugReceiver headsetReceiver;

    public Uri fileUri;

    public ViewPager2.OnPageChangeCallback pageChangeListener;

    /**
     * Set from a multi-item EXTRA_STREAM. setupContent copies it into the MatrixCursor, then
     * clears it and sets it to null.
     */
    public List<Uri> uriList;
    /**
     * Holds the id of the visible item, captured in onRestart. After the collection reloads,
     * onLoadFinished can then reselect that item even if its position has shifted.
     */
    public long savedItemId = -1L;

    /**
     * A value of -1 means no bucket filter, in which case the loader returns every image and video
     * in the collection.
     */
    public long bucketId = -1L;

    /**
     * Broadcast receiver del conector de auriculares: al desconectarlos se pausa cada elemento del adaptador
     */
    public class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionIntent = intent.getAction();
            if (actionIntent != null && actionIntent.equals(Intent.ACTION_HEADSET_PLUG)) {
                // Per ACTION_HEADSET_PLUG, state 0 means unplugged. A missing extra gives -1, so
                // nothing is paused in that case.
                if(intent.getIntExtra("state", -1) == 0) {
                    if (mediaAdapter != null) {
                        for (AudioPausable infoMedio : mediaAdapter.audiosPausables) {
                            infoMedio.pausePlayer();
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts the images and videos the MediaStore knows directly inside the file's folder. When
     * there are fewer than 2, it scans that folder on a background thread so its media gets
     * indexed. Any failure during the query returns quietly without scanning.
     */
    public void scanFolderIfSparse(Uri fileUri) {
        boolean doScan = false;
        Uri externalMediaUri = MediaStore.Files.getContentUri("external");
        // The projection is an aggregate expression aliased NUM, so the query yields a single row
        // with the count.
        final String[] projection = {" COUNT(DISTINCT _data) AS " + "NUM"};
        String dirPath = null;
        Cursor cursor = null;
        try {
            dirPath = fileUri.getPath();
            // A path that already ends in "/" is taken as the folder itself. Otherwise the last
            // segment is cut off, e.g. /sdcard/DCIM/a.jpg becomes /sdcard/DCIM.
            if (!dirPath.endsWith("/")) {
                dirPath = dirPath.substring(0, dirPath.lastIndexOf("/"));
            }
            // The first pattern matches everything under the folder and the second matches
            // anything in a subfolder. Excluding the second keeps only direct children: for
            // /sdcard/DCIM, /sdcard/DCIM/a.jpg counts but /sdcard/DCIM/x/b.jpg does not.
            String[] selectionArgs = {dirPath + "/%", dirPath + "/%" + "/%"};
            // El resolver encierra la selección entre paréntesis, por eso aquí quedan desparejados
            String selection =
                    "media_type=" + String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
                            + " OR " + "media_type=" + String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                            + ") AND " + MediaStore.Files.FileColumns.DATA + " LIKE ? "
                            + " AND (" + MediaStore.Files.FileColumns.DATA + " NOT LIKE ? "
                    ;
            ContentResolver cr = getContentResolver();
            if (cr != null) {
                // Once the resolver wraps the selection, the clause reads (media_type=1 OR
                // media_type=3) AND _data LIKE ? AND (_data NOT LIKE ?).
                cursor = cr.query(externalMediaUri, projection, selection, selectionArgs, null);
            }
            if (cursor != null) {
                int numPos = cursor.getColumnIndex("NUM");
                int numPendientes = 0;
                if (cursor.moveToFirst()) {
                    // The count arrives as a string and is parsed. A parse failure lands in the
                    // catch below, so no scan happens.
                    numPendientes = Integer.valueOf(cursor.getString(numPos));
                }
                cursor.close();
                // A folder with zero or one indexed item is treated as not yet scanned.
                if (numPendientes < 2) {
                    doScan = true;
                }
            }
        }
        catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            // Covers a null path too: endsWith on null throws, and this path returns without
            // scanning.
            return;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (doScan) {
            // FolderScanner runs on a new thread so the UI thread is not blocked. Errors while
            // creating or starting it are ignored.
            ScanCallback callback = new ScanCallback(this, 13);
            try {
                Runnable task = new FolderScanner(getApplicationContext(), dirPath, callback);
                (new Thread(task)).start();
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * When no title can be obtained, an error is shown and "-" is used. The exception is when
     * mediaAdapter.getItemCount() returns 0; then the method returns and the old title stays.
     */
    public void updateTitle(int position) {
        String title = null;
        try {
            // Exceptions from getTitle are swallowed, so they leave title null and fall into the
            // error handling below.
            if (mediaAdapter != null) {
                title = mediaAdapter.getTitle(position, false);
            }
        }
        catch (Exception e) {

        }
        if (title == null) {
            // An empty adapter has nothing to name, so the current title is left untouched and no
            // error message is shown.
            if (mediaAdapter != null && mediaAdapter.getItemCount() == 0) {
                return;
            }
            MessageUtils.showMessage(this, R.string.errorObtenerTitulo);
            title = "-";
        }

        setTitle(title);
    }

    /**
     * Returns the BUCKET_ID of the MediaStore row behind the URI, or -1 when it cannot be found.
     * content URIs are looked up by id, file URIs before Android Q by path, and every other case
     * returns -1 without querying.
     */
    public final long findBucketId(final Uri fileUri) {
        long bucketId = -1L;
        if (fileUri != null) {
            String scheme = fileUri.getScheme();
            if (scheme != null) {
                ContentResolver cr = getContentResolver();
                Uri queryUri = fileUri;
                // On Android Q and later, a URI that StorageFileManager reports as media-store
                // backed is converted with MediaStore.getMediaUri. Any failure or null result
                // leaves the original URI in use.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        && StorageFileManager.getMediaStoreKind(this, fileUri) != 0) {
                    try {
                        queryUri = MediaStore.getMediaUri(this, fileUri);
                    }
                    catch (IllegalArgumentException e) {
                        queryUri = null;
                    }
                    catch (SecurityException se) {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            queryUri = fileUri;
                        }
                        else {
                            queryUri = null;
                        }
                    }
                    if (queryUri == null) {
                        queryUri = fileUri;
                    }
                }
                Uri collUri = MediaUris.getContentUri();
                String [] selectionArgs = null;
                String selection = null;
                String [] projection = new String [] {MediaStore.MediaColumns.BUCKET_ID};
                int sdkVersion = Build.VERSION.SDK_INT;
                // For content URIs the media id is appended to the collection URI, so the query
                // targets a single row. An id of -1 clears cr, which skips the query and returns
                // -1.
                if (cr != null && scheme.equals("content")) {
                    long mediaId = getMediaIdFromUri(queryUri);
                    if (mediaId == -1L) {
                        cr = null;
                    }
                    if (collUri != null) {
                        collUri = ContentUris.withAppendedId(collUri, mediaId);
                    }
                }
                else if (cr != null && scheme.equals("file") && sdkVersion < Build.VERSION_CODES.Q) {
                    String pathToFind = queryUri.getPath();
                    if (pathToFind != null) {
                        selection = MediaStore.Files.FileColumns.DATA + " LIKE ?";
                        selectionArgs = new String[] {
                                "%" + pathToFind + "%"
                        };
                    }
                }
                else {
                    // Covers other schemes and file URIs on Android Q and later, where this path
                    // lookup is not attempted.
                    cr = null;
                }
                if (cr != null && collUri != null) {
                    // The cursor is closed by try-with-resources on every path.
                    try (Cursor cursor = cr.query(collUri, projection, selection, selectionArgs, null)) {
                        if (cursor != null) {
                            // Exactly one row is required. If the substring pattern also matches,
                            // say, a.jpg.bak, the count is 2 and the method returns -1.
                            if (!cursor.isClosed() && cursor.getCount() == 1
                                    && cursor.moveToFirst()) {
                                int columnIndex = cursor.getColumnIndex(projection[0]);
                                if (columnIndex != -1) {
                                    try {
                                        bucketId = cursor.getLong(columnIndex);
                                    }
                                    catch (Exception e) {}
                                }
                            }
                        }
                    }
                }

            }
        }
        return bucketId;
    }

    /**
     * Builds the loader that backs collection mode. It selects every image and video, adds a
     * bucket filter when bucketId is set, and sorts newest-modified first. With bucketId 123 the
     * selection is (media_type=1 OR media_type=3) AND bucket_id=? with the argument "123".
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        Loader<Cursor> loader = null;
        Uri collUri = MediaUris.getContentUri();
        if (collUri != null) {
            loader = new CursorLoader(
                    this,
                    collUri,
                    new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.TITLE,
                            MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.DISPLAY_NAME,
                            MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.ORIENTATION,
                            MediaStore.Files.FileColumns.MIME_TYPE
                    },
                    (bucketId != -1L)
                            ? "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
                            + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                            + ") AND " + MediaStore.MediaColumns.BUCKET_ID + "=?" : "(" + MediaStore.Files.FileColumns.MEDIA_TYPE+"="+String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
                            +" OR " + MediaStore.Files.FileColumns.MEDIA_TYPE+"="+String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) + ")",
                    (bucketId != -1L)
                            ? new String[] { String.valueOf(bucketId)} : null,
                    MediaStore.MediaColumns.DATE_MODIFIED + " DESC"
            );
        }
        else {
            // Without a collection URI this falls back to a bare Loader, whose default
            // implementation loads nothing, so onLoadFinished is never called.
            loader = new Loader<>(this);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (displayMode == 1 && mediaAdapter != null) {
            ContentResolver cr = getContentResolver();
            if (cr != null && cursor != null && !cursor.isClosed()) {
                // Tying the cursor to the collection URI means notifyChange on that URI, as sent
                // from onRestart, makes the CursorLoader reload.
                cursor.setNotificationUri(cr, MediaUris.getContentUri());
            }
            if (cursor != null && !cursor.isClosed()) {
                mediaAdapter.changeCursor(cursor, false, true);
            }

            final int numhijos = mediaAdapter.getItemCount();
            if (numhijos > 0) {
                // First positioning after a load. The start index is initialPosition, or the row
                // matching fileUri, or 0.
                if (!positionRestored) {
                    if (initialPosition <= -1) {
                        if (!positionFromUri) {
                            currentPosition = 0;
                        }
                        else {
                            if (fileUri != null) {
                                Uri queryUri;
                                // Uses the same Android Q conversion as findBucketId, so the id
                                // read here matches the one the bucket was found from.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                        && StorageFileManager.getMediaStoreKind(this, fileUri) != 0) {
                                    queryUri = null;
                                    try {
                                        queryUri = MediaStore.getMediaUri(this, fileUri);
                                    } catch (Exception e) {

                                    }
                                    if (queryUri == null) {
                                        queryUri = fileUri;
                                    }
                                }
                                else {
                                    queryUri = fileUri;
                                }
                                long mediaId = getMediaIdFromUri(queryUri);
                                if (mediaId != -1L) {
                                    currentPosition = mediaAdapter.getPositionForId(mediaId);
                                }
                            }
                            else {
                                currentPosition = 0;
                            }
                        }
                    }
                    else {
                        currentPosition = initialPosition;
                    }
                    // Clamps into range: with 10 items, a requested 15 becomes 9 and -3 becomes 0.
                    // This also covers a lookup that did not find the item.
                    if (currentPosition >= numhijos) {
                        currentPosition = numhijos - 1;
                    }
                    else if (currentPosition < 0) {
                        currentPosition = 0;
                    }
                    if (viewPager != null) {
                        boolean smoothScroll = false;
                        // Jumps directly, without animating through the intervening pages.
                        viewPager.setCurrentItem(currentPosition, smoothScroll);
                    }

                    // Later reloads, such as after a delete or a MediaStore change, take the else
                    // branch and keep the user's place.
                    positionRestored = true;
                }
                else {
                    // savedItemId is set in onRestart. If the item is still present, the pager
                    // follows it to its new index without animation; otherwise it keeps the old
                    // index and scrolls smoothly.
                    boolean smoothScroll = true;
                    if (savedItemId != -1L) {
                        if (mediaAdapter.containsItem(savedItemId)) {
                            int newPos = mediaAdapter.getPositionForId(savedItemId);
                            // For example, a saved item at index 4 that moves to 5 after an
                            // insertion sets currentPosition to 5 and clears savedItemId.
                            if (currentPosition != newPos) {
                                savedItemId = -1L;
                            }
                            currentPosition = newPos;
                            smoothScroll = false;
                        }
                    }
                    // Only an upper bound is needed here. Deleting the last of 8 items while on
                    // index 7 leaves 7 items, so the position becomes 6.
                    if (currentPosition >= numhijos) {
                        currentPosition = numhijos - 1;
                    }
                    if (viewPager != null) {
                        int viewPagerPos = viewPager.getCurrentItem();
                        // setCurrentItem is only called when the page actually differs.
                        if (viewPagerPos != currentPosition) {
                            viewPager.setCurrentItem(currentPosition, smoothScroll);
                        }
                    }
                }
                updateTitle(currentPosition);
            }
            else {
                // An empty result schedules a RefreshRunnable for this activity 350 ms later, on
                // the calling thread's looper.
                new Handler().postDelayed(
                    new RefreshRunnable(this), 350);
            }
        }
        else {
            MessageUtils.showMessage(this, R.string.errorNoEsperadoContactaDesarrollador);
            closeViewer();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Defaults are set before super.onCreate, so any override the superclass calls during that
        // call sees them instead of stale values.
        displayMode = 0;
        initialPosition = -1;
        fileUri = null;
        uriList = null;
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Only created here; registration happens in onResume.
        headsetReceiver = new HeadsetPlugReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only collection mode gets the delete and share menu; the other modes keep the superclass
        // menu.
        if (displayMode == 1) {
            menu.clear();
            getMenuInflater().inflate(R.menu.menu_visualizador_media, menu);
            try {
                // setOptionalIconsVisible makes the overflow items show their icons. It is wrapped
                // in try because MenuBuilder is a restricted support class.
                if (menu instanceof MenuBuilder) {
                    ((MenuBuilder) menu).setOptionalIconsVisible(true);
                }
            } catch (Exception e) {}
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (loaderManager != null && displayMode == 1) {
            // Destroys the loader only in collection mode, the only mode that started it.
            loaderManager.destroyLoader(3);
        }
        loaderManager = null;
        if (viewPager != null && pageChangeListener != null) {
            // The page callback is removed before the adapter is detached, so no callback fires
            // against a cleared adapter.
            viewPager.unregisterOnPageChangeCallback(pageChangeListener);
        }
        if (viewPager != null) {
            viewPager.setAdapter(null);
        }
        viewPager = null;
        pageChangeListener = null;
        mediaAdapter = null;
        if (singleItemContainer != null) {
            singleItemContainer.removeAllViews();
        }
        singleItemContainer = null;
        headsetReceiver = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Uri fileUri = null;
        boolean isImage = false;
        // Single-item mode, or any state without an adapter, uses the values stored by
        // setupContent.
        if (displayMode == 2 || mediaAdapter == null) {
            isImage = singleItemIsImage;
            fileUri = this.fileUri;
        }
        else {
            isImage = false;
            int currentPos = currentPosition;
            Cursor cursor = null;
            // In URI-list mode column 0 of the adapter cursor holds the URI string, as written to
            // "colUriKey" in setupContent. The media type is then queried for that URI. Any
            // failure leaves mediaType at -1, which counts as not an image.
            if (mediaAdapter.usesUriList) {
                int mediaType = -1;
                try {
                    boolean moveOk = GalleryAdapter.moveToPosition(mediaAdapter.cursor, currentPos);
                    if (moveOk) {
                        String uriString = mediaAdapter.cursor.getString(0);
                        Uri uri = Uri.parse(uriString);
                        String [] projection = new String[] {MediaStore.Files.FileColumns.MEDIA_TYPE};
                        cursor = mediaAdapter.queryMedia(mediaAdapter.context, projection, uri);
                        if (cursor != null) {
                            mediaType = cursor.getInt(0);
                        }
                    }
                }
                catch (Exception e) {}
                finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
                if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                    isImage = true;
                }
            }
            else {
                if (GalleryAdapter.moveToPosition(mediaAdapter.cursor, currentPos)) {
                    // In collection mode the MEDIA_TYPE column comes from the loader projection.
                    int colMediaType = mediaAdapter.cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
                    if (colMediaType != -1) {
                        int type = mediaAdapter.cursor.getInt(colMediaType);
                        if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                            isImage = true;
                        }
                    }
                }
            }
            fileUri = mediaAdapter.getUri(currentPosition);
        }
        // These final copies are what the dialog listener and the share branch capture.
        final Uri uriFichero = fileUri;
        final boolean esImagen = isImage;
        if (item.getItemId() == R.id.accionBorrar) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(VisualizadorMultimedia.this,
                            R.style.temaCustomDialogos);
            builder.setTitle(R.string.preguntaBorradoSingular);
            builder.setMessage(R.string.really_quit);
            AlertDialog.Builder dialog = builder.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // The request is stored in pendingOperation before deleteFile is
                            // called. Nothing happens when deleter is null, and errors from
                            // deleteFile are ignored.
                            Uri uri = uriFichero;
                            DeleteOperationListener opListener = new DeleteOperationListener(VisualizadorMultimedia.this);
                            if (deleter != null) {
                                pendingOperation = new BaseMediaActivity.PendingOperation();
                                pendingOperation.uri = uri;
                                pendingOperation.size = -1L;
                                pendingOperation.name = null;
                                pendingOperation.callback = opListener;
                                try {
                                    ((StorageAccessHelper) deleter).deleteFile(VisualizadorMultimedia.this, uri, -1L, null, opListener, moveLauncher);
                                }
                                catch (Exception e) {
                                }
                            }
                        }
                    }).setNegativeButton(R.string.no, null);
            dialog.setIcon(R.drawable.alerta);
            DialogUtils.showDialog(VisualizadorMultimedia.this, dialog.create());
            return true;
        }
        else if (item.getItemId() == R.id.accionCompartir) {
            if (uriFichero == null) {
                return true;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            // Sharing needs a provider URI; if it cannot be built, the tap is consumed and nothing
            // else happens.
            Uri uriProviderFichero = MediaGridFragment.toProviderUri(this, uriFichero);
            if (uriProviderFichero == null) {
                return true;
            }
            if (displayMode == 2 || mediaAdapter == null) {
                intent.setData(uriProviderFichero);
            }
            else {
                intent.setDataAndType(uriProviderFichero, esImagen ? "image/*" : "video/*");
            }
            intent.putExtra(Intent.EXTRA_STREAM, uriProviderFichero);
            // The read grant lets the receiving app open the provider URI. The chooser only starts
            // when some activity resolves the intent.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(Intent.createChooser(intent, getResources().getText(R.string.compartirCon)));
            }
            return true;
        }
        else {
            switch (item.getItemId()) {
                case android.R.id.home: {
                    onBackPressed();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setupContent() {
        super.setupContent();

        loaderManager = LoaderManager.getInstance(this);

        // With only a URI list, the first entry seeds fileUri so that the bucket lookup has
        // something to work with.
        if (fileUri == null && uriList != null && !uriList.isEmpty()) {
            fileUri = uriList.get(0);
        }

        if (displayMode == 0) {
            if (fileUri != null) {
                bucketId = findBucketId(fileUri);
                // A file that belongs to a known bucket opens in collection mode, positioned on
                // that file through positionFromUri.
                if (bucketId != -1L) {
                    displayMode = 1;
                    positionRestored = false;
                    positionFromUri = true;
                }
                else {
                    String scheme = fileUri.getScheme();
                    if (scheme != null) {
                        try {
                            int schemeType = -1;
                            switch (scheme) {
                                case "file":
                                    schemeType = 0;
                                    break;
                                case "content":
                                    schemeType = 1;
                                    break;
                            }
                        switch (schemeType) {
                            case 0: {
                                // Before Android Q a file URI is shown as a one-entry URI list
                                // (mode 3). On Android Q and later it is shown as a single item
                                // (mode 2).
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    displayMode = 3;
                                    File file = null;
                                    boolean isFileLegacy = true;
                                    String path = fileUri.getPath();
                                    if (path != null) {
                                        file = new File(path);
                                        isFileLegacy = file.exists();
                                    }

                                }
                                else {
                                    displayMode = 2;
                                }
                                break;
                            }
                            case 1: {
                                displayMode = 2;
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    try {
                                        boolean searching = true;
                                        boolean isFileLegacy = false;

                                        String path = fileUri.getPath();
                                        File file = null;
                                        if (path != null) {
                                            file = new File(path);
                                            isFileLegacy = file.exists();
                                            if (isFileLegacy) {
                                                searching = false;
                                                fileUri = Uri.fromFile(file);
                                                displayMode = 3;
                                            }
                                        }

                                        if (searching) {
                                            // Ruta real a partir de la columna _data del proveedor
                                            String path2;
                                            try {
                                                String[] projection = {MediaStore.MediaColumns.DATA};
                                                ContentResolver cr = getApplicationContext().getContentResolver();
                                                Cursor cursor;
                                                if (cr != null) {
                                                    try {
                                                        cursor = cr.query(fileUri, projection, null, null, null);
                                                    }
                                                    catch (Exception e) {
                                                        cursor = null;
                                                    }
                                                }
                                                else {
                                                    cursor = null;
                                                }
                                                if (cursor == null) {
                                                    path2 = null;
                                                }
                                                else {
                                                    try {
                                                        cursor.moveToFirst();
                                                        path2 = cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
                                                    }
                                                    finally {
                                                        cursor.close();
                                                    }
                                                }
                                                // An empty _data value counts as no path.
                                                if (path2 != null && path2.isEmpty()) {
                                                    path2 = null;
                                                }
                                            }
                                            catch (Exception e) {
                                                path2 = null;
                                            }
                                            if (path2 != null) {
                                                file = new File(path2);
                                                isFileLegacy = file.exists();
                                                if (isFileLegacy) {
                                                    searching = false;
                                                    fileUri = Uri.fromFile(file);
                                                    displayMode = 3;
                                                }
                                            }
                                        }
                                        // Runs only when neither the URI path nor _data gave an
                                        // existing file.
                                        if (searching) {
                                            String path2 = null;
                                            try {
                                                StorageAccessHelper helper = (StorageAccessHelper) deleter;
                                                path2 = helper.getPathFromUri(this, fileUri);
                                            }
                                            catch (Exception e) {

                                            }
                                            if (path2 != null) {
                                                file = new File(path2);
                                                isFileLegacy = file.exists();
                                                if (isFileLegacy) {
                                                    searching = false;
                                                    fileUri = Uri.fromFile(file);
                                                    displayMode = 3;
                                                }
                                            }
                                        }
                                    }
                                    catch (Exception e) {}
                                }
                                break;
                            }
                        }
                        }
                        catch (Exception e) {
                            // Any failure while classifying the scheme falls back to single-item
                            // mode. URIs with a scheme other than file or content stay in mode 0
                            // and are closed below.
                            displayMode = 2;
                        }
                    }
                }
            }
        }

        final int mode = displayMode;
        // Every mode except collection asks for the shown file, and each listed URI, to be scanned
        // so the MediaStore picks them up. These scans only run when deleter is set.
        if (mode == 0 || mode == 2 || mode == 3) {
            if (uriList != null && !uriList.isEmpty() && mode == 3) {
                fileUri = uriList.get(0);
            }

            if (fileUri != null && deleter != null) {
                FileOperationHelper.scanFile(this, fileUri);
            }

            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (fileUri != null && deleter != null) {
                        scanFolderIfSparse(fileUri);
                    }
                }
            }
            catch (Exception e) {}
            if (deleter != null) {
                if (uriList != null && !uriList.isEmpty()) {
                    for (Uri uri : uriList) {
                        FileOperationHelper.scanFile(this, uri);
                    }
                }
            }
        }
        if (displayMode == 0) {
            closeViewer();
        }

        else if (displayMode != 2) {
            if (singleItemContainer != null) {
                singleItemContainer.setVisibility(View.GONE);
            }
            singleItemContainer = null;
            viewPager = findViewById(R.id.visualizadorContenidoAlbumDirectorio);
            if (viewPager != null) {
                mediaAdapter = new MediaVisualizadorAdapter(VisualizadorMultimedia.this);
                // Keeps one page on each side of the visible page alive.
                viewPager.setOffscreenPageLimit(1);
                viewPager.setAdapter(mediaAdapter);
                pageChangeListener = new PageChangeListener(VisualizadorMultimedia.this);
                viewPager.registerOnPageChangeCallback(pageChangeListener);
                viewPager.setVisibility(View.VISIBLE);

                if (displayMode == 1) {
                    // Starts loader 3, which leads to onCreateLoader and then onLoadFinished.
                    loaderManager.initLoader(3,
                            null, VisualizadorMultimedia.this);
                }
                else if (displayMode == 3) {
                    // A one-column MatrixCursor holds one URI string per row. Setting usesUriList
                    // makes the adapter and onOptionsItemSelected read column 0 as that URI.
                    MatrixCursor cursor = new MatrixCursor(new String[] {"colUriKey"});
                    if (displayMode == 3 && uriList != null && !uriList.isEmpty()) {
                        for (Uri uri : uriList) {
                            cursor.newRow().add("colUriKey", uri.toString());
                        }
                        // The list is cleared once copied, so later code that checks uriList no
                        // longer sees it.
                        uriList.clear();
                        uriList = null;
                    }
                    else if (displayMode == 3
                            && fileUri != null) {
                        cursor.newRow().add("colUriKey", fileUri.toString());
                    }
                    mediaAdapter.usesUriList = true;
                    mediaAdapter.changeCursor(cursor, true, true);
                }
                else {
                    closeViewer();
                }
            }
        }
        else {
            if (viewPager != null) {
                viewPager.setVisibility(View.GONE);
            }
            viewPager = null;
            singleItemContainer = findViewById(R.id.visualizarUnicoFichero);
            // Nothing is shown, and nothing is closed, when the container is missing or fileUri is
            // null.
            if (singleItemContainer != null && fileUri != null) {
                boolean isImage = false;
                String type = null;
                boolean knownType = false;

                Intent intent = getIntent();
                try {
                    type = intent.getType();
                    // charAt(0) throws on both null and empty strings, so either case counts as no
                    // type.
                    char c = type.charAt(0);
                } catch (Exception e) {
                    type = null;
                }
                if (type != null) {
                    if (type.contains("image")) {
                        isImage = true;
                        knownType = true;
                    }
                    else if (type.contains("video")) {
                        isImage = false;
                        knownType = true;
                    }
                }
                if (!knownType) {
                    ContentResolver cr = getContentResolver();
                    try {
                        type = cr.getType(fileUri);
                        char c = type.charAt(0);
                    } catch (Exception e) {
                        type = null;
                    }
                }
                if (type != null) {
                    if (type.contains("image")) {
                        isImage = true;
                        knownType = true;
                    }
                    else if (type.contains("video")) {
                        isImage = false;
                        knownType = true;
                    }
                }
                // A type that is still unknown is treated as an unexpected error and closes the
                // viewer.
                if (!knownType) {
                    MessageUtils.showMessage(this, R.string.errorNoEsperadoContactaDesarrollador);
                    closeViewer();
                }
                else {
                    FragmentManager fragMgr = getSupportFragmentManager();
                    final FragmentTransaction transaction = fragMgr.beginTransaction();
                    Fragment mediaFrag = null;
                    if (isImage) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("uriFichero", fileUri);
                        bundle.putBoolean("flagElementoUnico", true);
                        mediaFrag = new ImageViewerFragment();
                        mediaFrag.setArguments(bundle);
                    }
                    else {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("uriFichero", fileUri);
                        mediaFrag = new VideoFragment();
                        mediaFrag.setArguments(bundle);
                    }
                    transaction.replace(R.id.visualizarUnicoFichero, mediaFrag);
                    // Stored for onOptionsItemSelected, which has no adapter to ask in this mode.
                    singleItemIsImage = isImage;
                    singleItemContainer.setVisibility(View.VISIBLE);
                    transaction.commit();

                    // The file name becomes the title when available. Failures keep the default
                    // title.
                    try {
                        StorageAccessHelper helper = (StorageAccessHelper) deleter;
                        String name = helper.getFileName(this, fileUri);
                        if (name != null && !name.isEmpty()) {
                            setTitle(name);
                        }
                    }
                    catch (Exception e) {

                    }

                }
            }

        }
    }

    @Override
    public int getLayoutResId() {
        // This layout must contain both the pager and the single-item container looked up in
        // setupContent.
        return R.layout.actividad_visualizador_media;
    }

    @Override
    public void parseIntentAction() {
        super.parseIntentAction();

        fileUri = null;
        Intent intent = getIntent();

        if (intent != null) {
            currentPosition = -1;
            switch (viewMode) {
                case 1: {
                    // The bucket id and start position come straight from the extras, so no
                    // MediaStore lookup is needed.
                    bucketId = intent.getLongExtra("kIdColeccion", -1L);
                    initialPosition = intent.getIntExtra("kPosVista", -1);
                    displayMode = 1;
                    break;
                }

                case 5: {
                    // Opens the bucket of the intent's data at index 0, the newest item. If no
                    // bucket is found the mode stays 0, and with fileUri null, setupContent will
                    // close the viewer.
                    initialPosition = 0;
                    displayMode = 1;
                    Uri uri = intent.getData();
                    bucketId = findBucketId(uri);
                    if (bucketId != -1L) {
                        break;
                    }
                    else {
                        displayMode = 0;
                    }
                    break;
                }

                default: {
                    if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                        // A multi-item EXTRA_STREAM makes the single read return null, so the list
                        // form is tried next.
                        fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        if (fileUri == null) {
                            uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        }
                    }
                    else {
                        fileUri = intent.getData();
                    }
                    if (uriList != null && !uriList.isEmpty()) {
                        displayMode = 3;
                    }
                    // An intent with neither a single URI nor a list has nothing to show.
                    if (fileUri == null && uriList == null) {
                        closeViewer();
                    }
                }
            }
        }
        else {
            closeViewer();
        }

    }

    @Override
    public Fragment createFragment() {
        // Returns null; this activity builds its views and fragments itself in setupContent.
        return null;
    }

    /**
     * Only content URIs yield an id, via MediaUris.getMediaId. Every other scheme, and null, gives
     * -1.
     */
    public final long getMediaIdFromUri(Uri uri) {
        long mediaId = -1L;

        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme != null && scheme.equals("content")) {
                mediaId = MediaUris.getMediaId(uri);
            }
        }
        return mediaId;
    }

    /**
     * Leaves the viewer through onBackPressed and then finish. If either throws, the same steps
     * are retried 200 ms later on a Handler, ignoring a NullPointerException from onBackPressed.
     */
    public final void closeViewer() {
        try {
            onBackPressed();
            finish();
        }
        catch(Exception e) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        onBackPressed();
                    }
                    catch (NullPointerException np) {
                    }
                    finish();
                }
            }, 200);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader's cursor is about to be closed, so it is detached from the adapter before the
        // adapter can read it.
        if (displayMode == 1) {
            if(mediaAdapter != null) {
                mediaAdapter.changeCursor(null, false, true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            unregisterReceiver(headsetReceiver);
        }
        catch (java.lang.IllegalArgumentException iae) {

        }

    }

    @Override
    public void onRestart() {
        super.onRestart();

        // Before Android Q, a change is announced on the collection URI so the loader, watching it
        // through setNotificationUri, reloads and picks up files changed while the activity was
        // stopped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ContentResolver cr = getContentResolver();
            if (cr != null) {
                Uri uri = MediaUris.getContentUri();
                if (uri != null) {
                    cr.notifyChange(uri, null);
                }
            }
        }
        if (displayMode == 1) {
            if (mediaAdapter != null) {
                // Remembers which item was visible so that onLoadFinished can reselect it after
                // the reload.
                savedItemId = mediaAdapter.getItemId(currentPosition);
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt("posicionActual", -1);
            // Marking the position as restored makes onLoadFinished keep it rather than
            // recomputing it from the intent.
            if (currentPosition != -1) {
                positionRestored = true;
            }
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so unplug events only pause playback while
        // the viewer is in the foreground.
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("posicionActual", currentPosition);
        super.onSaveInstanceState(outState);
    }

}
