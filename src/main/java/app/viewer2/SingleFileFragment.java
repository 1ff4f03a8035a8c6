/*
 * Base fragment holding the file URI to show and whether it has been replaced. On creation, the
 * URI comes from saved state only when both the URI and its flag were saved; otherwise it comes
 * from the arguments, and uriUpdated stays false.
 */
package app.viewer2;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public abstract class SingleFileFragment extends Fragment {

    public Uri fileUri;
    public boolean uriUpdated = false;

    public SingleFileFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("uriFichero") && savedInstanceState.containsKey("flagUriActualizada")) {
            this.fileUri = savedInstanceState.getParcelable("uriFichero");
            this.uriUpdated = savedInstanceState.getBoolean("flagUriActualizada", false);
        } else {
            Bundle bundle = getArguments();
            if (bundle != null) {
                this.fileUri = bundle.getParcelable("uriFichero");
            }
        }
    }
}
