/*
 * Binds media cells in an album grid. Each cell shows a thumbnail, a selection overlay when its
 * uri is a key in selectedItems, and, for anything that is not an image, a play icon and the
 * file's display name. Reads from the cursor are guarded by the base adapter's range check and by
 * catching CursorIndexOutOfBoundsException, so a cursor that has changed under the bind makes it
 * return early or skip the name instead of throwing. Rows are keyed by _id for stable ids.
 */
package com.ixnolio.simplestgallery.adapters;

import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnolio.simplestgallery.R;

import java.util.Map;

import holders.GalleryViewHolder;

import imaging.ImageLoader;

public class ElementosMultimediaAdapter extends GalleryAdapter {
    /**
     * Only the keys are checked when binding; a null map means no cell is shown as selected.
     */
    public Map<Uri, Long> selectedItems;

    /**
     * A non-static inner class, so each holder keeps a reference to its adapter.
     */
    public class MediaViewHolder extends GalleryViewHolder {
        public RelativeLayout selectionOverlay;
        public ImageView playIcon;
        public RelativeLayout titleContainer;
        public TextView nameText;

        public MediaViewHolder(View v) {
            super(v);
            this.selectionOverlay = v.findViewById(R.id.cubiertaElementoSeleccionado);
            this.playIcon = v.findViewById(R.id.iconoPlayVideo);
            this.titleContainer = v.findViewById(R.id.tituloVideoAlbum);
            this.nameText = v.findViewById(R.id.textoVideoAlbum);
        }

        @Override
        public int getClickableId() {
            return R.id.elementoAlbumListadoGaleria;
        }

        @Override
        public int getImageId() {
            return R.id.imagenEnAlbum;
        }
    }

    public ElementosMultimediaAdapter(FragmentActivity context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.disposicion_elemento_lista_media;
    }

    @Override
    public String getIdColumnName() {
        return "_id";
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View v) {
        return new MediaViewHolder(v);
    }

    @Override
    public synchronized void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MediaViewHolder) {
            MediaViewHolder viewHolder = (MediaViewHolder) holder;
            Uri uri = GalleryAdapter.getUri(this.cursor, position);
            if (uri == null) {
                // A null uri still goes through the loader so that the cell gets the placeholder.
                ImageLoader.with(this.context).load(uri).centerCrop().placeholder(R.drawable.place_holder).into(viewHolder.imageView);
            } else {
                // The signature reads the row that getUri has just moved the cursor to.
                ImageLoader.with(this.context).asDrawable().load(uri).centerCrop().placeholder(R.drawable.place_holder).signature(AlbumAdapter.createMediaSignature(this.cursor)).into(viewHolder.imageView);
            }
            if (uri != null) {
                boolean selected = this.selectedItems != null && this.selectedItems.containsKey(uri);
                int overlayVisibility = selected ? View.VISIBLE : View.INVISIBLE;
                viewHolder.selectionOverlay.setVisibility(overlayVisibility);
                int mediaTypeColumn = this.cursor.getColumnIndex("media_type");
                boolean isImage;
                // set when the media type could not be read; the name is then skipped
                boolean typeReadFailed;
                if (mediaTypeColumn != -1) {
                    // Returns before reading the type when the position is at or past the count,
                    // or the cursor is not on a valid row; for example, with a count of 10,
                    // position 10 ends the bind here.
                    if (GalleryAdapter.isOutOfRange(position, this.cursor)) {
                        return;
                    }
                    // Set before the read so that an exception leaves it true.
                    typeReadFailed = true;
                    try {
                        // Only an image has no play icon; any other media type gets it.
                        isImage = this.cursor.getInt(mediaTypeColumn) == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
                        typeReadFailed = false;
                    } catch (CursorIndexOutOfBoundsException e) {
                        // A failed read is treated as an image, so no play icon is shown; because
                        // typeReadFailed stays true, the name is not read either.
                        isImage = true;
                    }
                } else {
                    // When there is no media_type column, every item is treated as an image.
                    typeReadFailed = false;
                    isImage = true;
                }
                int titleColumn = this.cursor.getColumnIndex("_display_name");
                String displayName = null;
                if (!typeReadFailed && titleColumn != -1) {
                    if (GalleryAdapter.isOutOfRange(position, this.cursor)) {
                        return;
                    }
                    try {
                        displayName = this.cursor.getString(titleColumn);
                    } catch (CursorIndexOutOfBoundsException e2) {
                        // the name stays unset
                    }
                }
                // For a video with a name, both the play icon and the title are shown. A video
                // whose name could not be read shows only the play icon. An image shows neither.
                int playIconVisibility = isImage ? View.INVISIBLE : View.VISIBLE;
                viewHolder.playIcon.setVisibility(playIconVisibility);
                if (playIconVisibility == View.VISIBLE && displayName != null) {
                    viewHolder.titleContainer.setVisibility(playIconVisibility);
                    viewHolder.nameText.setText(displayName);
                } else {
                    // GONE rather than INVISIBLE, so the hidden title takes up no space in the
                    // cell.
                    viewHolder.titleContainer.setVisibility(View.GONE);
                }
            }
        }
    }
}
