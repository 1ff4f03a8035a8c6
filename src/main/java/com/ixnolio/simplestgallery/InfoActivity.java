/*
 * Shows the app's info screen. Every listed text view is made to follow links inside its text when
 * tapped. A share button sends a fixed plain-text message through the system chooser, and the app
 * info line is filled in with a version string. The Up button acts as back.
 */
package com.ixnolio.simplestgallery;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class InfoActivity extends AppCompatActivity {
    public Intent shareIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each of these text views gets LinkMovementMethod in the loop below, so the links in its
        // text respond to taps.
        int[] IDs_TEXTVIEWS = {R.id.telsaRix, R.id.puntuar, R.id.tituloGlide, R.id.tituloExoPlayer, R.id.tituloSSIV, R.id.tituloOWASP, R.id.tituloEmulatorCheck, R.id.tituloIconos};
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        for (int idText : IDs_TEXTVIEWS) {
            ((TextView) findViewById(idText)).setMovementMethod(LinkMovementMethod.getInstance());
        }
        this.shareIntent = new Intent(Intent.ACTION_SEND);
        this.shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.compartirAppContactos));
        this.shareIntent.setType("text/plain");
        findViewById(R.id.compartir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser is started only when some installed app can handle a plain-text
                // ACTION_SEND; otherwise the tap does nothing.
                if (InfoActivity.this.shareIntent.resolveActivity(InfoActivity.this.getPackageManager()) != null) {
                    startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.compartirCon)));
                }
            }
        });
        setTitle(R.string.info);
        TextView textView = findViewById(R.id.datosApp);
        if (textView != null) {
            textView.setText(String.format(getString(R.string.infoAppCopyright), "1.3.2"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Any other menu item is reported as not handled.
        return false;
    }
}
