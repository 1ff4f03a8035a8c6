package com.ixnolio.simplestgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Test
    public void mainMenuOpensTheInfoScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Pops every intent MainActivity started during setup, so the next getNextStartedActivity
        // returns the one started by the menu click. The call in the condition does the popping,
        // so the loop body stays empty.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the start gate's screens
        }

        shadowOf(main).clickMenuItem(R.id.accionInfo);

        assertEquals(InfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void versionShareAndUp() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals(info.getString(R.string.infoAppCopyright, "1.3.2"),
                ((TextView) info.findViewById(R.id.datosApp)).getText().toString());

        TextView share = info.findViewById(R.id.compartir);
        share.performClick();
        // No installed app resolves the share intent yet, so the click starts nothing.
        assertNull(shadowOf(info).getNextStartedActivity());

        // Registers an app for info.shareIntent, so the second click has something to offer and
        // starts the chooser.
        GalleryTestSupport.installAppFor(info.shareIntent);
        share.performClick();
        Intent chooser = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real ACTION_SEND intent inside EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(info.getString(R.string.compartirAppContactos), send.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(info).clickMenuItem(android.R.id.home);
        assertTrue(info.isFinishing());
    }

    @Test
    public void tappingTheRatingTextOpensTheStorePage() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        TextView rating = info.findViewById(R.id.puntuar);
        // The tap is delivered as a DOWN then an UP touch event at (5, 5), rather than through
        // performClick.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            rating.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
        }

        Intent view = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=com.ixnolio.simplestgallery", view.getDataString());
    }
}
