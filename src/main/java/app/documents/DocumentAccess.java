package app.documents;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

/**
 * Opens documents of the storage access framework.
 */
public final class DocumentAccess {

    /**
     * A document inside a granted tree opens through that tree; any other Uri as a single
     * document.
     */
    public static DocumentFile fromUri(Context context, Uri uri) {
        return DocumentsContract.isTreeUri(uri)
                ? DocumentFile.fromTreeUri(context, uri)
                : DocumentFile.fromSingleUri(context, uri);
    }

    /**
     * Whether this app may write the document.
     */
    public static boolean isAccessible(Context context, Uri uri) {
        final DocumentFile document = fromUri(context, uri);
        return document != null && document.canWrite();
    }
}
