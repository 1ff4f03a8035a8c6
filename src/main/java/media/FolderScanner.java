/*
 * Collects the plain files directly inside one folder and hands their paths to the media scanner
 * in a single call. The callback is told of each scanned file.
 */
package media;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the media scanner to read the files of one folder (not its subfolders).
 */
public class FolderScanner implements Runnable {

    public final Context context;
    public final String dirPath;
    public final MediaScannerConnection.OnScanCompletedListener callback;

    public FolderScanner(Context context, String dirPath, MediaScannerConnection.OnScanCompletedListener callback) {
        this.context = context;
        this.dirPath = dirPath;
        this.callback = callback;
    }

    @Override
    public void run() {
        final File[] files = new File(dirPath).listFiles();
        // listFiles gives null when the path is no readable folder, so nothing is scanned and the
        // callback never runs.
        if (files == null) {
            return;
        }
        final List<String> paths = new ArrayList<>();
        for (File file : files) {
            // Subfolders are skipped, so their contents are not scanned.
            if (file.isFile()) {
                paths.add(file.getPath());
            }
        }
        // An empty folder starts no scan, so the callback is not called either.
        if (!paths.isEmpty()) {
            MediaScannerConnection.scanFile(context, paths.toArray(new String[0]), null, callback);
        }
    }
}
