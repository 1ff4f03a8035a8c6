package app.viewer;

import androidx.viewpager2.widget.ViewPager2;

import com.ixnolio.simplestgallery.VisualizadorMultimedia;

/**
 * Listening the changing of pages (from the ViewPager)
 */
public class PageChangeListener extends ViewPager2.OnPageChangeCallback {

    public final VisualizadorMultimedia viewer;

    public PageChangeListener(VisualizadorMultimedia viewer) {
        this.viewer = viewer;
    }

    @Override
    public synchronized void onPageSelected(int position) {
        // The position is stored before the callback runs, so updateTitle can read it.
        viewer.currentPosition = position;
        viewer.updateTitle(position);
    }
}
