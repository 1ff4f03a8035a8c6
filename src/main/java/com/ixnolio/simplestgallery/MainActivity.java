/*
 * Hosts the albums list fragment as the app's root screen and adds an options menu that opens the
 * info screen. No album has been chosen yet, so createFragment passes only the view-only flag.
 */
package com.ixnolio.simplestgallery;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.viewer.FragmentHostActivity;

import app.viewer2.AlbumsFragment;

public class MainActivity extends FragmentHostActivity {
    @Override
    public Fragment createFragment() {
        boolean viewOnly = this.viewMode == 1;
        Fragment fragment = new AlbumsFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("kFmodoVisualizar", viewOnly);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.tituloApp);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps the items from being added a second time when the menu is created
        // again.
        menu.clear();
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.accionInfo) {
            startActivity(new Intent(this, InfoActivity.class));
        }
        // The parent class's answer is returned in every case, including after the info screen has
        // been started.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request 23, a cancelled result keeps this screen open; any other result is
        // passed on to our caller with an empty intent in place of null, and the screen closes.
        if (requestCode == 23) {
            if (resultCode == RESULT_CANCELED) {
                return;
            }
            Intent wrappedIntent = data == null ? new Intent() : data;
            setResult(resultCode, wrappedIntent);
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean isRootTask() {
        // Tells the host class that this activity is the root of its task.
        return true;
    }
}
