package listeners;

import android.view.View;

/**
 * Taps on the cells of a grid.
 */
public interface ItemClickListener {

    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
}
