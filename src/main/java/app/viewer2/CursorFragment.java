/*
 * Base for fragments that inflate a layout and feed one cursor loader, with this fragment as the
 * loader's callbacks. After onCreate obtains the LoaderManager, onActivityCreated calls
 * setupAdapter before initLoader, and onDestroy destroys the loader; a loader id of -1 skips both.
 * needsReload is cleared in onCreate, which lets onResume skip notifyMediaChanged on the first
 * resume after creation.
 */
package app.viewer2;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import listeners.AlbumCallbacks;

public abstract class CursorFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set in onAttach only when the host implements AlbumCallbacks, and cleared in onDetach, so it
     * is null while the fragment is detached.
     */
    public AlbumCallbacks callbacks;

    public boolean needsReload;

    public LoaderManager loaderManager;

    public abstract int getLayoutId();
    public abstract void setupAdapter();
    public abstract int getLoaderId();

    // Called on every resume except the first one.
    public void notifyMediaChanged() {
    }

    @Override
    public void onCreate(final  Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.loaderManager = LoaderManager.getInstance(this);
        this.needsReload = false;
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        // RecyclerCursorFragment overrides this to also look up its RecyclerView in the inflated
        // layout.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onActivityCreated(
            final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setupAdapter();
        final int loaderId = getLoaderId();
        if (loaderId != -1) {
            this.loaderManager.initLoader(loaderId, null, this);
        }
    }

    @Override
    public void onDestroy() {
        final int loaderId = getLoaderId();
        if (loaderId != -1) {
            final LoaderManager manager = this.loaderManager;
            if (manager != null) {
                manager.destroyLoader(loaderId);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (callbacks != null) {
            callbacks = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.needsReload) {
            notifyMediaChanged();
        }
        this.needsReload = true;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof AlbumCallbacks) {
            this.callbacks = (AlbumCallbacks) context;
        }
    }
}
