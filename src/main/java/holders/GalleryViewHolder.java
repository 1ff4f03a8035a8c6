/*
 * Base cell of a gallery grid; a subclass names the ids of its thumbnail and clickable views.
 */
package holders;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Cell of a gallery grid with its thumbnail.
 */
public abstract class GalleryViewHolder extends RecyclerView.ViewHolder {

    public ImageView imageView;

    public abstract int getClickableId();

    public abstract int getImageId();

    public GalleryViewHolder(View v) {
        super(v);
        // Runs before the subclass's fields are set, so getImageId must not read them.
        this.imageView = (ImageView) v.findViewById(getImageId());
    }
}
