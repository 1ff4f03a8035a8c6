package es.telsarix.gestionficheros.tareasAsincronas;

import android.net.Uri;
import android.os.NetworkOnMainThreadException;
import media.FileOperationHelper;

import androidx.fragment.app.FragmentActivity;

import app.storage.StorageAccessHelper;

import java.util.Map;

import permissions.PermissionException;

import result.OperationResult;

/**
 * Borra múltiples ficheros en una {@link android.os.AsyncTask} y el resultado informa si se ha podido completar o no.
 */
public class BorrarMultiplesFicheros extends OperarFicheros {

	public String newName;

	/**
	 * Borra el fichero indicado.
	 *
	 * @return {@code true} si se ha borrado el fichero, o {@code false} en caso contrario.
	 */
	@Override
	public boolean processUri(FragmentActivity activity, Uri uri) {
		if (activity.isFinishing() || isCancelled()) {
			// This exception is used as the abort signal; doInBackground maps it to
			// OPERACION_ABORTADA.
			throw new NetworkOnMainThreadException();
		}

		boolean deleted;
		try {
			// With no storage helper the file counts as not deleted, and no exception is thrown.
			deleted = storage != null && storage.deleteFile(activity, uri, -1L, newName,
					listener, false);
		} catch (SecurityException ex) {
			// The URI is wrapped so that the caller can ask permission for that exact file.
			throw new PermissionException(ex, uri);
		}

		// Only deleted files leave the shared size map, so failed files remain for a retry.
		if (deleted && sizes != null) {
			try {
				sizes.remove(uri);
			} catch (Exception ignore) {}
		}

		// The media scanner is notified even when deletion failed, and its errors are ignored.
		try {
			StorageAccessHelper.notificarAlMediaScannerAndroid(activity, uri);
		} catch (Exception ignore) {}

		FileOperationHelper.scanFile(activity, uri);
		return deleted;
	}

	@Override
	public void finishOperation(FragmentActivity activity, OperationResult result) {
		if (listener != null) {
			listener.onDeleteResult(result, null);
		}
	}

	@Override
	public void beforeOperation() { }

	/**
	 * Constructor con el mínimo de datos necesarios.
	 *
	 * @param activity Instancia de la activity actual.
	 * @param settings Accesos a los recursos de almacenamiento y preferencias.
	 * @param operationType Tipo de operación que se debe realizar.
	 * @param sizes   Mapa que asocia Uris con su tamaño.
	 * @param newName Nombre que se pasa a la operación de borrado.
	 */
	public BorrarMultiplesFicheros(FragmentActivity activity, StorageAccessHelper settings,
			int operationType, Map<Uri, Long> sizes, String newName) {
		super(activity, settings, operationType, sizes);
		this.newName = newName;
	}
}
