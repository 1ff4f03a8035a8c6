package es.telsarix.gestionficheros.tareasAsincronas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import media.FileOperationHelper;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import app.storage.StorageAccessHelper;
import app.storage.StorageCallbacks;

import com.ixnolio.simplestgallery.R;

import dialogs.DialogUtils;

import java.lang.ref.WeakReference;

import messages.MessageUtils;

import result.OperationResult;

import app.storage2.StorageFileManager;

/**
 * Archivo que contiene funcionalidad común a las clases que realizan operaciones con una lista de ficheros.
 */
public abstract class OperarFicherosComun<T> extends AsyncTask<Void, T, OperationResult> implements LifecycleObserver {

	/**
	 * Actividad que realiza la operación.
	 */
	public final WeakReference<FragmentActivity> activityRef;

	// Listener implementado.
	public StorageCallbacks.ResultListener listener;

	/**
	 * Configuración de acceso a preferencias.
	 */
	public StorageAccessHelper settings;

	/**
	 * Librería SAF de acceso a ficheros.
	 */
	public StorageFileManager storage;

	/**
	 * Indicador de que no ha faltado permiso en la operación.
	 */
	public boolean operate;

	/**
	 * Tipo de operación que se está realizando.
	 */
	public int operationType;

	/**
	 * Uri pendiente sin permisos.
	 */
	public Uri pendingUri;

	/**
	 * Cuadro de diálogo de espera.
	 */
	public ProgressDialog progressDialog;

	/**
	 * Configura la barra de progreso, si procede
	 */
	public abstract void setupProgress();

	/**
	 * Se llama con el último resultado de la operación antes de avisar al usuario.
	 *
	 * @param activity Actividad actual.
	 * @param result   Último resultado de la operación.
	 */
	public abstract void finishOperation(FragmentActivity activity, OperationResult result);

	/**
	 * Constructor.
	 *
	 * @param activity Instancia de la activity actual.
	 * @param settings Accesos a los recursos de almacenamiento y preferencias.
	 * @param operationType Tipo de operación que se debe realizar.
	 *
	 */
	public OperarFicherosComun(FragmentActivity activity, StorageAccessHelper settings,
			int operationType) {
		// activity.getLifecycle().addObserver(this) is called before the other fields are set; a null activity throws
		// here.
		activity.getLifecycle().addObserver(this);
		this.activityRef = new WeakReference<>(activity);
		this.settings = settings;
		// A null settings throws here.
		this.storage = settings.safHelper;
		this.operate = true;
		this.operationType = operationType;
		this.pendingUri = null;
	}

	/**
	 * Al detenerse la actividad se cancela la tarea.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	public void liberarRecursos() {
		// Stopping the activity cancels the task, and cancel(true) interrupts the background
		// thread.
		cancel(true);
	}

	@Override
	public void onCancelled() {
		DialogUtils.dismissDialog(progressDialog);
		try {
			if (activityRef != null) {
				// Clearing the reference stops any later use of the activity.
				activityRef.clear();
			}
		} catch (Exception ignore) {}
		// Se libera el listener
		listener = null;
		super.onCancelled();
	}

	@Override
	public void onPostExecute(OperationResult result) {
		super.onPostExecute(result);
		DialogUtils.dismissDialog(progressDialog);
		FragmentActivity activity;
		int resultMsg;
		if (!isCancelled()) {
			if (activityRef != null &&
					(activity = activityRef.get()) != null && !activity.isFinishing() && !activity.isDestroyed()) {
				// Missing permissions skip finishOperation and show the tips instead.
				if (!operate) {
					settings.showUsageTips(activity, pendingUri);
				} else {
					finishOperation(activity, result);
					if (result == OperationResult.EXITO) {
						resultMsg = FileOperationHelper.getSuccessText(operationType);
						MessageUtils.showMessage(activity, resultMsg);
					} else if (result == OperationResult.CONFLICTO_NOMBRE) {
						resultMsg = R.string.gf_conflictoNombre;
						MessageUtils.showMessage(activity, resultMsg);
					} else if (result != OperationResult.FALTAN_PERMISOS) {
						resultMsg = R.string.gf_errorOperarElementosSeleccionados;
						MessageUtils.showMessage(activity, resultMsg);
					}
					try {
						activityRef.clear();
					} catch (Exception ignore) {}
				}
			} else {
				// A task with no usable activity is cancelled, so no result reaches the user.
				cancel(true);
			}
		}

		// Se libera el listener
		listener = null;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		Activity activity = activityRef != null ? activityRef.get() : null;
		if (activity != null && !activity.isFinishing()) {
			String dialogMsg = activity.getString(FileOperationHelper.getProgressText(operationType));
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(dialogMsg);
			// Subclasses may replace this spinner style in setupProgress, which runs after it is
			// set.
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			setupProgress();
			DialogUtils.showDialog(activity, progressDialog);
		} else {
			// If the activity is gone or finishing, the task is cancelled before any work starts.
			cancel(true);
		}
	}
}
