/*
 * Copies, deletes and creates files on Android across three ways of naming them: plain file paths,
 * Storage Access Framework document Uris and MediaStore Uris. Each operation classifies its Uris
 * with getDocumentKind and getMediaStoreKind. It uses java.io.File directly where a path is
 * available, mostly below Android 10, and otherwise works through DocumentFile and
 * DocumentsContract, with the shared storage object finding documents by path. Outcomes go to a
 * StorageCallbacks.ResultListener, and refusals are thrown as NetworkOnMainThreadException, which
 * callers must catch. copyFile first calls createDocumentUri to obtain the target, then moves the
 * bytes with copyStream and closeStreams.
 */
package app.storage2;

import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.NetworkOnMainThreadException;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.LifecycleOwner;

import com.ixnolio.simplestgallery.R;

import es.telsarix.gestionficheros.modelo.AlmacenConfiguracionMemoriasExternasSAF;

import app.documents.DocumentAccess;
import app.documents.FileOperations;
import conflicts.NameConflictException;
import media.FileOperationHelper;
import media.MediaUris;
import messages.MessageUtils;
import permissions.PermissionException;
import app.storage.StorageCallbacks;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

// NetworkOnMainThreadException se usa para indicar que la operación no puede completarse
public class StorageFileManager {

    /**
     * Both values wrap a path in SQL LIKE wildcards, so the MediaStore queries in copyFile match
     * any DATA value that contains the path anywhere, not only an exact match.
     */
    private static final String FILTRO_MEDIASTORE_1 = "%";
    private static final String FILTRO_MEDIASTORE_2 = "%";

    /**
     * copyFile, createDocumentUri and resolveUri use this helper to look up a DocumentFile from a
     * plain path; it is public, so outside code shares the same instance.
     */
    public AlmacenConfiguracionMemoriasExternasSAF storage;

    /**
     * The context, lifecycle owner and preferences go straight to the storage helper; this class
     * keeps no other state.
     */
    public StorageFileManager(Context context, LifecycleOwner owner, StoragePreferences preferences) {
        storage = new AlmacenConfiguracionMemoriasExternasSAF(context, owner, preferences);
    }

    /**
     * Tries four routes and returns at the first one that works: a MediaStore delete (Android 11+
     * and not a first call), a java.io.File delete (below Android 10), a DocumentsContract delete
     * on a resolved document Uri, and a direct DocumentsContract delete on the Uri it still holds.
     * The listener hears onCreateResult on the File and document routes but not on the MediaStore
     * one. A mediaId of -1 means unknown. filePath may be null and is then resolved below Android
     * 10.
     */
    public boolean deleteFile(final FragmentActivity activity, final Uri fileUri, long mediaId, String filePath,
            final StorageCallbacks.ResultListener listener,
            boolean firstRecursiveCall) {
        int deleted = 0;
        Uri docUri = fileUri;
        Uri fileFileUri = null;
        boolean hasFilePath = false; // Se obtuvo una ruta de archivo ("File")

        // getMediaId gives -1 when the Uri's last segment is not numeric, so -1 can survive this
        // step and reach MediaUris.toMediaUri.
        if (-1 == mediaId) {
            mediaId = getMediaId(fileUri);
        }

        // VERSION_CODES.Q is Android 10, so the strict "greater than" limits this route to Android
        // 11 and later, and to Uris that already point at the media provider (kind 1).
        if (!firstRecursiveCall && (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) &&
                (getMediaStoreKind(activity, fileUri) == 1)) {
            try {
                ContentResolver resolver = activity.getContentResolver();
                if ((null != resolver) && (null != fileUri)) {
                    Uri mediaUri = MediaUris.toMediaUri(fileUri, mediaId, false);
                    if (null != mediaUri) {
                        // delete returns the row count, and only exactly one row counts as
                        // success; zero or several rows fall through to the document routes.
                        deleted = resolver.delete(mediaUri, null, null);
                    }
                }

                if (1 == deleted) {
                    return true; // Se pudo borrar el archivo
                }
            } catch (RecoverableSecurityException e) {
                // Rethrown so the caller can ask the user for permission through the exception's
                // user action and retry. Any other failure is dropped, and the next route is
                // tried.
                throw e;
            } catch (Exception e) {
            }
        }

        // Below Android 10, a real path lets java.io.File delete the file without going through
        // the Storage Access Framework.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (null == filePath) {
                filePath = resolveFilePath(activity, fileUri, mediaId, false);
            }
            File fichero = (null != filePath) ? new File(filePath) : null;

            if (null != fichero) {
                if (fichero.exists()) {
                    FileOperations.prepareDelete(fichero);
                    if (fichero.delete()) {
                        // Success is reported with a file Uri built from the path, and the media
                        // scanner then runs on that Uri so the media index is refreshed.
                        listener.onCreateResult(true, mediaId, Uri.fromFile(fichero));
                        FileOperationHelper.scanFile(activity, Uri.fromFile(fichero));
                        return true; // Se pudo borrar el archivo
                    }
                }

                // Reaching here means the File delete failed. The file Uri is kept only while the
                // file still exists, so it can be rescanned if a document delete succeeds.
                if (fichero.exists()) {
                    fileFileUri = Uri.fromFile(fichero);
                }
                // Remembers that a path was found. If the File and document routes both fail, the
                // method then returns false instead of attempting the last direct delete and the
                // picker.
                hasFilePath = true;
            }
        }

        try {
            // resolveUri returns a Uri that passed an accessibility check. It converts a
            // MediaStore Uri to a document Uri on Android 8+, or locates the document through the
            // path. When it finds neither, it throws NetworkOnMainThreadException, which the catch
            // below absorbs.
            docUri = resolveUri(activity, fileUri, null, filePath, false, false);
            if (null == docUri) {
                return false;
            }

            DocumentFile docInfo = DocumentAccess.fromUri(activity, docUri);
            if (docInfo.exists()) {
                boolean removed = false;
                try {
                    // Any exception from deleteDocument, such as a SecurityException for a Uri
                    // without a grant, is treated as a failed delete.
                    removed = DocumentsContract.deleteDocument(activity.getContentResolver(),
                            docInfo.getUri());
                } catch (Exception e) {
                }
                if (removed) {
                    listener.onCreateResult(true, mediaId, docInfo.getUri());

                    // Borrado del "Scanner multimedia" por si fuera necesario
                    if ((null != fileFileUri) && isFileUri(fileFileUri)) {
                        FileOperationHelper.scanFile(activity, fileFileUri);
                    }

                    return true;
                }
            }
        } catch (NetworkOnMainThreadException e) {
            // Se intenta borrar directamente como "Document"
        }

        if (hasFilePath) {
            return false;
        }

        ContentResolver resolver = activity.getContentResolver();
        if (resolver == null) {
            return false;
        }

        try {
            // docUri is still the original fileUri when resolveUri threw. Otherwise it is the
            // resolved Uri whose delete did not succeed above.
            boolean removed = DocumentsContract.deleteDocument(resolver, docUri);
            // Unlike the earlier routes, which report only success, this one reports the outcome
            // whether it is true or false.
            listener.onCreateResult(removed, mediaId, docUri);
            return removed;
        } catch (Exception e) {
            // Sin acceso directo: se pide una solución manual al usuario
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            // The picker offers openable documents of any MIME type, so the user can pick the file
            // and grant the app access to it.
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            MessageUtils.showMessage(activity, R.string.gf_errorRequiereSolucionManual);

            // Started for a result with request code 235, which the activity's result handler must
            // recognise to act on the chosen document. The throw that follows tells the caller the
            // delete did not finish here.
            activity.startActivityForResult(intent, 235);
            throw new NetworkOnMainThreadException();
        }
    }

    /**
     * Creates or finds the target through createDocumentUri, refuses copies whose source and
     * target resolve to the same item, streams the bytes and reports onMoveResult with both media
     * ids and Uris. Returns the target Uri. Returns null when the source is null, the target
     * cannot be created, or a stream cannot be opened or copied. Same-item and unsupported
     * pairings throw NetworkOnMainThreadException. A SecurityException during target creation
     * becomes a PermissionException that carries the target tree Uri.
     */
    public Uri copyFile(FragmentActivity activity, final Uri sourceFileUri, final String sourceFilePath,
            final Uri targetUriPath, final String targetFilePath, final String targetFullFilePath,
            final String targetFileName, boolean firstRecursiveCall,
            final StorageCallbacks.ResultListener listener) {
        Uri targetFileUri;
        boolean isFileUri = false;
        boolean isTargetFileUri = false;

        int sourceUriMediaKind = 0;
        int targetUriKind = 0;
        int targetUriMediaKind;

        Uri fileFileUri = null; // Se usará para borrar del "Multimedia"

        File targetFile = null; // Solo para el caso "isTargetFileUri"
        File targetDir = null; // Solo para el caso "isTargetFileUri"
        File sourceFile = null; // Solo para el caso "isFileUri"
        File sourceDir = null; // Solo para el caso "isFileUri"
        DocumentFile tmpTargetDoc = null;

        // -1 means unknown. Whichever branch below can read the ids fills them, and they are
        // compared to catch a copy onto its own source.
        long mediaId = -1;
        long mediaTargetId = -1;
        // Set only on Android 10+ when the target maps to a MediaStore Uri. Its id is reported as
        // the target id when the source id stays unknown.
        Uri recursoMetadatos = null;

        if (null == sourceFileUri) {
            return null;
        }

        try {
            // sourceFilePath fills createDocumentUri's treeFilePath slot. firstRecursiveCall fills
            // its isDir slot, so on a first call an existing target with the same name is reused
            // instead of raising NameConflictException, and below Android 10 a file target must
            // lie under primary storage.
            targetFileUri = createDocumentUri(activity, sourceFilePath, targetUriPath, targetFilePath,
                    targetFullFilePath, targetFileName, firstRecursiveCall, listener);
        } catch (SecurityException e) {
            throw new PermissionException(e, targetUriPath);
        }

        if (null != targetFileUri) {
            // Classification runs only on the first call. On later calls all four values stay
            // false or 0, so none of the branches below match and the bytes are copied without the
            // same-item checks.
            if (firstRecursiveCall) {
                isFileUri = isFileUri(sourceFileUri);
                sourceUriMediaKind = getMediaStoreKind(activity, sourceFileUri);
                isTargetFileUri = isFileUri(targetFileUri);
                targetUriKind = getDocumentKind(activity, targetFileUri);
            }
            targetUriMediaKind = getMediaStoreKind(activity, targetFileUri);

            if (isFileUri) {
                sourceFile = new File(sourceFileUri.getPath());
                // sourceDir stays null unless the path exists as a regular file, and that turns
                // off the same-folder test in the file-to-file branch.
                if ((sourceFile.exists()) && (sourceFile.isFile())) {
                    sourceDir = sourceFile.getParentFile();
                }
            }
            if (isTargetFileUri) {
                targetFile = new File(targetFileUri.getPath());
                if ((targetFile.exists()) && (targetFile.isFile())) {
                    targetDir = targetFile.getParentFile();
                }
            }

            ContentResolver resolver = null;

            // Branches are tested in this order and only the first match runs. Each one compares
            // source and target in the form they share.
            if (isFileUri && isTargetFileUri) {
                // Ni "source" ni "target" son "ContentUri"s
                if ((null != sourceDir) && sourceDir.exists() && sourceDir.isDirectory()
                        && (null != targetDir) && targetDir.exists() && targetDir.isDirectory()) {
                    String sourceStr = sourceDir.getPath();
                    // Comparing parent folders refuses any copy within the same folder, including
                    // one to a different name, not only a copy onto itself.
                    if ((null != sourceStr) && (sourceStr.equals(targetDir.getPath()))) {
                        throw new NetworkOnMainThreadException(); // No tiene sentido mover a la misma ruta de origen
                    }
                }
            } else if (isFileUri && (targetUriKind == 1)) {
                try {
                    // Maps the source path to a document so it can be compared with the target
                    // document by Uri. A failed lookup leaves tmpTargetDoc null, and the next
                    // check turns that into a throw.
                    tmpTargetDoc = storage.findDocument(activity, null, sourceFile.getPath(), false);
                } catch (Exception e) {
                }

                DocumentFile archivoSalida = DocumentAccess.fromUri(activity, targetFileUri);

                if (!((tmpTargetDoc != null) && tmpTargetDoc.exists())) {
                    throw new NetworkOnMainThreadException(); // No se ha encontrado el archivo de entrada
                }
                if (!archivoSalida.exists()) {
                    throw new NetworkOnMainThreadException(); // No se ha podido preparar archivo de salida
                }
                if (tmpTargetDoc.getUri().equals(archivoSalida.getUri())) {
                    throw new NetworkOnMainThreadException(); // No tiene sentido copiar al mismo archivo origen
                }
            } else if (isFileUri && (targetUriMediaKind == 1)) {
                // On Android 10+ this file-to-MediaStore pairing is refused outright. Below it,
                // the source's MediaStore row is looked up by its DATA path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    throw new NetworkOnMainThreadException();
                }
                resolver = activity.getContentResolver();
                Uri contenidoMultimedia = MediaStore.Files.getContentUri("external");
                // For the source "/sdcard/a.jpg" the argument is "%/sdcard/a.jpg%", which also
                // matches longer paths such as "/sdcard/a.jpg.bak". Requiring exactly one row
                // below discards such ambiguous results.
                String[] argsSelect = new String[]{FILTRO_MEDIASTORE_1 + sourceFile.getPath() +
                        FILTRO_MEDIASTORE_2};

                if ((resolver != null) && (contenidoMultimedia != null)) {
                    try (Cursor cursor = resolver.query(contenidoMultimedia,
                            new String[]{MediaStore.Files.FileColumns._ID},
                            MediaStore.MediaColumns.DATA + " LIKE ?", argsSelect, null)) {
                        // With zero or several matching rows mediaId stays -1, and the check after
                        // the query then throws.
                        if ((cursor != null) && (!cursor.isClosed()) && (cursor.getCount() == 1) &&
                                (cursor.moveToFirst())) {
                            int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                            if (columnIndex != -1) {
                                try {
                                    mediaId = cursor.getLong(columnIndex);
                                } catch (Exception e) {
                                    mediaId = -1;
                                }
                            }
                        }
                    }
                }

                // The target id comes from the Uri's last segment. Equal ids mean the copy would
                // overwrite its own source.
                mediaTargetId = getMediaId(targetFileUri);
                if ((mediaId == -1) || (mediaTargetId == -1) || (mediaId == mediaTargetId)) {
                    throw new NetworkOnMainThreadException(); // No tiene sentido copiar al mismo archivo origen
                }
            } else if ((sourceUriMediaKind == 1) && isTargetFileUri) {
                // The previous branch with the roles swapped: the target path is looked up in
                // MediaStore, and the source id is read from its Uri.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    throw new NetworkOnMainThreadException();
                }
                resolver = activity.getContentResolver();
                Uri contenidoMultimedia = MediaStore.Files.getContentUri("external");
                String[] argsSelect = new String[]{FILTRO_MEDIASTORE_1 + targetFile.getPath() +
                        FILTRO_MEDIASTORE_2};

                if ((resolver != null) && (contenidoMultimedia != null)) {
                    try (Cursor cursor = resolver.query(contenidoMultimedia,
                            new String[]{MediaStore.Files.FileColumns._ID},
                            MediaStore.MediaColumns.DATA + " LIKE ?", argsSelect, null)) {
                        if ((cursor != null) && (!cursor.isClosed()) && (cursor.getCount() == 1) &&
                                (cursor.moveToFirst())) {
                            int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                            if (columnIndex != -1) {
                                try {
                                    mediaTargetId = cursor.getLong(columnIndex);
                                } catch (Exception e) {
                                    mediaTargetId = -1;
                                }
                            }
                        }
                    }
                }

                mediaId = getMediaId(sourceFileUri);
                if ((mediaId == -1) || (mediaTargetId == -1) || (mediaId == mediaTargetId)) {
                    throw new NetworkOnMainThreadException(); // No tiene sentido copiar al mismo archivo origen
                }
            } else if ((sourceUriMediaKind == 1) && (targetUriKind == 1)) {
                // With forUpdate true, resolveUri also resolves a path below Android 10 and
                // searches storage by it, and it may throw instead of returning. The document form
                // of the source kept here is later reported to the listener.
                fileFileUri = resolveUri(activity, sourceFileUri, null, null, false, true);

                DocumentFile archivoEntrada = (fileFileUri != null) ?
                        DocumentAccess.fromUri(activity, fileFileUri) : null;
                DocumentFile archivoSalida = DocumentAccess.fromUri(activity, targetFileUri);

                if (!((fileFileUri != null) && (archivoEntrada != null) &&
                        archivoEntrada.exists())) {
                    throw new NetworkOnMainThreadException(); // No se ha encontrado el archivo de entrada
                }
                if (!archivoSalida.exists()) {
                    throw new NetworkOnMainThreadException(); // No se ha podido preparar archivo de salida
                }
                if (archivoEntrada.getUri().equals(archivoSalida.getUri())) {
                    throw new NetworkOnMainThreadException(); // No tiene sentido copiar al mismo archivo origen
                }
            } else if ((sourceUriMediaKind == 1) && (targetUriMediaKind == 1)) {
                // Ambos son Media
                mediaId = getMediaId(sourceFileUri);
                mediaTargetId = getMediaId(targetFileUri);

                if ((mediaId == -1) || (mediaTargetId == -1) || (mediaId == mediaTargetId)) {
                    throw new NetworkOnMainThreadException(); // No tiene sentido copiar al mismo archivo origen
                }
            } else if (firstRecursiveCall) {
                throw new NetworkOnMainThreadException(); // Documento objetivo no aceptable
            }

            if (resolver == null) {
                resolver = activity.getContentResolver();
            }

            InputStream inStream = null;
            // A file Uri is opened through java.io only when it names an existing regular file.
            // Otherwise, or if that open fails, the ContentResolver is tried, which also handles
            // content Uris.
            if (isFileUri(sourceFileUri)) {
                String path = sourceFileUri.getPath();
                if (path != null) {
                    File file = new File(path);
                    if (file.exists() && file.isFile()) {
                        try {
                            inStream = new FileInputStream(file);
                        } catch (Exception e) {
                            inStream = null;
                        }
                    }
                }
            }
            if ((null == inStream) && (null != resolver)) {
                try {
                    inStream = resolver.openInputStream(sourceFileUri);
                } catch (FileNotFoundException e) {
                }
            }
            if (inStream == null) {
                return null; // No se pudo obtener "InputStream" (fuente)
            }

            OutputStream outStream = null;
            // The target file is opened only if it already exists, which is the case once
            // createDocumentUri has created it. FileOutputStream truncates it before writing.
            if (isFileUri(targetFileUri)) {
                String path = targetFileUri.getPath();
                if (path != null) {
                    File file = new File(path);
                    if (file.exists() && file.isFile()) {
                        try {
                            outStream = new FileOutputStream(file);
                        } catch (Exception e) {
                            outStream = null;
                        }
                    }
                }
            }
            if ((null == outStream) && (null != resolver)) {
                try {
                    outStream = resolver.openOutputStream(targetFileUri);
                } catch (FileNotFoundException e) {
                }
            }

            if (outStream == null) {
                // outStream is null here, which closeStreams accepts, and the input stream still
                // gets closed.
                closeStreams(inStream, outStream);
                return null; // No se pudo obtener "OutputStream" (destino)
            }

            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (null != resolver)) {
                // Hay que asegurarse que el origen y destino no sean el mismo si se usa "MediaStore"
                recursoMetadatos = targetUriMediaKind == -1 ?
                        MediaStore.getMediaUri(activity, targetFileUri) : null;

                try {
                    if ((null != recursoMetadatos) && (ContentUris.parseId(sourceFileUri) ==
                            ContentUris.parseId(recursoMetadatos))) {
                        throw new NetworkOnMainThreadException(); // No tiene sentido copiar al mismo archivo origen
                    }
                } catch (NetworkOnMainThreadException e) {
                    // The streams are closed before rethrowing, so a refused copy leaves no
                    // descriptors open.
                    closeStreams(inStream, outStream);
                    throw e;
                } catch (Exception e) {
                }
            }

            try {
                // copyStream closes both streams itself through its buffered wrappers. The
                // closeStreams calls afterwards only repeat the close and ignore its errors.
                if (!copyStream(inStream, outStream)) {
                    closeStreams(inStream, outStream);
                    return null;
                }
            } catch (Exception e) {
            } catch (Throwable e) {
                // Errors that are not Exceptions, such as OutOfMemoryError, still close the
                // streams and then propagate.
                closeStreams(inStream, outStream);
                throw e;
            }
            closeStreams(inStream, outStream);
        }

        if (mediaId == -1) {
            // When no branch read the source id, it is parsed from the source Uri for the
            // listener.
            mediaId = getMediaId(sourceFileUri);
        }
        if (sourceFile != null) {
            try {
                // Uri.parse on a bare path gives a Uri with no scheme whose path is the file path.
                // For a file source this replaces any earlier fileFileUri.
                fileFileUri = Uri.parse(sourceFile.getPath());
            } catch (Exception e) {
                fileFileUri = null;
            }
        }

        // Success means only that the target is non-null, and a null target also reaches this line
        // and reports false. The id of recursoMetadatos is reported only while the source id is
        // -1; otherwise mediaTargetId is reported, which stays -1 unless a branch filled it.
        listener.onMoveResult(targetFileUri != null, mediaId,
                ((mediaId == -1) && (recursoMetadatos != null)) ? getMediaId(recursoMetadatos) : mediaTargetId,
                fileFileUri, targetFileUri);
        return targetFileUri;
    }

    /**
     * @param targetFullFilePath If not null, it's used in preference to the other paths
     */
    public Uri createDocumentUri(final FragmentActivity activity, String treeFilePath, Uri treeUri,
            String targetFilePath, String targetFullFilePath, String targetFileName, boolean isDir,
            StorageCallbacks.ResultListener listener) {
        // Returns a Uri for the entry named targetFileName inside the location that the other
        // arguments describe, creating the entry when it is absent and reporting it through
        // onRenameResult with id -1. When this fails, it opens the system create-document screen
        // and returns null.
        Uri documentTreeUri = treeUri;
        Uri childPath = null;
        String resolvedTreePath = null;
        String builtFilePath = null;

        // At least one location argument is required; targetFileName is not checked here.
        if ((null == treeUri) && (null == treeFilePath) && (null == targetFilePath) &&
                (null == targetFullFilePath)) {
            return null;
        }

        // Below Android 10 a plain file is tried first. targetFullFilePath takes precedence over
        // treeUri, and treeUri over the pair treeFilePath plus targetFilePath.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (null != targetFullFilePath) {
                childPath = createFileUri(targetFullFilePath, targetFileName, isDir);
            } else if (treeUri != null) {
                resolvedTreePath = resolveFilePath(activity, treeUri, -1, false);
                if (resolvedTreePath != null) {
                    childPath = createFileUri(resolvedTreePath, targetFileName, isDir);
                }
            } else if ((null != treeFilePath) && (null != targetFilePath)) {
                // The two parts are joined with exactly one slash: treeFilePath "storage/x" and
                // targetFilePath "/DCIM" give "/storage/x/DCIM".
                if (!treeFilePath.startsWith("/")) {
                    treeFilePath = "/" + treeFilePath;
                }
                if (!treeFilePath.endsWith("/")) {
                    treeFilePath = treeFilePath + "/";
                }
                if (targetFilePath.startsWith("/")) {
                    builtFilePath = treeFilePath + targetFilePath.substring(1);
                } else {
                    builtFilePath = treeFilePath + targetFilePath;
                }
                childPath = createFileUri(builtFilePath, targetFileName, isDir);
            }

            if (childPath != null) {
                if (isDir) {
                    // Solo se aceptan rutas dentro del almacenamiento principal
                    String principalPath = Environment.getExternalStorageDirectory().getPath();
                    // Keeps only file Uris whose string contains the primary external storage
                    // path. A file Uri on another volume is dropped, and the document route below
                    // is tried instead.
                    if (!childPath.toString().contains(principalPath)) {
                        childPath = null;
                    }
                }
                if (childPath != null) {
                    listener.onRenameResult(true, -1, childPath);
                    return childPath;
                }
            }
        }

        // Kind 1 is already a document Uri, and -1 can be converted from MediaStore. With 0,
        // treeUri only serves as a hint for the path lookups.
        int treeUriKind = 0;
        boolean isTreeUri = false;
        if (treeUri != null) {
            treeUriKind = getDocumentKind(activity, treeUri);
            isTreeUri = (0 != treeUriKind);
        }

        DocumentFile rutaDocument;
        if (!isTreeUri) {
            if (null != targetFullFilePath) {
                rutaDocument = storage.findDocument(activity, treeUri, targetFullFilePath, true);
            } else if (resolvedTreePath == null) {
                if (builtFilePath != null) {
                    rutaDocument = storage.findDocument(activity, treeUri, builtFilePath, true);
                } else if (targetFilePath != null) {
                    rutaDocument = storage.findDocument(activity, treeUri, targetFilePath, true);
                } else if (treeUri != null) {
                    if (isFileUri(treeUri)) {
                        resolvedTreePath = treeUri.getPath();
                    } else {
                        resolvedTreePath = getPathFromUri(treeUri);
                        if ((resolvedTreePath != null) && resolvedTreePath.isEmpty()) {
                            String uriStr = treeUri.toString();
                            if (uriStr.contains("content://com.android.externalstorage.documents/")) {
                                resolvedTreePath = uriStr.substring(uriStr.indexOf("/tree/") + 6,
                                        uriStr.indexOf("%3A"));
                            } else {
                                resolvedTreePath = null;
                            }
                        }
                    }
                    if (resolvedTreePath != null) {
                        rutaDocument = storage.findDocument(activity, treeUri, resolvedTreePath, true);
                    } else {
                        rutaDocument = null;
                    }
                } else {
                    rutaDocument = null;
                }
            } else {
                // Reached only below Android 10, when a path was resolved from treeUri but no file
                // Uri was returned for it.
                rutaDocument = storage.findDocument(activity, treeUri, resolvedTreePath, true);
            }
        } else {
            // On Android 8+ a MediaStore Uri is turned into its document form, and a null result
            // leaves no folder to work in.
            if ((treeUriKind == -1) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                documentTreeUri = MediaStore.getDocumentUri(activity, treeUri);
            }
            if (documentTreeUri != null) {
                rutaDocument = DocumentAccess.fromUri(activity, documentTreeUri);
            } else {
                rutaDocument = null;
            }
        }

        if (rutaDocument != null) {
            // When the location names a file, the new entry is created in the folder that contains
            // it.
            if (rutaDocument.isFile()) {
                // Se usa el directorio que contiene el archivo
                DocumentFile parent = rutaDocument.getParentFile();
                if (parent == null) {
                    // With no parent entry, the parent is taken by cutting the Uri at its last
                    // encoded "/" ("%2F"). For example, ".../document/primary%3ADCIM%2Fa.jpg"
                    // gives ".../document/primary%3ADCIM"; a file at the volume's root,
                    // ".../document/primary%3Aa.jpg", gives the root ".../document/primary%3A".
                    String uriStr = rutaDocument.getUri().toString();
                    int cut = uriStr.lastIndexOf("%2F");
                    if (rutaDocument.isFile()) {
                        rutaDocument = DocumentAccess.fromUri(activity,
                                Uri.parse(uriStr.substring(0, (cut != -1) ? cut : uriStr.lastIndexOf("%3A") + 3)));
                        if (!rutaDocument.isDirectory()) {
                            rutaDocument = null;
                        }
                    } else {
                        rutaDocument.isDirectory();
                        rutaDocument = null;
                    }
                } else {
                    rutaDocument = parent;
                }
            }

            if ((rutaDocument != null) && rutaDocument.isDirectory()) {
                DocumentFile tmpTargetDoc = rutaDocument.findFile(targetFileName);
                // An existing entry with that name is returned for a folder request and raises
                // NameConflictException for a file request.
                if ((tmpTargetDoc != null) && (tmpTargetDoc.exists())) {
                    if (!isDir) {
                        throw new NameConflictException();
                    }
                    listener.onRenameResult(true, -1, tmpTargetDoc.getUri());
                    return tmpTargetDoc.getUri();
                }

                String resultado = rutaDocument.getUri().toString() + " " + rutaDocument.isDirectory() + " "
                        + rutaDocument.exists();
                try {
                    // An IllegalArgumentException here ends the method with null, without opening
                    // the create-document screen.
                    tmpTargetDoc = rutaDocument.createFile("*/*", targetFileName);
                } catch (IllegalArgumentException e) {
                    new IllegalArgumentException(e.getMessage() + " <-> " + resultado);
                    return null;
                }
                if ((tmpTargetDoc != null) && (tmpTargetDoc.exists())) {
                    listener.onRenameResult(true, -1, tmpTargetDoc.getUri());
                    return tmpTargetDoc.getUri();
                }
            }
        }

        // No se pudo crear: se pide al usuario que lo cree manualmente
        Intent recursoEntradaSalida = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        // Reached when no folder or entry could be obtained. The system create-document screen is
        // prefilled with targetFileName and, on Android 8+ with a tree Uri, opens at that
        // location.
        recursoEntradaSalida.addCategory(Intent.CATEGORY_OPENABLE);
        recursoEntradaSalida.setType("*/*"); // Todos los tipos
        recursoEntradaSalida.putExtra(Intent.EXTRA_TITLE, targetFileName);
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && isTreeUri) {
            recursoEntradaSalida.putExtra(DocumentsContract.EXTRA_INITIAL_URI, documentTreeUri);
        }

        // The message goes through runOnUiThread, so it is shown on the main thread even when this
        // method runs on another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageUtils.showMessage(activity, R.string.gf_errorRequiereSolucionManual);
            }
        });

        // Request code 236. The document the user creates arrives in the activity's result
        // handler, not in this call, which returns null.
        activity.startActivityForResult(recursoEntradaSalida, 236);

        return null;
    }

    /**
     * Copies in 512-byte chunks until read reports the end of the stream. Try-with-resources
     * closes both buffered wrappers, which flushes pending output and also closes the streams
     * passed in. Any exception, including one raised while closing, gives false, so a partial copy
     * reports false.
     */
    public final boolean copyStream(InputStream from, OutputStream to) {
        try {
            byte[] buf = new byte[512];
            int length;
            try (
                    BufferedInputStream bis = new BufferedInputStream(from);
                    BufferedOutputStream bos = new BufferedOutputStream(to)
            ) {
                while ((length = bis.read(buf)) > 0) {
                    bos.write(buf, 0, length);
                }
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * from must not be null, but to may be. Close errors are ignored, so closing streams that
     * copyStream already closed does not change the result.
     */
    public final void closeStreams(InputStream from, OutputStream to) {
        try {
            from.close();
        } catch (Exception e) {
        }
        if (to != null) {
            try {
                to.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns an absolute path only below Android 10; on Android 10+ it always returns null, and
     * callers then fall back to document access. A file Uri gives its own path, a MediaStore Uri
     * gives the DATA column of its row, and any other content Uri gives the path decoded from its
     * document id, kept only if that file exists.
     */
    public static String resolveFilePath(FragmentActivity activity, Uri fileUri, long mediaId,
            boolean loadPathFromFile) {
        String path = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (isFileUri(fileUri)) {
                path = fileUri.getPath();
            } else {
                int targetUriKind = getMediaStoreKind(activity, fileUri);
                if (targetUriKind != 0) {
                    if (targetUriKind == -1) {
                        if ((null != fileUri) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
                            Uri mediaUri = null;
                            try {
                                mediaUri = MediaStore.getMediaUri(activity, fileUri);
                            } catch (IllegalArgumentException e) {
                            }
                            if (null != mediaUri) {
                                fileUri = mediaUri;
                            }
                        }
                        if (null == fileUri) {
                            return null;
                        }
                    }

                    // mediaId and loadPathFromFile are passed on to MediaUris.toMediaUri, and a
                    // null result ends the method with null.
                    Uri uri = MediaUris.toMediaUri(fileUri, mediaId, loadPathFromFile);
                    if (null == uri) {
                        return null;
                    }

                    ContentResolver resolver = activity.getContentResolver();
                    if (resolver == null) {
                        return null;
                    }
                    try (Cursor cursor = resolver.query(uri,
                            new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                        // Only the first row is read, and a missing DATA column leaves the path
                        // null.
                        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                            if (columnIndex != -1) {
                                path = cursor.getString(columnIndex);
                            }
                        }
                    }
                } else {
                    String uriPath = getPathFromUri(fileUri);
                    if ((uriPath == null) || (new File(uriPath)).exists()) {
                        path = uriPath;
                    }
                }
            }
        }

        return path;
    }

    /**
     * Returns an accessible Uri for uri. It returns null when uri is null, when uri is neither a
     * document nor convertible and neither a path nor forUpdate is given, or when MediaStore has
     * no document form for it. Otherwise, when neither the Uri nor a document found by path is
     * accessible, it throws NetworkOnMainThreadException.
     */
    public Uri resolveUri(FragmentActivity activity, Uri uri, final Uri backupUri, String forUpdateOrPath,
            final boolean backupAndRestore, boolean forUpdate) {
        if (null != uri) {
            int uriCode = getDocumentKind(activity, uri);

            // A plain content or file Uri with no path and forUpdate false is not examined and
            // gives null.
            if ((uriCode != 0) || (forUpdateOrPath != null) || forUpdate) {
                if (uriCode != 1) {
                    if ((uriCode == -1) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                        uri = MediaStore.getDocumentUri(activity, uri);
                        if (uri == null) {
                            return null;
                        }
                    } else if (forUpdate && (null == forUpdateOrPath) &&
                            (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
                        // Below Android 10, an update on a non-document Uri first resolves its
                        // path, so the storage lookup below has something to search.
                        forUpdateOrPath = resolveFilePath(activity, uri, getMediaId(uri), false);
                    }
                }

                if (DocumentAccess.isAccessible(activity, uri)) {
                    return uri;
                }

                if (forUpdateOrPath != null) {
                    // backupAndRestore is passed on as findDocument's last flag. Only a document
                    // that exists is returned.
                    DocumentFile document = storage.findDocument(activity, null, forUpdateOrPath, backupAndRestore);
                    if (document.exists()) {
                        return document.getUri();
                    }
                }

                throw new NetworkOnMainThreadException(); // No se pudo obtener acceso al documento
            }
        }

        return null;
    }

    public static boolean isFileUri(Uri uri) {
        // Only the "file" scheme counts, and null gives false.
        return uri != null && "file".equals(uri.getScheme());
    }

    /**
     * @return 1 si es un "Document", -1 si se puede convertir en "Document" desde "MediaStore", 0 en otro caso
     */
    public static int getDocumentKind(Context context, final Uri uri) {
        // Non-content schemes and a null context give 0. Below Android 8 only real document Uris
        // are recognised. On Android 8 and 9 only media-provider Uris are tested for conversion,
        // and from Android 10 every content Uri is.
        int uriKind = 0;
        if (context != null && "content".equals(uri.getScheme())) {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                return 1;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) && (getMediaStoreKind(context, uri) == 0)) {
                    return 0;
                }
                try {
                    if (MediaStore.getDocumentUri(context, uri) != null) {
                        uriKind = -1;
                    }
                } catch (IllegalArgumentException e) {
                }
            }
        }
        return uriKind;
    }

    /**
     * @return 1 si es de "MediaStore", -1 si se puede convertir a "MediaStore", 0 en otro caso
     */
    public static int getMediaStoreKind(Context context, Uri uri) {
        int uriKind = 0; // No es "MediaStore"
        if (uri != null && "content".equals(uri.getScheme())) {
            String uriStr = uri.toString();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                uriKind = uriStr.contains("content://media/") ? 1 : 0;
            } else {
                if (uriStr.contains(MediaStore.AUTHORITY_URI.toString())) {
                    uriKind = 1;
                } else {
                    if (null != context) {
                        try {
                            if (MediaStore.getMediaUri(context, uri) != null) {
                                uriKind = -1;
                            }
                        } catch (IllegalArgumentException | NullPointerException e) {
                        }
                    }
                }
            }
        }

        return uriKind;
    }

    // Obtiene la ruta a partir del identificador de documento codificado en la "Uri"
    public static String getPathFromUri(final Uri uri) {
        String pathOfUri;

        try {
            pathOfUri = uri.toString();
            if (null != pathOfUri) {
                if (pathOfUri.contains("%3A")) {
                    pathOfUri = pathOfUri.substring(pathOfUri.lastIndexOf("%3A") + 3);
                }
                if ((null != pathOfUri) && (pathOfUri.contains("%"))) {
                    pathOfUri = Uri.decode(pathOfUri);
                }
                if ((null != pathOfUri) && (pathOfUri.startsWith("/"))) {
                    pathOfUri = pathOfUri.substring(1);
                }
            }
        } catch (Exception e) {
            pathOfUri = null;
        }

        return pathOfUri;
    }

    /**
     * "/storage/emulated/0/DCIM" with "a.jpg" yields a file Uri for
     * "/storage/emulated/0/DCIM/a.jpg". It returns null when either argument is null, when the
     * folder does not exist, or when the file cannot be created. The flag only governs reuse of an
     * existing file; a missing file is always created as an empty regular file.
     */
    public final Uri createFileUri(String directoryPath, String fileName, boolean createFile) {
        String directoryPathStr;
        Uri uri = null;

        if ((null != directoryPath) && (null != fileName)) {
            File directory = new File(directoryPath);

            // When directoryPath names an existing file, the new entry goes beside it in the same
            // folder.
            if (directory.isFile()) {
                directory = directory.getParentFile();
                if ((directory != null) && directory.exists() && directory.isDirectory()) {
                    directoryPathStr = directory.getAbsolutePath();
                } else {
                    directoryPathStr = null;
                }
            } else if (directory.exists() && directory.isDirectory()) {
                directoryPathStr = directory.getAbsolutePath();
            } else {
                directoryPathStr = null;
            }

            if (null != directoryPathStr) {
                if (!directoryPathStr.endsWith("/")) {
                    directoryPathStr += "/";
                }
                directoryPathStr += fileName;
                File file = new File(directoryPathStr);

                // An existing file is returned when createFile is true. Otherwise
                // NameConflictException is thrown.
                if (file.exists()) {
                    if (createFile) {
                        uri = Uri.fromFile(file);
                    } else {
                        throw new NameConflictException();
                    }
                } else {
                    try {
                        // createNewFile returns false when the file already exists by then. That,
                        // or an exception, leaves the result null.
                        if (file.createNewFile()) {
                            uri = Uri.fromFile(file);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        return uri;
    }

    public final long getMediaId(final Uri fileUri) {
        long mediaId;

        try {
            mediaId = (fileUri != null) ? ContentUris.parseId(fileUri) : -1;
        } catch (Exception e) {
            try {
                mediaId = Long.parseLong(fileUri.getLastPathSegment());
            } catch (Exception e2) {
                mediaId = -1; // No hay "Id" estándar
            }
        }

        return mediaId;
    }
}
