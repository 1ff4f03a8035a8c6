/*
 * Abstract grid of image and video rows, newest first, loaded through the RecyclerCursorFragment
 * loader and drawn by an ElementosMultimediaAdapter. The touch listener's click callback starts a
 * selection and toggles items, keeping the chosen URIs and their row ids in an ordered map that is
 * shared with the adapter. That selection opens an ActionMode offering delete and share. Outside a
 * selection, the long-click callback either returns the item as the activity result (when
 * visualize is false) or opens VisualizadorMultimedia at that position. Each finished load and
 * each media change clears the selection, and a reload that leaves the grid empty closes the
 * screen.
 */
package app.viewer2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;

import app.storage.StorageCallbacks;
import app.storage2.StorageFileManager;

import com.ixnolio.simplestgallery.R;
import com.ixnolio.simplestgallery.VisualizadorMultimedia;
import com.ixnolio.simplestgallery.adapters.ElementosMultimediaAdapter;
import com.ixnolio.simplestgallery.adapters.GalleryAdapter;

import dialogs.DialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import listeners.AlbumCallbacks;
import listeners.ItemClickListener;

import result.OperationResult;

import touch.GalleryTouchListener;

public abstract class MediaGridFragment extends RecyclerCursorFragment implements ActionMode.Callback {
    /**
     * Non-null while the contextual bar is open; toggleSelection ignores taps while it is null,
     * and onDestroyActionMode resets it.
     */
    public ActionMode actionMode;
    /**
     * Selected URIs mapped to adapter row ids in tap order; the adapter is handed this same map so
     * it can mark selected cells.
     */
    public Map<Uri, Long> selectedItems;
    /**
     * True from the first selecting tap until the action mode ends; it decides whether the
     * long-click callback toggles an item or opens it.
     */
    public boolean selectionActive;
    /**
     * Set by each new loader; the first result after that counts as the initial fill, and only
     * later results run the empty-grid check.
     */
    public boolean firstLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.selectedItems = new LinkedHashMap<>();
        this.selectionActive = false;
    }

    /**
     * -1 is the "no collection" value; the viewer intent carries kIdColeccion only for other
     * values.
     */
    public long getCollectionId() {
        return -1L;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        this.firstLoad = true;
        return super.onCreateLoader(id, args);
    }

    @Override
    public int getLoaderId() {
        return 2;
    }

    @Override
    public int getLayoutId() {
        return R.layout.listado_multimedia;
    }

    @Override
    public void notifyMediaChanged() {
        super.notifyMediaChanged();
        clearSelection();
    }

    @Override
    public String getSortOrder() {
        return "date_modified DESC";
    }

    @Override
    public String[] getProjection() {
        return new String[]{"_id", "title", "media_type", "_display_name", "date_modified", "orientation", "mime_type"};
    }

    @Override
    public String getSelection() {
        // In MediaStore, media_type 1 is image and 3 is video; no arguments are bound.
        return "(media_type=1 OR media_type=3)";
    }

    @Override
    public String[] getSelectionArgs() {
        return null;
    }

    @Override
    public GalleryAdapter createAdapter() {
        FragmentActivity activity = getActivity();
        // Without an activity, no adapter is made and null is returned.
        if (activity != null) {
            return new ElementosMultimediaAdapter(activity);
        }
        return null;
    }

    @Override
    public int getRecyclerViewId() {
        return R.id.galeriaMedia;
    }

    @Override
    public int getColumnCount() {
        return getResources().getInteger(R.integer.columnasListadoElementosAlbum);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        if (this.firstLoad) {
            this.firstLoad = false;
        } else {
            // an empty list after a reload closes the screen
            new Handler().postDelayed(new Runnable() {
                @Override
                public synchronized void run() {
                    GalleryAdapter adapter = MediaGridFragment.this.adapter;
                    if (adapter != null && adapter.getItemCount() == 0) {
                        final FragmentActivity activity = getActivity();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        try {
                            activity.onBackPressed();
                            activity.finish();
                        } catch (Exception e) {
                            // The retry goes through BackPressRunnable, which still finishes the
                            // activity even if its own back press throws.
                            new Handler().postDelayed(new BackPressRunnable(MediaGridFragment.this), 200L);

                        }
                    }
                }
            }, 300L);
        }
        // Any reload drops the selection, since the stored positions and URIs come from the old
        // cursor.
        clearSelection();
    }

    @Override
    public void setupAdapter() {
        super.setupAdapter();
        Context context = getContext();
        if (context != null) {
            // Reset here because the touch listener is rebuilt each time the adapter is set up.
            this.selectionActive = false;
            GalleryTouchListener galleryTouchListener = new GalleryTouchListener(context, recyclerView, new ItemClickListener() {
                @Override
                public void onItemLongClick(View view, int position) {
                    // During a selection, this callback toggles the item just as a click does,
                    // instead of opening it.
                    if (MediaGridFragment.this.selectionActive) {
                        toggleSelection(MediaGridFragment.this, position);
                        return;
                    }
                    FragmentActivity activity = MediaGridFragment.this.getActivity();
                    if (activity != null) {
                        // With visualize false, the tapped item is returned as the activity result
                        // rather than opened; a negative position does nothing.
                        if (!MediaGridFragment.this.visualize) {
                            if (position >= 0) {
                                Intent intent = new Intent();
                                GalleryAdapter adapter = MediaGridFragment.this.adapter;
                                Uri uri = null;
                                if (position > -1) {
                                    uri = GalleryAdapter.getUri(adapter.cursor, position);
                                }
                                if (uri != null) {
                                    // file URIs are turned into FileProvider content URIs so the
                                    // caller can read them through the permission granted below.
                                    uri = MediaGridFragment.toProviderUri(activity, uri);
                                }
                                if (uri != null) {
                                    intent.setDataAndType(uri, "*/*");
                                    // The flag grants read permission on the returned URI; without
                                    // a URI the result is cancelled.
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    activity.setResult(Activity.RESULT_OK, intent);
                                } else {
                                    activity.setResult(Activity.RESULT_CANCELED, intent);
                                }
                                activity.finish();
                                return;
                            }
                            return;
                        }
                        // -1 opens the viewer with no start position; any other position is passed
                        // on as kPosVista when an adapter exists.
                        if (position >= -1) {
                            final Intent intent = new Intent(activity, VisualizadorMultimedia.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            if (getCollectionId() != -1) {
                                intent.putExtra("kIdColeccion", getCollectionId());
                            }
                            if (position != -1 && MediaGridFragment.this.adapter != null) {
                                intent.putExtra("kPosVista", position);
                            }
                            intent.setType("*/*");
                            activity.startActivity(intent);
                        }
                    }
                }

                @Override
                public void onItemClick(View view, int position) {
                    // The first tap starts a selection with a fresh map and opens the action mode,
                    // which only happens from an AppCompatActivity; the same tap is then toggled.
                    if (!MediaGridFragment.this.selectionActive) {
                        MediaGridFragment.this.selectedItems = new LinkedHashMap<>();
                        MediaGridFragment.this.selectionActive = true;
                        if (MediaGridFragment.this.actionMode == null) {
                            FragmentActivity activity = MediaGridFragment.this.getActivity();
                            if (activity != null && (activity instanceof AppCompatActivity)) {
                                MediaGridFragment.this.actionMode = ((AppCompatActivity) activity).startSupportActionMode(MediaGridFragment.this);
                            }
                        }
                    }
                    toggleSelection(MediaGridFragment.this, position);
                }
            });
            this.scrollListener = galleryTouchListener;
            this.recyclerView.addOnItemTouchListener(galleryTouchListener);
        }
    }

    public final void clearSelection() {
        // Finishing the mode triggers onDestroyActionMode, which resets the flag, clears the map
        // and redraws the adapter; the map is also cleared here for when no mode is open.
        ActionMode actionMode = this.actionMode;
        if (actionMode != null) {
            actionMode.setTitle("");
            this.actionMode.finish();
        }
        Map<Uri, Long> map = this.selectedItems;
        if (map != null) {
            map.clear();
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item != null) {
            int itemId = item.getItemId();
            if (itemId == R.id.accionBorrar) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.temaCustomDialogos);
                    builder.setTitle(R.string.preguntaBorrado);
                    builder.setMessage(R.string.really_quit);
                    // Deletion runs only after confirmation and hands the live selection map to
                    // the hosting callbacks; with no callbacks set, nothing happens.
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AlbumCallbacks callbacks = MediaGridFragment.this.callbacks;
                            if (callbacks != null) {
                                callbacks.requestDelete(selectedItems, new StorageCallbacks.ResultListener() {
                                    @Override
                                    public void onDeleteResult(OperationResult res, List<Uri> leftOvers) {
                                    }
                                    @Override
                                    public void onCreateResult(boolean success, long albumId, Uri mediaFileUri) {
                                    }
                                    @Override
                                    public void onRenameResult(boolean success, long albumId, Uri mediaFileUri) {
                                    }
                                    @Override
                                    public void onMoveResult(boolean success, long albumId, long albumDestinoId, Uri mediaFileUri, Uri destinationFileUri) {
                                    }

                                });
                            }
                        }
                    }).setNegativeButton(R.string.no, null);
                    builder.setIcon(R.drawable.alerta);
                    DialogUtils.showDialog(activity, builder.create());
                }
                return true;
            } else if (itemId == R.id.accionCompartir) {
                if (this.selectedItems != null) {
                    Iterator<Uri> it = this.selectedItems.keySet().iterator();
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        // Each selected URI is converted and null results are dropped; the chooser
                        // opens only when some app can take ACTION_SEND_MULTIPLE, otherwise the
                        // tap does nothing.
                        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        intent.setType("*/*");
                        // The flag grants the receiving app read access to the shared URIs.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        ArrayList<Uri> uris = new ArrayList<>();
                        while (it.hasNext()) {
                            Uri uri = toProviderUri(activity, it.next());
                            if (uri != null) {
                                uris.add(uri);
                            }
                        }
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivity(Intent.createChooser(intent, getResources().getText(R.string.compartirCon)));
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_listado_elementos_album, menu);
        try {
            // This shows icons in the action mode overflow menu; any failure just
            // leaves them hidden.
            if (menu instanceof MenuBuilder) {
                ((MenuBuilder) menu).setOptionalIconsVisible(true);
            }
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu needs no update.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Called however the mode closes; the cleared map is handed back to the adapter, and a
        // full redraw removes all selection marks.
        this.actionMode = null;
        this.selectionActive = false;
        this.selectedItems.clear();
        ElementosMultimediaAdapter adapter = (ElementosMultimediaAdapter) this.adapter;
        adapter.selectedItems = this.selectedItems;
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds or removes the URI at position, keyed by URI with the adapter's row id as value, then
     * titles the bar "selected / total". For example, selecting a third item in a 120-row cursor
     * gives "3 / 120"; with a missing or closed cursor the title is just "3". Removing the last
     * item clears the selection and closes the mode. Taps with no URI or no open mode are ignored.
     */
    public static void toggleSelection(MediaGridFragment fragment, int position) {
        long id = fragment.adapter.getItemId(position);
        Uri uri = null;
        if (position > -1) {
            uri = GalleryAdapter.getUri(fragment.adapter.cursor, position);
        }
        if (uri == null || fragment.actionMode == null) {
            return;
        }
        if (fragment.selectedItems.containsKey(uri)) {
            fragment.selectedItems.remove(uri);
        } else {
            fragment.selectedItems.put(uri, id);
        }
        int selectedSize = fragment.selectedItems.size();
        if (selectedSize > 0) {
            String sizeTotal = null;
            // The cursor reference is read under the adapter's lock, and it is counted only while
            // still open.
            synchronized (fragment) {
                if (fragment.adapter != null && fragment.adapter.getItemCount() > 0) {
                    GalleryAdapter current = fragment.adapter;
                    Cursor c;
                    synchronized (current) {
                        c = current.cursor;
                    }
                    if (c != null && !c.isClosed()) {
                        sizeTotal = String.valueOf(c.getCount());
                    }
                }
            }
            fragment.actionMode.setTitle(sizeTotal == null ? String.valueOf(selectedSize) : selectedSize + " / " + sizeTotal);
        } else {
            fragment.clearSelection();
        }
        ElementosMultimediaAdapter adapter = (ElementosMultimediaAdapter) fragment.adapter;
        adapter.selectedItems = fragment.selectedItems;
        // -1 redraws the whole grid; any other position redraws only that cell.
        if (position == -1) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyItemRangeChanged(position, 1);
        }
    }

    /**
     * Turns file URIs into content URIs from the app's FileProvider authority so that other apps
     * can read them under a grant. Other URIs, and any file the provider fails to map, are
     * returned unchanged, and null stays null.
     */
    public static Uri toProviderUri(FragmentActivity activity, Uri srcUri) {
        if (srcUri != null && StorageFileManager.isFileUri(srcUri)) {
            try {
                File f = new File(srcUri.getPath());
                return FileProvider.getUriForFile(activity, "com.ixnolio.simplestgallery.proveedor", f);
            } catch (Exception e) {
            }
        }
        return srcUri;
    }
}
