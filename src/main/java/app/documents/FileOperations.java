package app.documents;

import java.io.File;

/**
 * Plain file operations.
 */
public final class FileOperations {

    /**
     * Makes the file writable, so that a read-only file can be deleted.
     */
    public static void prepareDelete(File file) {
        file.setWritable(true);
    }
}
