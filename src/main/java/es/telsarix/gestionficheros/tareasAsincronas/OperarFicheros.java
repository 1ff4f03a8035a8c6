package es.telsarix.gestionficheros.tareasAsincronas;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.NetworkOnMainThreadException;

import androidx.fragment.app.FragmentActivity;

import app.storage.StorageAccessHelper;

import conflicts.NameConflictException;

import java.util.HashMap;
import java.util.Map;

import permissions.PermissionException;

import result.OperationResult;

/**
 * Archivo que contiene funcionalidad común a las clases que realizan operaciones con una lista de ficheros.
 */
public abstract class OperarFicheros extends OperarFicherosComun<Integer> {

	/**
	 * Precondiciones previas a iterar ficheros para evaluarlos.
	 */
	public abstract void beforeOperation();

	/**
	 * Ejecución con la copia o borrado del fichero seleccionado.
	 *
	 * @param activity Actividad que se debe usar en el parámetro.
	 * @param uri      Uri del fichero en cuestión.
	 * @return {@code true} si la operación ha concluido con éxito, o {@code false} en caso contrario
	 */
	public abstract boolean processUri(FragmentActivity activity, Uri uri);

	/**
	 * Mapa que asocia las Uris de los ficheros a procesar con su tamaño.
	 */
	public Map<Uri, Long> sizes;

	/**
	 * Configura la barra de progreso
	 */
	@Override
	public void setupProgress() {
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Progress is a percentage from 0 to 100, fed by doInBackground.
		progressDialog.setMax(100);
		progressDialog.setProgress(0);
	}

	/**
	 * Realiza el borrado o copia de cada fichero puntualmente dentro de la tarea.
	 *
	 * @param params Sin uso en esta tarea.
	 * @return Resultado de la operación, indicando en caso de error el tipo del mismo.
	 */
	@Override
	public OperationResult doInBackground(Void... params) {
		OperationResult result = OperationResult.ERROR;
		if (isCancelled()) {
			// Cancellation before starting returns null instead of a result.
			return null;
		}
		if (sizes != null) {
			int totalFiles = sizes.size();
			// beforeOperation runs only when a size map exists, and it runs before the activity is
			// checked.
			beforeOperation();
			// Se itera sobre una copia porque el mapa original se modifica dentro del bucle
			int currentFiles = 0;
			boolean currentResult;
			boolean success = true;
			// Subclasses may remove entries from sizes while the loop runs.
			Map<Uri, Long> sizesCopy = new HashMap<>(sizes);
			FragmentActivity activity = activityRef != null ? activityRef.get() : null;
			if (activity != null && !activity.isFinishing() && !isCancelled()) {
				for (Uri uri : sizesCopy.keySet()) {
					try {
						currentResult = processUri(activity, uri);
						currentFiles++;
						if (success && currentResult) {
							success = true;
						} else {
							success = false;
						}
					} catch (SecurityException ex) {
						operate = false;
						if (ex instanceof PermissionException) {
							pendingUri = ((PermissionException) ex).uri;
						}
						// A missing permission stops the batch at once; operate=false makes
						// onPostExecute show usage tips for pendingUri.
						return OperationResult.FALTAN_PERMISOS;
					} catch (NameConflictException nameConflictException) {
						return OperationResult.CONFLICTO_NOMBRE;
					} catch (NetworkOnMainThreadException abortException) {
						return OperationResult.OPERACION_ABORTADA;
					} catch (Exception ex) {
						// Unexpected errors cancel the task, so onPostExecute is not called and no
						// message is shown.
						cancel(true);
						return result;
					}

					// Incremento el progreso con los ficheros completados a medida que se realiza la copia o borrado de cada uno
					publishProgress(currentFiles * 100 / totalFiles);
				}
				sizesCopy.clear();
				// A single false from processUri turns the batch result into ERROR, although the
				// remaining files are still processed.
				if (success) {
					result = OperationResult.EXITO;
				}
				return result;
			}
		}
		cancel(true);
		return null;
	}

	@Override
	public void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		if (progressDialog != null) {
			progressDialog.setProgress(progress[0]);
		}
	}

	/**
	 * Constructor.
	 *
	 * @param activity Instancia de la activity actual.
	 * @param settings Accesos a los recursos de almacenamiento y preferencias.
	 * @param operationType Tipo de operación que se debe realizar.
	 * @param sizes    Mapa que asocia Uris con su tamaño.
	 *
	 */
	public OperarFicheros(FragmentActivity activity, StorageAccessHelper settings,
			int operationType, Map<Uri, Long> sizes) {
		super(activity, settings, operationType);
		this.sizes = sizes;
	}
}
