/*
 * Moves each file: it reads the source's display name, copies the file under that name through the
 * storage helper, then deletes the original. A file counts as done only when both the copy and the
 * delete succeed. The media scanner is told about the new and the original URI, and
 * finishOperation empties the size map before reporting to the listener.
 */
package es.telsarix.gestionficheros.tareasAsincronas;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.NetworkOnMainThreadException;
import android.provider.OpenableColumns;
import media.FileOperationHelper;

import androidx.fragment.app.FragmentActivity;

import app.storage.StorageAccessHelper;

import permissions.PermissionException;

import result.OperationResult;

import app.storage2.StorageFileManager;

/**
 * Copia o mueve múltiples ficheros de una ubicación a otra en una {@link android.os.AsyncTask}.
 */
public class CopiarMoverMultiplesFicheros extends OperarFicheros {

	@Override
	public boolean processUri(FragmentActivity activity, Uri uri) {
		if (activity.isFinishing() || isCancelled()) {
			// doInBackground catches this exception and returns OPERACION_ABORTADA, stopping the
			// whole batch.
			throw new NetworkOnMainThreadException();
		}

		ContentResolver contentResolver = activity.getContentResolver();
		Uri copyUri = null;
		String nameOrigin = null;
		if (contentResolver != null) {
			try (Cursor cursor = contentResolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
				// Only a single-row result is trusted for the name; otherwise nameOrigin stays
				// null.
				if (cursor != null && !cursor.isClosed() && cursor.getCount() == 1) {
					if (cursor.moveToFirst()) {
						int colIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
						if (colIndex != -1) {
							nameOrigin = cursor.getString(colIndex);
						}
					}
				}
			}
			// For file URIs the last path segment serves as the name when the query gives none.
			if (nameOrigin == null && StorageFileManager.isFileUri(uri)) {
				try {
					nameOrigin = uri.getLastPathSegment();
				} catch (Exception ignore) {}
			}
		}

		boolean copyOK = false;
		if (nameOrigin != null && storage != null) {
			Uri newUri = storage.copyFile(activity, uri, null, null,
					null, null, nameOrigin, false, listener);

			if (newUri != null) {
				boolean removed;
				try {
					removed = storage.deleteFile(activity, uri, -1L, null, listener, true);
				} catch (SecurityException ex) {
					// Wrapping keeps the URI, so doInBackground can store it as pendingUri and
					// return FALTAN_PERMISOS.
					throw new PermissionException(ex, uri);
				}
				if (removed) {
					copyUri = newUri;
				}
			}
			// A copy whose original could not be deleted leaves copyUri null, so the file reports
			// failure and the copy is not scanned.
			copyOK = copyUri != null;
		}

		if (copyUri != null) {
			try {
				StorageAccessHelper.notificarAlMediaScannerAndroid(activity, copyUri);
			} catch (Exception ignore) {}
			FileOperationHelper.scanFile(activity, copyUri);
		}

		try {
			StorageAccessHelper.notificarAlMediaScannerAndroid(activity, uri);
		} catch (Exception ignore) {}

		FileOperationHelper.scanFile(activity, uri);
		return copyOK;
	}

	@Override
	public void finishOperation(FragmentActivity activity, OperationResult result) {
		if (sizes != null) {
			// Safe to clear here because doInBackground iterates over its own copy of this map.
			sizes.clear();
		}

		if (listener != null) {
			listener.onDeleteResult(result, null);
		}
	}

	@Override
	public void beforeOperation() { }

	/**
	 * Constructor vacío.
	 */
	protected CopiarMoverMultiplesFicheros() {
		super(null, null, 0, null);
	}
}
