package externalstorage;

import android.net.Uri;

/**
 * One external memory granted through SAF: its tree Uri and how often it has been used.
 */
public class ExternalStorageEntry {

    public int order;

    public Uri baseUri;

    public ExternalStorageEntry(Uri baseUri) {
        this.baseUri = baseUri;
    }

    /**
     * @param saved The saved text "order;;baseUri"
     */
    public ExternalStorageEntry(String saved) {
        final int separator = saved.indexOf(";;");
        this.order = Integer.parseInt(saved.substring(0, separator));
        this.baseUri = Uri.parse(saved.substring(separator + 2));
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
