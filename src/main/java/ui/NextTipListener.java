/*
 * Clicking the dialog button shows the tip at index + 1 of the tips array, which is held by
 * reference with the activity that shows it.
 */
package ui;

import android.app.Activity;
import android.content.DialogInterface;

import es.telsarix.utils.ConsejoUso;

/**
 * Button of a tip that shows the tip after it.
 */
public class NextTipListener implements DialogInterface.OnClickListener {

    public final ConsejoUso[] tips;
    public final int index;
    public final Activity activity;

    public NextTipListener(ConsejoUso[] tips, int index, Activity activity) {
        this.tips = tips;
        this.index = index;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        tips[index + 1].show(activity);
    }
}
