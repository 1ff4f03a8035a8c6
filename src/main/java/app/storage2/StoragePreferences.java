package app.storage2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Access to one preferences file, opened for reading or for writing.
 */
public class StoragePreferences {

    public SharedPreferences sharedPreferences;

    /**
     * Set only when the file was opened for writing.
     */
    public SharedPreferences.Editor editor;

    public void open(Context context, String fileName, boolean forWriting) {
        sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        editor = forWriting ? sharedPreferences.edit() : null;
    }
}
