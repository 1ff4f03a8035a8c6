/*
 * Base activity for the media screens that, on creation, resets the shared AppState, runs the
 * SecurityChecks and a version cutoff, requests storage permissions and binds the shared
 * StorageAccessHelper to itself. Content is built by setupContent straight from onCreate when the
 * permissions are already held; otherwise a PermissionHandler is created to receive the answer.
 * Deletions go through requestDelete, which keeps the request in pendingDelete until the system
 * confirmation reaches DeleteResultListener, and pendingOperation plays the same part for the move
 * launcher. onActivityResult records a folder picked through the storage access framework in the
 * external memory configuration.
 */
package app.viewer;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import listeners.AlbumCallbacks;

import com.ixnolio.simplestgallery.R;
import com.ixnolio.simplestgallery.seguridad.forzarActualizaciones.ActividadForzarActualizacion;
import com.ixnolio.simplestgallery.seguridad.integridadIngInversa.ActividadSeguridad;

import config.AppConfig;
import config.AppState;

import es.telsarix.gestionficheros.modelo.AlmacenConfiguracionMemoriasExternasSAF;

import messages.MessageUtils;
import navigation.ActivityNavigator;
import permissions.PermissionCallback;
import permissions.PermissionHandler;
import permissions.PermissionManager;
import permissions.PermissionRequest;
import permissions.PermissionRequester;
import security.SecurityChecks;
import app.storage.StorageAccessHelper;
import app.storage.StorageCallbacks;
import externalstorage.ExternalStorageEntry;
import app.storage2.StorageFileManager;
import updates.UpdateListener;
import updates.VersionCheck;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * Base class for the media activities.
 * It runs the security and update checks, requests the storage permissions and
 * handles the deletions and the SAF access to external memories.
 */
public abstract class BaseMediaActivity extends AppCompatActivity implements AlbumCallbacks {

    /**
     * Storage operations helper
     */
    public StorageCallbacks deleter;

    /**
     * Configurador global
     */
    public AppConfig config;

    /**
     * Manejador de permisos
     */
    public PermissionHandler permissionHandler;

    /**
     * El objeto que solicita los permisos conforme a la configuración
     */
    public PermissionRequester permissionRequester;

    /**
     * Contenedor del layout de la actividad o del fragmento
     */
    public FrameLayout contentContainer;

    /**
     * Deletion waiting for the answer of the system
     */
    public PendingDeleteRequest pendingDelete;

    /**
     * Pending operation to be performed once the user has explicitly
     * accepted the operation
     */
    public PendingOperation pendingOperation;

    /**
     * Registering in a field initializer happens during construction, before the activity is
     * started, which the activity result API requires; registering after that point throws.
     */
    public ActivityResultLauncher<IntentSenderRequest> deleteLauncher =
            registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), new DeleteResultListener(this));

    public ActivityResultLauncher<IntentSenderRequest> moveLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only a confirmed request retries deleteFile with the values saved in
                    // pendingOperation; a cancelled one, a missing helper or a missing operation
                    // does nothing further.
                    if (result.getResultCode() == RESULT_OK) {
                        final StorageCallbacks deleter = BaseMediaActivity.this.deleter;
                        if (deleter != null) {
                            final PendingOperation operation = BaseMediaActivity.this.pendingOperation;
                            if (operation != null) {
                                // moveLauncher is passed again so deleteFile can ask for another
                                // confirmation; any exception from the retry is swallowed here.
                                try {
                                    ((StorageAccessHelper) deleter).deleteFile(
                                            BaseMediaActivity.this,
                                            operation.uri,
                                            operation.size,
                                            operation.name,
                                            operation.callback,
                                            BaseMediaActivity.this.moveLauncher);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }

                    // Cleared on every outcome, so a later confirmation never reuses the values of
                    // an earlier operation.
                    BaseMediaActivity.this.pendingOperation = null;
                }
            });

    /**
     * Deletes the files, asking the system for the confirmation of the user when required.
     *
     * @param collection Files to delete with their sizes
     * @param callback   Listener notified after the deletion
     */
    @Override
    public void requestDelete(
            final Map<Uri, Long> collection,
            final StorageCallbacks.ResultListener callback) {
        // Without a storage helper the call returns at once and the callback is never invoked.
        final StorageCallbacks deleter = this.deleter;
        if (deleter == null) {
            return;
        }

        // Stored before the launch because DeleteResultListener reads the files and the callback
        // from here when the system answers.
        pendingDelete = new PendingDeleteRequest();
        pendingDelete.sizes = collection;
        pendingDelete.callback = callback;

        final ActivityResultLauncher<IntentSenderRequest> launcher = deleteLauncher;
        final StorageAccessHelper helper = (StorageAccessHelper) deleter;
        // Above Android 10 (API 29), for example on API 30, the system confirmation dialog is
        // launched and the deletion waits for DeleteResultListener; on API 29 and below the helper
        // deletes at once with no dialog.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // The user must confirm the deletion
            final IntentSender intentSender = MediaStore.createDeleteRequest(
                    getContentResolver(), collection.keySet()).getIntentSender();
            launcher.launch(new IntentSenderRequest.Builder(intentSender).build(), null);
        } else {
            helper.deleteFiles(this, collection, callback);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 234 is handled here, 235 and 236 are swallowed without reaching super, and every
        // other code goes to the superclass.
        switch (requestCode) {
            case 234:
                if (resultCode == RESULT_OK) {
                    // Save the selected folder (for later SAF access)
                    final Uri treeUri = data.getData();
                    final StorageAccessHelper helper = (StorageAccessHelper) deleter;
                    // A missing helper throws here, before the URI is examined.
                    Objects.requireNonNull(helper);
                    boolean retry = false;
                    if (treeUri != null) {
                        final StorageFileManager storageManager = helper.safHelper;
                        if (storageManager != null) {
                            final AlmacenConfiguracionMemoriasExternasSAF externalConfig =
                                    storageManager.storage;
                            // Each break out of this block skips the rest of the loop and the
                            // append after it; only a loop that finishes without a break adds a
                            // new entry.
                            update:
                            {
                                if (externalConfig == null) {
                                    break update;
                                }
                                final String newUri = treeUri.toString();
                                final Iterator<ExternalStorageEntry> iterator =
                                        externalConfig.entries.iterator();
                                while (iterator.hasNext()) {
                                    final ExternalStorageEntry entry = iterator.next();
                                    final String knownUri = entry.baseUri.toString();

                                    // Path segments after the volume ("%3A") separated by "%2F"
                                    String[] newSegments = new String[0];
                                    String[] knownSegments = new String[0];
                                    String newPath;
                                    // Example: for ...%3ADCIM%2FCamera the text after the last %3A
                                    // is DCIM%2FCamera, which is split into DCIM and Camera; a URI
                                    // with nothing after %3A, or with no %3A at all, yields no
                                    // segments.
                                    if (newUri.contains("%3A")) {
                                        newPath = newUri.substring(newUri.lastIndexOf("%3A") + 3);
                                        if (!TextUtils.isEmpty(newPath)) {
                                            newSegments = new String[]{newPath};
                                        }
                                    } else {
                                        newPath = "";
                                    }
                                    if (newPath.contains("%2F")) {
                                        newSegments = newPath.split("%2F");
                                    }
                                    String knownPath = "";
                                    if (knownUri.contains("%3A")) {
                                        knownPath = knownUri.substring(knownUri.lastIndexOf("%3A") + 3);
                                        if (!TextUtils.isEmpty(knownPath)) {
                                            knownSegments = new String[]{knownPath};
                                        }
                                    }
                                    if (knownPath.contains("%2F")) {
                                        knownSegments = knownPath.split("%2F");
                                    }
                                    final boolean bothHaveSegments =
                                            newSegments.length != 0 && knownSegments.length != 0;
                                    boolean segmentsDiffer = false;
                                    // Compares only up to the shorter list, so DCIM against DCIM,
                                    // Camera counts as equal, and a deeper folder under a
                                    // registered one is not seen as different.
                                    for (int i = 0; i < newSegments.length && i < knownSegments.length; i++) {
                                        if (!newSegments[i].equals(knownSegments[i])) {
                                            segmentsDiffer = true;
                                            break;
                                        }
                                    }

                                    // The string test alone would treat ...%3ADCIM2 as inside
                                    // ...%3ADCIM; the segment check rejects that case because
                                    // DCIM2 and DCIM differ, and the loop moves on to the next
                                    // entry.
                                    if (newUri.contains(knownUri)) {
                                        // Already registered
                                        if (newUri.equals(knownUri)) {
                                            break update;
                                        }
                                        if (segmentsDiffer && bothHaveSegments) {
                                            continue;
                                        }
                                        // The picked folder lies inside a registered one, so the
                                        // configuration is left as it is and retry stays false.
                                        break update;
                                    }
                                    // Reaching the replacement needs the registered URI to contain
                                    // the picked one with matching segments, which makes the
                                    // picked folder a parent. Example: a registered
                                    // ...%3ADCIM%2FCamera and a picked ...%3ADCIM share DCIM, so
                                    // the entry is widened to DCIM.
                                    if (!knownUri.contains(newUri) || segmentsDiffer && bothHaveSegments) {
                                        continue;
                                    }
                                    // The new folder replaces the registered one
                                    entry.baseUri = treeUri;
                                    // The modified flag marks the configuration as needing to be
                                    // saved.
                                    externalConfig.modified = true;
                                    retry = true;
                                    break update;
                                }
                                // No registered entry matched, so the picked folder is added as a
                                // new one.
                                externalConfig.entries.add(new ExternalStorageEntry(treeUri));
                                externalConfig.modified = true;
                                retry = true;
                            }
                            // Runs even when the configuration is missing or unchanged, so access
                            // to the picked tree survives restarts; a failure to persist it is
                            // ignored.
                            try {
                                getContentResolver().takePersistableUriPermission(treeUri,
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    // retry is set only when an entry was replaced or added.
                    if (retry) {
                        // Notify the user to try again (it may not be automatic)
                        MessageUtils.showMessage(this, R.string.gf_reintentarTrasSeleccion);
                    }
                }
                break;
            case 235:
            case 236:
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // --------------------------------
        // STEP 1. Configuración
        // --------------------------------
        this.config = AppState.DEFAULT;
        // The cast requires AppState.DEFAULT to be an AppState, and every later step writes
        // through appState.
        final AppState appState = (AppState) this.config;

        // --------------------------------
        // STEP 2. Contenido predeterminado
        // --------------------------------
        setContentView(R.layout.actividad_comun);

        // --------------------------------
        // STEP 3. Seguridad
        // --------------------------------
        if (isRootTask()) {
            // ready is false while the fields are rewritten and is set back to true afterwards;
            // this block runs only when the activity is the root of its task.
            appState.ready = false;
            if (!appState.customSignature) {
                appState.signature = "WNHNP7kybSrBB6iDGMzyK5AnMRx067AcLyKS/ehs0U4=";
            }
            appState.customSignature = false;
            appState.signature = "WNHNP7kybSrBB6iDGMzyK5AnMRx067AcLyKS/ehs0U4=";
            appState.testMode = false;
            appState.downloadUri = null;
            appState.ready = true;

            final Context applicationContext = getApplicationContext();
            final PermissionHandler handler;
            // Any failing check opens ActividadSeguridad; a copy that passes them all gets a
            // permission handler instead. permissionRequester is cast here, so it must already be
            // a PermissionManager, as AppState.DEFAULT starts with one.
            if (!(SecurityChecks.checkSignature(applicationContext, "WNHNP7kybSrBB6iDGMzyK5AnMRx067AcLyKS/ehs0U4=")
                    && SecurityChecks.checkInstaller(applicationContext)
                    && !SecurityChecks.checkDevice()
                    && !SecurityChecks.checkDebug(applicationContext)
                    && !SecurityChecks.checkEnvironment(applicationContext))) {
                // The download URI, when one is set, is handed to the security screen as an extra;
                // otherwise the screen starts with no extras.
                final Uri downloadUri = appState.downloadUri;
                final Bundle extras;
                if (downloadUri != null) {
                    extras = new Bundle();
                    extras.putParcelable("msssa_DirDescargaAppFFiableMS", downloadUri);
                } else {
                    extras = null;
                }
                ActivityNavigator.start(this, ActividadSeguridad.class, extras);
                // onCreate does not stop here: the permission and storage steps below still run,
                // and step 5 may replace this null handler.
                handler = null;
            } else {
                handler = ((PermissionManager) appState.permissionRequester).createHandler(this);
            }
            this.permissionHandler = handler;
        }

        // --------------------------------
        // STEP 4. Versión
        // --------------------------------
        if (isRootTask()) {
            // The two date checks are independent, so both the warning dialog and the
            // forced-update screen can be triggered in the same call.
            if (VersionCheck.isPastDate(9, 5, 2023)) {
                // Advertencia de actualización
                final AlertDialog.Builder builder =
                        new AlertDialog.Builder(this, R.style.temaCustomDialogos);
                builder.setTitle(R.string.msssa_actualizarApp);
                builder.setMessage(R.string.msssa_recomendacionActualizarApp);

                final String txtActualizar = getString(R.string.msssa_actualizarApp);
                final UpdateListener listener = new UpdateListener(null, this);
                builder.setPositiveButton(txtActualizar, listener);
                final Dialog dialog = builder.create();

                // The dialog is skipped while the activity is finishing, and any failure to show
                // it is ignored.
                try {
                    if (!isFinishing()) {
                        dialog.show();
                    }
                } catch (Exception ignored) {
                }
            }

            // Returning here skips steps 5 and 6, so deleter, permissionRequester and the storage
            // helper are not set up and onCreate does not call setupContent.
            if (VersionCheck.isPastDate(20, 5, 2023)) {
                // Página con la información sobre la actualización
                ActivityNavigator.start(this, ActividadForzarActualizacion.class, null);

                // Cerrar esta actividad
                return;
            }
        }

        // --------------------------------
        // STEP 5. Preparación del Contenido
        // --------------------------------
        // The storage helper is known before the content is set up, which reads it.
        final StorageAccessHelper helper = StorageAccessHelper.instance;
        this.deleter = helper;
        String[] permissions;
        // Example: on API 28 both read and write are requested; from API 29 (Q) on, only read is
        // requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        else
            permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE};

        // A new PermissionManager replaces the one step 3 used, both in the shared AppState and in
        // this activity.
        final PermissionManager manager = new PermissionManager();
        appState.permissionRequester = manager;
        this.permissionRequester = manager;
        final PermissionCallback callback = new PermissionCallback() {
        };
        final PermissionRequest request = new PermissionRequest(callback, permissions);
        // The request is stored under key 19 before asking and is removed only when
        // requestIfNeeded reports the permissions already held; otherwise it stays registered
        // while the answer is pending.
        manager.requests.put(19, request);
        final boolean permissionsGranted = manager.requestIfNeeded(this, 19);
        if (permissionsGranted) {
            manager.requests.remove(19);
        }

        if (permissionsGranted) {
            // Permissions already granted, no handler is needed
            setupContent();
        } else {
            // When permissions are missing, this handler replaces any handler from step 3, and
            // onRequestPermissionsResult passes the answer to it.
            this.permissionHandler = ((PermissionManager) permissionRequester).createHandler(this);
        }

        // --------------------------------
        // STEP 6. Almacenamiento
        // --------------------------------
        // The shared helper is initialised immediately the first time. When it is already set up,
        // it is re-bound to this activity after 500 ms.
        if (helper.appContext == null || helper.safHelper == null || helper.sessionState == null) {
            helper.attach(this, this);
        } else {
            // The no-argument Handler posts to the looper of the calling thread, here the main
            // thread; the runnable reads deleter when it runs, not when it is posted.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final StorageCallbacks deleter = BaseMediaActivity.this.deleter;
                    if (deleter != null) {
                        ((StorageAccessHelper) deleter).attach(BaseMediaActivity.this, BaseMediaActivity.this);
                    }
                }
            }, 500L);
        }
    }

    /**
     * Indica cuál es el layout de esta actividad que corresponda al diseño con la
     * funcionalidad correspondiente.
     * Si es un fragmento devolverá -1 (el layout predeterminado)
     *
     * @return El layout que incluye la funcionalidad correspondiente
     */
    public int getLayoutResId() {
        // -1 means no inner layout, so setContentView leaves activityContent empty; subclasses
        // return their own layout to have it inflated there.
        return -1;
    }

    public boolean isRootTask() {
        // Steps 3 and 4 of onCreate run only when this returns true, so an activity opened on top
        // of another in the same task skips the security and version checks.
        return isTaskRoot();
    }

    @Override
    public void onDestroy() {
        // With no handler, permission answers that arrive after destruction are dropped by
        // onRequestPermissionsResult.
        this.permissionHandler = null;

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final PermissionHandler handler = this.permissionHandler;
        // super sees the result only when a handler exists and handleResult returns true; with no
        // handler, or a false return, the answer stops here.
        if ((handler != null) &&
                handler.handleResult(this, requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // -1 skips replacing the window content, so a call with -1 only rebuilds the inner layout
        // inside the existing container.
        if (layoutResID != -1) {
            super.setContentView(layoutResID);
        }
        // The container is looked up once and then kept, even if a later layout has its own
        // activityContent.
        if (contentContainer == null) {
            contentContainer = this.findViewById(R.id.activityContent);
        }
        if (contentContainer != null) {
            // Old children are removed first, so repeated calls do not stack inner layouts.
            contentContainer.removeAllViews();
        }

        final int layout = getLayoutResId();
        if (layout != -1) {
            // With attachToRoot true the inflated views are added to the container; if no
            // activityContent was found, the container is null and the views are created but not
            // attached.
            getLayoutInflater().inflate(layout, contentContainer, true);
        }
    }

    /**
     * Called once the permissions are granted
     */
    public void setupContent() {
    }

    /**
     * Operation waiting for the confirmation of the user
     */
    public static class PendingOperation {

        /**
         * uri, size, name and callback are passed unchanged to deleteFile when the move launcher
         * reports OK.
         */
        public Uri uri;

        public long size;

        public String name;

        public StorageCallbacks.ResultListener callback;
    }

    /**
     * Operaciones de borrado en curso, necesario para gestionar la respuesta del sistema.
     */
    public static class PendingDeleteRequest {

        /**
         * Files to be deleted with their sizes
         */
        public Map<Uri, Long> sizes;

        /**
         * Callback that notifies the requester when the files have been deleted.
         */
        public StorageCallbacks.ResultListener callback;
    }

    /**
     * Listener executed after the deletion of files requested to the system
     */
    public static class DeleteResultListener implements ActivityResultCallback<ActivityResult> {

        public final BaseMediaActivity activity;

        public DeleteResultListener(BaseMediaActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onActivityResult(ActivityResult result) {
            // Only a confirmed request deletes; a dismissed one leaves the files.
            if ((result.getResultCode() == RESULT_OK) && (activity.deleter != null) && (activity.pendingDelete != null)) {
                // Delete files after the answer of the system
                ((StorageAccessHelper) activity.deleter).deleteFiles(
                        activity,
                        activity.pendingDelete.sizes,
                        activity.pendingDelete.callback);
            }

            // pendingDelete is cleared on every outcome, so a cancelled request never calls its
            // callback and cannot be replayed by a later result.
            activity.pendingDelete = null;
        }
    }
}
