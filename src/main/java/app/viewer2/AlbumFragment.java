/*
 * Supplies the query filter for one album's grid: images and videos, limited to a single bucket
 * when albumId comes from the "idAlbum" argument.
 */
package app.viewer2;

import android.os.Bundle;
import android.provider.MediaStore;

public class AlbumFragment extends MediaGridFragment {

    /**
     * -1 means no album was given, and the filter and its arguments then leave out the bucket
     * clause.
     */
    public long albumId = -1;

    @Override
    public String getSelection() {
        String where = "(media_type=1 OR media_type=3)";
        // For albumId 42 the result is the media-type test AND bucket_id=?, and getSelectionArgs
        // supplies "42" for the placeholder.
        if (albumId != -1) {
            where +=
                    " AND " + MediaStore.MediaColumns.BUCKET_ID + "=?";
        }
        return where;
    }

    @Override
    public String[] getSelectionArgs() {
        return
                (albumId != -1) ?
                        // where ARGS
                        new String[]{String.valueOf(albumId)} :
                        null;
    }

    @Override
    public long getCollectionId() {
        return this.albumId;
    }


    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // If the argument is absent, albumId is -1 and no bucket filter is applied, as
            // without any arguments.
            this.albumId = arguments.getLong("idAlbum", -1);
        }
    }

}
