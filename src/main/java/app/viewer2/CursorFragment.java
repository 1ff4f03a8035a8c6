package app.viewer2;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import listeners.AlbumCallbacks;

/**
 * Base for fragments that load a Cursor through a loader and reload when resumed.
 */
public abstract class CursorFragment extends Fragment implements o0.a_2.a_3<Cursor> {

    /**
     * Set only when the host context implements AlbumCallbacks, and cleared again on detach.
     */
    public AlbumCallbacks callbacks;

    public boolean needsReload;

    public o0.a_2 loaderManager;

    public abstract int getLayoutId();
    public abstract void setupAdapter();
    public abstract int getLoaderId();

    // Called on every resume except the first one.
    public void notifyMediaChanged() {
    }

    @Override
    public void N(final  Bundle savedInstanceState) {
        super.N(savedInstanceState);
        this.loaderManager = o0.a_2.c(this);
        // False until the first resume, so notifyMediaChanged is skipped the first time.
        this.needsReload = false;
    }

    @Override
    public View O(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        ViewGroup root =
                (ViewGroup) inflater.inflate(getLayoutId(), container, false);
        return root;
    }

    @Override
    public void L(
            final Bundle savedInstanceState) {
        G = true;
        this.setupAdapter();
        final int loaderId = getLoaderId();
        // A loader id of -1 means the subclass loads nothing.
        if (loaderId != -1) {
            this.loaderManager.d(loaderId, null, this);
        }
    }

    @Override
    public void P() {
        final int loaderId = getLoaderId();
        if (loaderId != -1) {
            final o0.a_2 manager = this.loaderManager;
            if (manager != null) {
                // Destroys the loader on teardown; the manager can still be null if creation never
                // ran.
                manager.a(loaderId);
            }
        }
        G = true;
    }

    @Override
    public void R() {
        G = true;
        if (callbacks != null) {
            callbacks = null;
        }
    }

    @Override
    public void U() {
        G = true;
        // The first resume only arms the flag, and every resume after it reports a media change.
        if (this.needsReload) {
            notifyMediaChanged();
        }
        this.needsReload = true;
    }

    @Override
    public void M(final Context context) {
        super.M(context);
        if (context instanceof AlbumCallbacks) {
            this.callbacks = (AlbumCallbacks) context;
        }
    }
}
