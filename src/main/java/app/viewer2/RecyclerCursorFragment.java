/*
 * Shows a cursor as a grid in a RecyclerView, with subclasses giving the layout ids, column count,
 * adapter and query parts. onCreateView inflates the view and finds its RecyclerView. The base
 * class's onActivityCreated then calls setupAdapter, which needs that view, and starts the loader.
 * onCreateLoader builds a CursorLoader over MediaUris.getContentUri(). Each result passes through
 * onLoadFinished to setCursor, which subclasses may override to reshape the cursor before the
 * adapter gets it.
 */
package app.viewer2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnolio.simplestgallery.adapters.GalleryAdapter;

import media.MediaUris;

public abstract class RecyclerCursorFragment extends CursorFragment {

    /**
     * Read from the "kFmodoVisualizar" argument and true when that is absent. AlbumsFragment uses
     * it to choose between opening an album and returning a result to the host.
     */
    public boolean visualize = true;
    public RecyclerView recyclerView;
    public RecyclerView.OnItemTouchListener scrollListener;
    public GalleryAdapter adapter;

    public abstract int getRecyclerViewId();
    public abstract int getColumnCount();

    public abstract String[] getProjection();
    public abstract String getSelection();
    public abstract String[] getSelectionArgs();
    public abstract String getSortOrder();

    public abstract GalleryAdapter createAdapter();

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        // Replaces the base inflation so the RecyclerView can be looked up; without it,
        // setupAdapter would find no view and make no adapter.
        ViewGroup root =
                (ViewGroup) inflater.inflate(getLayoutId(), container, false);

        if (root != null) {
            this.recyclerView = root.findViewById(getRecyclerViewId());
        }
        return root;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment adds items to the options menu of its activity.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener is removed and the adapter detached before the fields are cleared, so the
        // old RecyclerView no longer points at either.
        if ((this.recyclerView != null) &&
                (this.scrollListener != null)) {
                recyclerView.removeOnItemTouchListener(this.scrollListener);
        }
        this.scrollListener = null;
        if (this.recyclerView != null) {
            this.recyclerView.setAdapter(null);
        }
        this.adapter = null;
        this.recyclerView = null;
    }

    @Override
    public void onCreate(final  Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        if (arguments != null) {
            this.visualize = arguments.getBoolean("kFmodoVisualizar", true);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        FragmentActivity activity = getActivity();
        Uri uri = MediaUris.getContentUri();
        Loader<Cursor> loader =
                (activity != null && uri != null) ?
                        new CursorLoader(activity, uri, this.getProjection(), this.getSelection(), this.getSelectionArgs(), this.getSortOrder()) :
                        new Loader<Cursor>(activity);
        return loader;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, Cursor cursor) {
        Context context = getContext();
        if (context != null) {
            final ContentResolver contentResolver = context.getContentResolver();
            // Registering the content URI lets the cursor be told when notifyChange is called for
            // that URI, as notifyMediaChanged does before Q.
            if (contentResolver != null && cursor != null && !cursor.isClosed()) {
                cursor.setNotificationUri(contentResolver, MediaUris.getContentUri());
            }
        }
        this.setCursor(loader, cursor);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        GalleryAdapter galleryAdapter = this.adapter;
        if (galleryAdapter != null) {
            galleryAdapter.swapCursor(null, false, true);
        }
    }

    @Override
    public void setupAdapter() {
        final Context context = getContext();
        if (context != null && this.recyclerView != null) {
            this.adapter = createAdapter();
            // The column count is read on each setup, so it follows the resources of the current
            // configuration.
            GridLayoutManager layoutManager = new GridLayoutManager(context, getColumnCount());
            this.recyclerView.setHasFixedSize(false);
            this.recyclerView.setLayoutManager(layoutManager);
            this.recyclerView.setAdapter(this.adapter);
        }
    }

    /**
     * Default path: the loaded cursor goes to the adapter as is. A null or closed cursor is
     * ignored, and the adapter keeps the previous one.
     */
    public void setCursor(final Loader<Cursor> loader, Cursor cursor) {
        GalleryAdapter galleryAdapter = this.adapter;
        if (galleryAdapter != null && cursor != null && !cursor.isClosed()) {
            galleryAdapter.swapCursor(cursor, false, true);
        }
    }

    @Override
    public void notifyMediaChanged() {
        // Before Q, each resume after the first sends a change notice for the content URI, which
        // reaches cursors registered in onLoadFinished. From Q on nothing is done.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            final Context context = getContext();
            if (context != null) {
                final ContentResolver contentResolver = context.getContentResolver();
                if (contentResolver != null) {
                    Uri uri = MediaUris.getContentUri();
                    if (uri != null) {
                        contentResolver.notifyChange(uri, null);
                    }
                }
            }
        }
    }
}
