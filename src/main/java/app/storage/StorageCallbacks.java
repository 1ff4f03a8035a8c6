package app.storage;

import android.net.Uri;

import java.util.List;

/**
 * Callbacks que se ejecutan en función de que se finalicen las diferentes operaciones de fichero en segundo plano.
 */
public interface StorageCallbacks {

    // Result Listeners
    interface ResultListener {
        /**
         * Each result method reports success together with the affected media id and uri.
         */
        void onRenameResult(boolean res, long destId, Uri destination);
        void onCreateResult(boolean res, long destId, Uri destination);
        /**
         * successId can be null, and single deletions always pass null.
         */
        void onDeleteResult(result.OperationResult res, List<Uri> successId);
        void onMoveResult(boolean res, long destId, long sourceId, Uri sourceUri, Uri destUri);
    }
}
