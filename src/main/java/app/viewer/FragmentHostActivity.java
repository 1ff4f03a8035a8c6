/*
 * Activity base that, once content may be set up, reads the launching intent's action into
 * viewMode. Unless the activity is a VisualizadorMultimedia, it then puts the fragment from
 * createFragment into the activityContent container. The mode is set before the fragment is
 * created, so createFragment can read it.
 */
package app.viewer;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixnolio.simplestgallery.R;
import com.ixnolio.simplestgallery.VisualizadorMultimedia;

/**
 * Base class for the activities that host a fragment.
 */
public abstract class FragmentHostActivity extends BaseMediaActivity {

    /**
     * Mode set from the action of the intent
     */
    public int viewMode;

    @Override
    public void setupContent() {

        // Control de acción
        this.parseIntentAction();

        if (!(this instanceof VisualizadorMultimedia)) {
            final FragmentManager manager = this.getSupportFragmentManager();
            final FragmentTransaction transaction = manager.beginTransaction();

            final Fragment fragment = createFragment();
            transaction.replace(R.id.activityContent, fragment);
            try {
                // commit throws IllegalStateException once the activity state is saved; the same
                // fragment is then placed by a new transaction that allows state loss, so the
                // change may be lost if the activity is later restored.
                transaction.commit();
            } catch (IllegalStateException e) {
                // State loss
                final FragmentTransaction transaction2 = manager.beginTransaction();
                transaction2.replace(R.id.activityContent, fragment, null);
                transaction2.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Creates the fragment hosted by this activity
     * @return The fragment
     */
    public abstract Fragment createFragment();

    public void parseIntentAction() {

        // The default mode applies when the intent or its action is missing or matches no case
        // below, for example a MAIN launch.
        int mode = 1;

        final Intent intent = this.getIntent();
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case Intent.ACTION_VIEW:
                        mode = 4;
                        break;
                    case "com.android.camera.action.REVIEW":
                        mode = 5;
                        break;
                    case Intent.ACTION_PICK:
                    case Intent.ACTION_GET_CONTENT:
                        mode = 3;
                        break;
                    default:
                        // Other review actions of cameras
                        if (action.contains("camera") || action.contains("REVIEW")) {
                            // The test is case-sensitive: an action containing camera or REVIEW
                            // gives 5, while one containing only Camera keeps 1.
                            mode = 5;
                        }
                        break;
                }
            }
        }

        this.viewMode = mode;
    }
}
