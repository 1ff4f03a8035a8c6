package app.viewer;

import android.net.Uri;

import com.ixnolio.simplestgallery.VisualizadorMultimedia;

import result.OperationResult;
import app.storage.StorageCallbacks;

import java.util.List;

/**
 * Listener of the deletion of files from the viewer
 */
public class DeleteOperationListener implements StorageCallbacks.ResultListener {

    public final VisualizadorMultimedia viewer;

    public DeleteOperationListener(
            VisualizadorMultimedia viewer) {
        this.viewer = viewer;
    }

    @Override
    public void onDeleteResult(OperationResult result, List<Uri> errorItems) {
        // Permission, abort and name-conflict results leave the viewer open; every other result
        // closes it in open mode 2.
        if ((result != OperationResult.FALTAN_PERMISOS) &&
                (result != OperationResult.OPERACION_ABORTADA) &&
                (result != OperationResult.CONFLICTO_NOMBRE)) {
            if (viewer.displayMode == 2) {
                viewer.finish();
            }
        }
    }

    @Override
    public void onMoveResult(boolean success, long size, long date, Uri src, Uri dst) {
        // No se espera el resultado del éxito de la acción
    }

    @Override
    public void onRenameResult(boolean success, long size, Uri src) {
        // No se espera el resultado del éxito de la acción
    }

    @Override
    public void onCreateResult(boolean success, long size, Uri src) {
        // No se espera el resultado del éxito de la acción
    }
}
