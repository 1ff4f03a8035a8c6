/*
 * Binds album rows in a gallery list. Each row shows a cover image, the album's display name and
 * an item count, all read from the shared cursor at the row's position. Building the uri and
 * moving the cursor are done by the base adapter. The cover is loaded with a signature made from
 * the cursor's mime type, modified date and orientation, so a changed file does not reuse a cached
 * image.
 */
package com.ixnolio.simplestgallery.adapters;

import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.MediaStoreSignature;
import com.ixnolio.simplestgallery.R;

import app.viewer.AppRequestManager;

import holders.GalleryViewHolder;

import imaging.ImageLoader;

public class AlbumAdapter extends GalleryAdapter {

    /**
     * Adds the title and count text views to the base holder; the two getters return this layout's
     * ids for the clickable area and for the image.
     */
    public static class AlbumViewHolder extends GalleryViewHolder {
        public TextView titleView;
        public TextView countView;

        public AlbumViewHolder(View v) {
            super(v);
            this.titleView = v.findViewById(R.id.tituloAlbumGaleria);
            this.countView = v.findViewById(R.id.contadorElementos);
        }

        @Override
        public int getClickableId() {
            return R.id.elementoAlbumGaleria;
        }

        @Override
        public int getImageId() {
            return R.id.imagenRepresentativaAlbumGaleria;
        }
    }

    public AlbumAdapter(FragmentActivity context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.disposicion_elemento_lista_albumes;
    }

    @Override
    public String getIdColumnName() {
        // Albums are keyed by bucket_id, so the base adapter's getItemId returns the bucket id as
        // each row's stable id.
        return "bucket_id";
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View v) {
        return new AlbumViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof AlbumViewHolder)) {
            return;
        }
        AlbumViewHolder viewHolder = (AlbumViewHolder) holder;
        Uri uri = GalleryAdapter.getUri(this.cursor, position);
        AppRequestManager requestManager = ImageLoader.with(this.context);
        (uri == null ? requestManager.load(uri).centerCrop().placeholder(R.drawable.place_holder) : requestManager.asDrawable().load(uri).centerCrop().placeholder(R.drawable.place_holder).signature(createMediaSignature(this.cursor))).into(viewHolder.imageView);
        // If a column is missing, its text view is left unchanged.
        if (uri != null) {
            int columnIndex = this.cursor.getColumnIndex("bucket_display_name");
            if (columnIndex != -1) {
                viewHolder.titleView.setText(this.cursor.getString(columnIndex));
            }
            int countColumn = this.cursor.getColumnIndex("NUM");
            if (countColumn != -1) {
                viewHolder.countView.setText(this.cursor.getString(countColumn));
            }
        }
    }

    /**
     * Reads the cursor's current row without moving it. The lock on the cursor, the same one
     * getUri and moveToPosition take, keeps other threads that use that lock from moving the
     * cursor between the three reads. Missing columns give an empty mime type, a modified time of
     * 0 and an orientation of 0.
     */
    public static MediaStoreSignature createMediaSignature(Cursor cursor) {
        synchronized (cursor) {
            int mimeTypeColumn = cursor.getColumnIndex("mime_type");
            String mimeType = mimeTypeColumn != -1 ? cursor.getString(mimeTypeColumn) : "";
            int modifiedColumn = cursor.getColumnIndex("date_modified");
            long modified = modifiedColumn != -1 ? cursor.getLong(modifiedColumn) : 0L;
            int orientationColumn = cursor.getColumnIndex("orientation");
            int orientation = orientationColumn != -1 ? cursor.getInt(orientationColumn) : 0;
            return new MediaStoreSignature(mimeType, modified, orientation);
        }
    }
}
