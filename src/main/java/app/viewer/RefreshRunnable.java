/*
 * When the viewer's media adapter exists and has no items, the runnable closes the viewer; a null
 * adapter or one with items leaves it open.
 */
package app.viewer;

import com.ixnolio.simplestgallery.VisualizadorMultimedia;
import com.ixnolio.simplestgallery.adapters.MediaVisualizadorAdapter;

/**
 * Notifies the viewer when its adapter has no items left.
 */
public class RefreshRunnable implements Runnable {

    public final VisualizadorMultimedia viewer;

    public RefreshRunnable(VisualizadorMultimedia viewer) {
        this.viewer = viewer;
    }

    @Override
    public synchronized void run() {
        final MediaVisualizadorAdapter adapter = viewer.mediaAdapter;
        if ((adapter != null) && (adapter.getItemCount() == 0)) {
            viewer.closeViewer();
        }
    }
}
