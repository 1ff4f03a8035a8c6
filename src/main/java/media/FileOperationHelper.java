package media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.ixnolio.simplestgallery.R;

/**
 * Media scanner and texts of the file operations.
 */
public final class FileOperationHelper {

    /**
     * Operation type of a delete.
     */
    public static final int BORRAR = 6;

    /**
     * Asks the media scanner to read the file again, so that its index follows the file; only a
     * file Uri has a path that the scanner can read.
     */
    public static void scanFile(Context context, Uri uri) {
        if (uri != null && "file".equals(uri.getScheme())) {
            MediaScannerConnection.scanFile(context.getApplicationContext(),
                    new String[]{uri.getPath()}, null, null);
        }
    }

    /**
     * Text shown while the operation runs.
     */
    public static int getProgressText(int operationType) {
        return operationType == BORRAR ? R.string.gf_borrandoElementos : R.string.gf_operandoElementos;
    }

    /**
     * Text shown when the operation ends well.
     */
    public static int getSuccessText(int operationType) {
        return operationType == BORRAR
                ? R.string.gf_elementosBorradosCorrectamente
                : R.string.gf_elementosOperadosCorrectamente;
    }
}
