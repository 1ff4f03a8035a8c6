package media;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Uris of the MediaStore "external" files collection, which holds images and videos alike.
 */
public final class MediaUris {

    public static Uri getContentUri() {
        return MediaStore.Files.getContentUri("external");
    }

    /**
     * The Uri of one item of the collection; null for the id -1.
     */
    public static Uri fromId(long mediaId) {
        return (mediaId == -1) ? null : ContentUris.withAppendedId(getContentUri(), mediaId);
    }

    /**
     * The id at the end of the Uri, or -1.
     */
    public static long getMediaId(Uri uri) {
        try {
            return ContentUris.parseId(uri);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The collection Uri of the item: from mediaId, or from the id at the end of the Uri when
     * mediaId is -1; null when neither gives one. The files collection holds the path of every
     * kind of media, so the same Uri serves whether the path is to be loaded or not.
     */
    public static Uri toMediaUri(Uri uri, long mediaId, boolean loadPathFromFile) {
        return fromId((mediaId != -1) ? mediaId : getMediaId(uri));
    }
}
