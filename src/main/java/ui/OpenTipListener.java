package ui;

import android.content.DialogInterface;

import es.telsarix.utils.ConsejoUso;

/**
 * Button of the last tip, which runs the action the tips lead to.
 */
public class OpenTipListener implements DialogInterface.OnClickListener {

    public final DialogInterface.OnClickListener action;

    public OpenTipListener(ConsejoUso[] tips, DialogInterface.OnClickListener action) {
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        action.onClick(dialog, which);
    }
}
