/*
 * Lists one row per media bucket, with its newest item and a count, and opens a bucket's album
 * when an item is tapped. Before Android Q the grouping happens in the query: the selection ends
 * in GROUP BY bucket_id, the projection counts rows per group as NUM, and the sort puts the groups
 * with the newest item first. From Q on, the query returns every image and video row sorted by
 * bucket. setCursor then folds each bucket's run of rows into one row of a MatrixCursor before the
 * adapter gets it.
 */
package app.viewer2;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;

import com.ixnolio.simplestgallery.AlbumActivity;
import com.ixnolio.simplestgallery.R;
import com.ixnolio.simplestgallery.adapters.AlbumAdapter;
import com.ixnolio.simplestgallery.adapters.GalleryAdapter;

import touch.GalleryTouchListener;
import listeners.ItemClickListener;

import java.util.Comparator;
import java.util.TreeMap;

public class AlbumsFragment extends RecyclerCursorFragment {

    @Override
    public int getLayoutId() {
        return R.layout.listado_albumes;
    }

    @Override
    public int getColumnCount() {
        return this.getResources().getInteger(R.integer.columnasListadoAlbumes);
    }

    @Override
    public int getLoaderId() {
        return 1;
    }

    @Override
    public int getRecyclerViewId() {
        return R.id.galeriaAlbumes;
    }

    @Override
    public GalleryAdapter createAdapter() {
        FragmentActivity activity = getActivity();
        return (activity != null) ? new AlbumAdapter(activity) : null;
    }

    @Override
    public String[] getProjection() {
        // From Q on the provider is asked for plain rows without the NUM column, which setCursor
        // adds itself when it builds the per-bucket cursor. Before Q the full projection with the
        // counting column is used.
        return
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ?
                    this.buildProjection() :
                        new String[]{
                    MediaStore.Files.FileColumns._ID,
                            MediaStore.MediaColumns.BUCKET_ID,
                            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                            MediaStore.MediaColumns.DATE_MODIFIED,
                            MediaStore.MediaColumns.ORIENTATION,
                            MediaStore.MediaColumns.MIME_TYPE
        };
    }

    /**
     * These seven columns are shared by the pre-Q query and by the MatrixCursor built in
     * setCursor, so rows from either source have the same layout. Before Q the last entry is an
     * SQL expression that counts distinct ids per group. From Q on it is only the bare name NUM,
     * matching the column setCursor fills with each bucket's row count.
     */
    public final String[] buildProjection() {
        return
                new String[] {
                        MediaStore.Files.FileColumns._ID,
                        MediaStore.MediaColumns.BUCKET_ID,
                        MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                        MediaStore.MediaColumns.DATE_MODIFIED,
                        MediaStore.MediaColumns.ORIENTATION,
                        MediaStore.MediaColumns.MIME_TYPE,
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ? "COUNT(DISTINCT _id) AS NUM" : "NUM",
                };
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public String getSelection() {
        // The pre-Q text is not balanced on its own: it closes a parenthesis it never opens and
        // leaves the last one open. It only forms valid SQL when the query wraps the selection in
        // an outer pair, which turns the tail into GROUP BY (bucket_id). The appended AND (1) is
        // always true. From Q on only the media-type test is sent, and grouping happens in
        // setCursor.
        return
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ?
                        new StringBuilder(256)
                                .append(MediaStore.Files.FileColumns.MEDIA_TYPE).append(
                                "=").append(
                                        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE).append(
                                " OR ").append(
                                        MediaStore.Files.FileColumns.MEDIA_TYPE).append(
                                "=").append(
                                        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO).append(
                                ") AND (").append(1).append(
                                ")").append(
                                " GROUP BY (").append(
                                        MediaStore.MediaColumns.BUCKET_ID).toString() :
                        new StringBuilder(256)
                                .append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=")
                                .append(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
                                .append(" OR ").append(MediaStore.Files.FileColumns.MEDIA_TYPE)
                                .append("=")
                                .append(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                                .toString();
    }

    @Override
    public String[] getSelectionArgs() {
        return null;
    }

    @Override
    public String getSortOrder() {
        // Before Q, MAX(date_modified) orders groups by their newest item. From Q on, bucket_id
        // ASC keeps each bucket's rows together, which the run detection in setCursor depends on.
        // date_modified DESC makes the first row of each run its newest, and that row represents
        // the album.
        return
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ?
                        "MAX(date_modified) DESC" :
                        "bucket_id ASC, date_modified DESC";
    }


    @Override
    public void setupAdapter() {
        super.setupAdapter();

        final Context context = getContext();

        if (context != null) {
            // The touch listener is kept in scrollListener so onDestroyView can remove it. With no
            // context, no listener is added and taps do nothing.
            this.scrollListener = new GalleryTouchListener(
                    context, this.recyclerView,
                    new ItemClickListener() {
                        @Override
                        public void onItemClick(final View view, final int position) {
                            openAlbum(AlbumsFragment.this, position);
                        }

                        @Override
                        public void onItemLongClick(final View view, final int position) {
                            openAlbum(AlbumsFragment.this, position);
                        }
                    }
            );
            this.recyclerView.addOnItemTouchListener(this.scrollListener);
        }
    }

    /**
     * Reads the bucket id and display name from the adapter's cursor row at position and starts
     * AlbumActivity for that bucket. Nothing starts when there is no activity, when the position
     * is negative, when the row can't be reached or when the bucket id column is missing, since
     * bucketId then stays -1. The "idAlbum" extra uses the same key AlbumFragment reads from its
     * arguments.
     */
    public static void openAlbum(final AlbumsFragment albums, int position) {
        final FragmentActivity activity = albums.getActivity();
        Intent intent = null;
        if (activity != null) {
            AlbumAdapter adapter = (AlbumAdapter) albums.adapter;
            String bucketName = null;
            long bucketId = -1;
            if (position > -1) {
                if (GalleryAdapter.moveToPosition(adapter.cursor, position)) {
                    final int index  =
                            adapter.cursor.getColumnIndex(
                                    MediaStore.MediaColumns.BUCKET_ID);
                    if (index != -1) {
                        bucketId = adapter.cursor.getLong(index);
                    }

                    final int nameColumn =
                            adapter.cursor.getColumnIndex(
                                    MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
                    if (nameColumn != -1) {
                        bucketName = adapter.cursor.getString(nameColumn);
                    }

                }
            }

            if (bucketId != -1) {
                intent = new Intent(activity, AlbumActivity.class);
                // CLEAR_TOP together with SINGLE_TOP reuses an AlbumActivity already on the back
                // stack and finishes the activities above it, instead of stacking another one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("idAlbum", bucketId);
                if (bucketName != null) {
                    intent.putExtra("tituloAlbum", bucketName);
                }
            }

            if (intent != null) {
                // In view mode the album simply opens. Otherwise the host's intent action is
                // passed on, and the result comes back to the host activity under request code 23.
                if (albums.visualize) {
                    albums.startActivity(intent);
                } else {
                    intent.setAction(activity.getIntent().getAction());
                    activity.startActivityForResult(intent, 23);
                }
            }
        }
    }

    /**
     * One album collected in setCursor: the first (newest) row of its bucket, plus count, the
     * number of rows in that bucket.
     */
    public static class AlbumInfo {
        public long id;
        public long bucketId;
        public String displayName;
        public long dateModified;
        public int orientation;
        public String mimeType;
        public int count;
    }

    @Override
    public void setCursor(final Loader<Cursor> loader, Cursor data) {
        // Becomes true only when data is replaced by the cursor built here, and it is passed to
        // swapCursor.
        boolean flag = false;

        if (
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) &&
                (data != null) &&
                        !data.isClosed()) {

            TreeMap<AlbumInfo, AlbumInfo> map = null;
            // Reading happens under the cursor's lock, and isClosed is checked before reads, so a
            // cursor closed during the loop ends it early with the albums gathered so far.
            synchronized (data) {
                if (data.moveToFirst()) {
                    int[] columnIndexes =
                            new int[]{
                                    data.getColumnIndex(MediaStore.MediaColumns._ID),
                                    data.getColumnIndex(MediaStore.MediaColumns.BUCKET_ID),
                                    data.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME),
                                    data.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED),
                                    data.getColumnIndex(MediaStore.MediaColumns.ORIENTATION),
                                    data.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
                            };
                    boolean indexesValid = true;
                    for (int index : columnIndexes) {
                        if (index == -1) {
                            indexesValid = false;
                            break;
                        }
                    } // iteration over indexes
                    // If any needed column is missing, the method returns without touching the
                    // adapter, which keeps its previous cursor.
                    if (!indexesValid) {
                        return; // RETURN
                    }

                    int count = 0;
                    // -1 marks that no bucket has been seen yet, so the first row starts an album
                    // without storing one.
                    long bucketId = -1;
                    AlbumInfo albumInfo = null;

                    // Keys are sorted by date, newest first; albums with the same first-row date
                    // are kept apart by their bucket id.
                    map = new TreeMap<>(Comparator.comparingLong((AlbumInfo album) -> album.dateModified).reversed()
                            .thenComparingLong(album -> album.bucketId));

                    // Rows come sorted by bucket; each run of one bucket id becomes one album,
                    // keyed by the date of its first row.
                    while (true) {
                        if (data.isClosed()) {
                            albumInfo = null;
                            break;
                        }
                        long newBucketId = data.getLong(columnIndexes[1]);
                        // Trace with buckets 5, 5, 7: row one opens album 5; row two only raises
                        // count to 2; row three stores album 5 with count 2 and opens album 7.
                        // When moveToNext fails, album 7 is stored after the loop with count 1.
                        if (newBucketId != bucketId) {
                            if (bucketId != -1) {
                                albumInfo.count = count;
                                map.put(albumInfo, albumInfo);
                            }
                            if (data.isClosed()) {
                                count = 0;
                                albumInfo = null;
                                break;
                            }
                            albumInfo = new AlbumInfo();
                            albumInfo.id = data.getLong(columnIndexes[0]);
                            albumInfo.bucketId = newBucketId;
                            albumInfo.displayName = data.getString(columnIndexes[2]);
                            albumInfo.dateModified = data.getLong(columnIndexes[3]);
                            albumInfo.orientation = data.getInt(columnIndexes[4]);
                            albumInfo.mimeType = data.getString(columnIndexes[5]);
                            // count restarts at 0 here, and the count++ below counts the row that
                            // opened the album.
                            count = 0;
                            bucketId = newBucketId;
                        }
                        count++;
                        if (data.isClosed() || !data.moveToNext()) {
                            break;
                        }
                    } // /read loop

                    if (albumInfo != null) {
                        albumInfo.count = count;
                        map.put(albumInfo, albumInfo);
                    }

                } // moveToFirst succeeded
            } // sync

            MatrixCursor albumCursor = null;

            // With no map (no first row) or an empty one, data stays the provider's cursor.
            if ((map != null) && (!map.isEmpty())) {
                albumCursor = new MatrixCursor(buildProjection());
                MatrixCursor.RowBuilder rowBuilder;
                for (AlbumInfo albumInfo : map.values()) {
                    rowBuilder = albumCursor.newRow();
                    rowBuilder.add(MediaStore.MediaColumns._ID, albumInfo.id);
                    rowBuilder.add(MediaStore.MediaColumns.BUCKET_ID, albumInfo.bucketId);
                    rowBuilder.add(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, albumInfo.displayName);
                    rowBuilder.add(MediaStore.MediaColumns.DATE_MODIFIED, albumInfo.dateModified);
                    rowBuilder.add(MediaStore.MediaColumns.ORIENTATION, albumInfo.orientation);
                    rowBuilder.add(MediaStore.MediaColumns.MIME_TYPE, albumInfo.mimeType);
                    rowBuilder.add("NUM", albumInfo.count);
                } // iteration over map
                map.clear();
            }

            if (albumCursor != null) {
                flag = true;
                data = albumCursor;
            }

        } // if >= Q

        // A null or closed cursor is not passed to the adapter. On the pre-Q path the provider's
        // grouped cursor goes through unchanged, with flag false.
        if (adapter != null && data != null && !data.isClosed()) {
            adapter.swapCursor(data, flag, true);
        }
    }

}
