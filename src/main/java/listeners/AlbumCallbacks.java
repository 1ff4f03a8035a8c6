package listeners;

import android.net.Uri;

import app.storage.StorageCallbacks;

import java.util.Map;

/**
 * What a grid asks of the screen that hosts it.
 */
public interface AlbumCallbacks {

    /**
     * Deletes the files, given with their row ids, and tells the listener the result.
     */
    void requestDelete(Map<Uri, Long> collection, StorageCallbacks.ResultListener callback);
}
