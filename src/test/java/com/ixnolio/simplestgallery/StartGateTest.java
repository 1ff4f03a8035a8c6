/*
 * Launches MainActivity the way the launcher does and checks its start gate. The gate starts the
 * integrity screen and then the forced update screen, and shows a dialog whose positive button
 * opens the app's store page. Nothing is added to the main content frame.
 */
package com.ixnolio.simplestgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.ixnolio.simplestgallery.seguridad.forzarActualizaciones.ActividadForzarActualizacion;
import com.ixnolio.simplestgallery.seguridad.integridadIngInversa.ActividadSeguridad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartGateTest {

    @Test
    public void launchOpensIntegrityAndForcedUpdateScreensAndSetsUpNoContent() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        // Robolectric hands the started screens back newest first.
        assertEquals(ActividadForzarActualizacion.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // ActividadSeguridad was started before ActividadForzarActualizacion, so it is popped
        // second.
        assertEquals(ActividadSeguridad.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The dialog must already be showing right after setup, with no further idling.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click, so the store intent is queued before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ixnolio.simplestgallery", store.getDataString());

        FrameLayout content = main.findViewById(R.id.activityContent);
        // The gate leaves the main screen blank: the content frame has no children and no fragment
        // is added.
        assertEquals(0, content.getChildCount());
        assertTrue(main.getSupportFragmentManager().getFragments().isEmpty());
    }
}
