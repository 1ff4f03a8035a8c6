/*
 * Turns touches on a RecyclerView into item clicks and long clicks. Every intercepted event goes
 * to one GestureDetector, and the grid never takes over the stream, so it still scrolls and its
 * cells still get their events. A tap is reported from onInterceptTouchEvent once the detector
 * accepts the tap's up event. A long press is reported from the detector's own callback when its
 * timeout passes.
 */
package touch;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import listeners.ItemClickListener;

/**
 * Turns a single tap on a cell into onItemClick and a long press into onItemLongClick, with the
 * cell under the finger and its adapter position. The touches go on to the grid.
 */
public class GalleryTouchListener implements RecyclerView.OnItemTouchListener {

    public final ItemClickListener listener;
    public final GestureDetector gestureDetector;

    public GalleryTouchListener(Context context, final RecyclerView recyclerView, final ItemClickListener listener) {
        this.listener = listener;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes gestureDetector.onTouchEvent return true for a tap's up
                // event, which fires onItemClick; after a long press the detector skips this, so
                // one press never gives both.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                final View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    // The position is RecyclerView.NO_POSITION if the cell under the finger has no
                    // adapter position.
                    listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        final View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
        }
        // Returning false lets every event reach the grid, and onTouchEvent below is never called.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
