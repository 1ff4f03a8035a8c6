/*
 * Wraps deletion, naming and path lookup for content URIs behind one shared instance, and guides
 * the user through granting folder access when a delete is refused. attach must run first: it
 * creates the preferences and file manager and keeps the application context, and deleteFile and
 * showUsageTips read those fields. deleteFile calls the file manager; on a recoverable security
 * exception it hands the system consent prompt to the caller's launcher, and on a plain
 * SecurityException it opens a chain of tip dialogs whose last button starts the document-tree
 * picker. deleteFiles passes a batch to a background task with this object as its callbacks.
 */
package app.storage;

import android.app.RecoverableSecurityException;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.NetworkOnMainThreadException;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import com.ixnolio.simplestgallery.R;

import app.storage2.StorageFileManager;
import app.storage2.StoragePreferences;
import es.telsarix.gestionficheros.tareasAsincronas.BorrarMultiplesFicheros;
import es.telsarix.utils.ConsejoUso;
import media.FileOperationHelper;

import result.OperationResult;

import java.util.Map;

import messages.MessageUtils;
import ui.NextTipListener;
import ui.OpenTipListener;

/**
 * StorageCallbacks declares only the nested ResultListener interface, so implementing it adds no
 * methods to this class.
 */
public class StorageAccessHelper implements StorageCallbacks {

    /**
     * Holds the application context, never an activity; showUsageTips takes its ContentResolver
     * from here, so attach must have run before that call.
     */
    public Context appContext;
    /**
     * Created once in attach; deleteFile delegates every deletion to it.
     */
    public StorageFileManager safHelper;
    public StoragePreferences sessionState;

    // Singleton
    public static volatile StorageAccessHelper instance = new StorageAccessHelper();


    /**
     * Both steps are skipped for a null uri; otherwise the legacy scan broadcast goes out through
     * the application context and MediaScannerConnection is also asked to scan uri.getPath().
     */
    public static void notificarAlMediaScannerAndroid(Context context, Uri uri) {
        if (uri != null) {
            Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            i.setData(uri);
            context.getApplicationContext().sendBroadcast(i);
        }

        if (uri != null) {
            MediaScannerConnection.scanFile(context, new String[]{uri.getPath()}, null, null);
        }
    }

    public boolean deleteFile(final FragmentActivity activity,
                              Uri uri,
                              long fileMediaId,
                              String filepath,
                              ResultListener listener,
                              ActivityResultLauncher<IntentSenderRequest> launcher) {

        boolean res = false;
        try {
            // Up to Android 10 the call is made with no inner handler, so a
            // RecoverableSecurityException, being a SecurityException, reaches the outer catch and
            // shows the usage tips.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                res = safHelper.deleteFile(activity, uri, fileMediaId, filepath, listener, false);
            } else {
                // Android 11+
                try {
                    res = safHelper.deleteFile(activity, uri, fileMediaId, filepath, listener, false);
                } catch (RecoverableSecurityException e) {
                    // The exception carries a system consent action; its IntentSender is launched
                    // through the caller's launcher, and true here means only that the prompt was
                    // started: the listener is not called, so the outcome arrives through the
                    // launcher's own callback.
                    IntentSender sender = e.getUserAction().getActionIntent().getIntentSender();

                    launcher.launch(new IntentSenderRequest.Builder(sender).build(), null);
                    return true;
                } catch (Exception e) {
                    // Any other failure is reported as an unsuccessful deletion
                }
            }

            if (res) {
                MessageUtils.showMessage(activity, R.string.gf_elementoSeleccionadoBorradoCorrectamente);
                // Runs only on success, asking the media scanner to rescan the deleted uri.
                notificarAlMediaScannerAndroid(activity, uri);
            } else {
                MessageUtils.showMessage(activity, R.string.gf_errorOperarElementoSeleccionado);
            }
            // The listener always gets a null list for a single-file delete.
            OperationResult exito = res ? OperationResult.EXITO : OperationResult.ERROR;
            listener.onDeleteResult(exito, null);

        } catch (SecurityException e) {
             // Dialogs must be built on the UI thread, and deleteFile may run elsewhere, so the
             // tips are posted there while the FALTAN_PERMISOS result is delivered right away.
             activity.runOnUiThread(() -> showUsageTips(activity, uri));
             listener.onDeleteResult(OperationResult.FALTAN_PERMISOS, null);
             return false;
        } catch (NetworkOnMainThreadException e) {
            // Rethrown because, as a RuntimeException, it would otherwise be swallowed by the
            // generic handler below and reported as an ordinary ERROR.
            throw e;
        } catch (Exception e) {
            // Manejar la excepción
            MessageUtils.showMessage(activity, R.string.gf_errorOperarElementoSeleccionado);
            listener.onDeleteResult(OperationResult.ERROR, null);
            return false;
        }
        return res;
    }

    public void deleteFiles(final FragmentActivity activity,
                          Map<Uri, Long> uris,
                          ResultListener listener) {
        BorrarMultiplesFicheros tareaBorrar = new BorrarMultiplesFicheros(activity, this, FileOperationHelper.BORRAR, uris, null);
        // Set before execute() so the listener is in place before the task starts.
        tareaBorrar.listener = listener;
        tareaBorrar.execute();
    }

    public String getFileName(Context context, Uri uri) {

        Context appContext = context.getApplicationContext();
        String fileName = null;

        // Only content URIs are queried; file and other schemes go straight to the path fallback.
        if ("content".equals(uri.getScheme())) {
            final ContentResolver cr = appContext.getContentResolver();

            Cursor cursor = null;
            if (cr != null) {
                try {
                    cursor = cr.query(uri, null, null, null, null);
                } catch (Exception e) {
                    // ignore
                }
            }
            try {
                // Only the first row is read, and the finally block closes the cursor even if
                // reading throws.
                if (cursor != null && cursor.moveToFirst())
                    fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        // Reached when the query failed, found no row or returned a null name.
        if (fileName == null) {
            // path can be null!
            fileName = uri.getPath();
            if (fileName != null) {

                // For a path "/sdcard/DCIM/a.jpg" the last slash is at index 12, giving "a.jpg"; a
                // path with no slash is returned whole, and a null path yields null.
                final int index = fileName.lastIndexOf('/');
                if (index != -1)
                    fileName = fileName.substring(index + 1);
            }
        }

        return fileName;
    }

    /**
     * Obtiene la ruta real a un URI
     *
     * @param context Activity context
     * @param uri     Con formato content://
     * @return Filepath
     */
    public String getPathFromUri(Context context, Uri uri) {
        String filePath = null;

        // Only document URIs from the external storage provider are resolved; any other uri
        // returns null.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // ExternalStorageProvider
                final String docId = DocumentsContract.getDocumentId(uri);
                // A document id "primary:DCIM/Camera" splits into "primary" and "DCIM/Camera" and
                // becomes the external storage directory plus "/DCIM/Camera/"; a bare "primary"
                // gives the root with a trailing slash.
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("primary".equalsIgnoreCase(type)) {
                    if (split.length > 1) {
                        filePath = Environment.getExternalStorageDirectory() + "/" + split[1] + "/";
                    } else {
                        filePath = Environment.getExternalStorageDirectory() + "/";
                    }
                } else {
                    // Non-primary volumes map "1234-5678:Pictures" to
                    // "/storage/1234-5678/Pictures".
                    filePath = "/storage/" + docId.replace(":", "/");
                }
            }
        }
        return filePath;
    }

    /**
     * Safe to call repeatedly: the preferences and file manager are created only once. Later calls
     * re-register the existing manager's storage observer on the new owner's lifecycle, and the
     * cast requires that owner to be a ComponentActivity.
     */
    public void attach(Context context, LifecycleOwner owner) {
        if (sessionState == null) {
            sessionState = new StoragePreferences();
        }

        if (safHelper == null) {
            safHelper = new StorageFileManager(context, owner, sessionState);

        } else if (safHelper.storage != null && owner != null) {
            ((ComponentActivity) owner).getLifecycle().addObserver(safHelper.storage);
        }

        // Keeps the first context supplied; later calls never replace it.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    public void showUsageTips(final FragmentActivity activity, final Uri uri) {
        if (activity == null || activity.isFinishing())
            return;

        int[] drawableIds;
        Spanned[] strngs = null;
        int[] strIds;
        float tam = -1;
        // Above Android 10 a single tip is shown, its text naming the top-level folder of the file
        // when the MediaStore row gives one.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            drawableIds = new int[]{R.drawable.gf_saf1r};

            // Android 11+
            String relativePath = "";
            ContentResolver contentResolver = appContext.getContentResolver();
            if (uri != null && contentResolver != null) {
                try (Cursor cursor = contentResolver.query(uri, new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
                    if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                        relativePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH));
                    }
                } catch (Exception ex) {
                    //Ignore
                }
                // Reduces the relative path to its first segment, so "/DCIM/Camera/" becomes
                // "DCIM/Camera/" and then "DCIM".
                if (relativePath != null) {
                    // Keep only the top-level folder of the relative path
                    if (relativePath.startsWith("/")) {
                        relativePath = relativePath.substring(1);
                    }
                    if (relativePath.contains("/")) {
                        relativePath = relativePath.split("/")[0];
                    }
                } else {
                    relativePath = "";
                }
            }
            if (TextUtils.isEmpty(relativePath)) {
                strIds = new int[]{R.string.gf_saf1rGeneral};
            } else {
                // The empty id array is never read, because strngs is set and the loop takes its
                // branch instead.
                strIds = new int[0];
                final String txt = activity.getString(R.string.gf_saf1rSpecified, relativePath);
                strngs = new Spanned[] {
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                            ? Html.fromHtml(txt, Html.FROM_HTML_MODE_COMPACT)
                                            : Html.fromHtml(txt)};
            }
            // A text size applied to the single Android 11+ tip only; it stays at -1 on older
            // versions, where the size is left unchanged.
            tam = 18;
        } else {
            // Older versions show three steps, the third image differing between Android 10 and
            // earlier releases.
            drawableIds = new int[]{R.drawable.gf_saf1, R.drawable.gf_saf2,
                                         Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                                             ? R.drawable.gf_saf3
                                             : R.drawable.gf_saf3q};

            strIds = new int[]{R.string.gf_saf1, R.string.gf_saf2, R.string.gf_saf3};
        }

        // Runs from the last tip's button and opens the folder picker with read, write and
        // persistable grants.
        DialogInterface.OnClickListener openSafSettingsAction = (dialog, index) -> {
            if (activity == null || activity.isFinishing()) {
                MessageUtils.showMessage(activity, R.string.gf_errorNoEsperadoContactaDesarrollador);
                return;
            }

            Intent intent = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                StorageManager sm = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
                if(sm != null) {
                    StorageVolume volume;
                    try {
                        // On Android 10+ the picker opens at the volume holding the uri, falling
                        // back to the primary volume when the lookup fails or the uri is null.
                        volume = uri != null ? sm.getStorageVolume(uri) : null;
                    } catch (Exception ex) {
                        volume = null;
                    }
                    if (volume == null) {
                        volume = sm.getPrimaryStorageVolume();
                    }
                    intent = volume.createOpenDocumentTreeIntent();
                }
            }
            if(intent == null) {
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            }

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

            try {
                // The chosen folder returns to the activity's onActivityResult under request code
                // 234.
                activity.startActivityForResult(intent, 234);
            } catch (ActivityNotFoundException ex) {
                MessageUtils.showMessage(activity, R.string.gf_errorNoEsperadoContactaDesarrollador);
            }
        };

        try {

            final LayoutInflater layoutInflater = LayoutInflater.from(activity);
            final Resources resources = activity.getResources();
            // The tip count comes from the drawable array, so each text array must have the same
            // length: one entry on Android 11+, three otherwise.
            final int nStrings = drawableIds.length;
            final ConsejoUso[] tips = new ConsejoUso[nStrings];

            for (int i = 0; i < nStrings; i++) {
                if (strngs == null) {
                    tips[i] = new ConsejoUso(
                                new AlertDialog.Builder(activity, R.style.ut_temaConsejosUso),
                            layoutInflater, resources, activity);
                    tips[i].imageRes = drawableIds[i];
                    TextView textView = tips[i].textView;
                    if (textView != null) {
                        textView.setText(strIds[i]);
                    }
                } else {
                    tips[i] = new ConsejoUso(
                                new AlertDialog.Builder(activity, R.style.ut_temaConsejosUso),
                            layoutInflater, resources, activity);
                    tips[i].imageRes = drawableIds[i];
                    TextView textView = tips[i].textView;
                    if (textView != null) {
                        textView.setText(strngs[i]);
                    }
                }
                if(tam > 0) {
                    TextView textView = tips[i].textView;
                    if (textView != null) {
                        textView.setTextSize(tam);
                    }
                }
            }

            // Each tip but the last gets a Next button leading to the tip after it; the last one
            // gets an Open button that runs openSafSettingsAction.
            for (int i = 0; i < nStrings - 1; i++) {
                ConsejoUso tip = tips[i];
                tip.builder.setPositiveButton(R.string.ut_siguiente, new NextTipListener(tips, i, activity));
            }

            ConsejoUso lastTip = tips[nStrings - 1];
            lastTip.builder.setPositiveButton(R.string.ut_abrir, new OpenTipListener(tips, openSafSettingsAction));

            // Only the first dialog is shown here; any failure while building the tips is
            // swallowed, and then no dialog appears.
            tips[0].show(activity);

        } catch (Exception e) {
        }
    }

}
