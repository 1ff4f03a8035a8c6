/*
 * Hosts a fragment showing one album's contents. parseIntentAction stores the album id and title
 * from the launching intent in fields. createFragment puts that id and the view-only flag into the
 * fragment's arguments, and onCreate uses the title. The Up button in the action bar is turned
 * into a back press.
 */
package com.ixnolio.simplestgallery;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import app.viewer.FragmentHostActivity;

import app.viewer2.AlbumFragment;

public class AlbumActivity extends FragmentHostActivity {
    public long albumId;
    public String albumTitle;

    @Override
    public Fragment createFragment() {
        // viewMode comes from the parent class; only the value 1 means view-only, and any other
        // value allows more than viewing.
        boolean viewOnly = this.viewMode == 1;
        Fragment fragment = new AlbumFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("idAlbum", this.albumId);
        bundle.putBoolean("kFmodoVisualizar", viewOnly);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // With no title in the intent, the screen keeps its existing title.
        if (this.albumTitle != null) {
            setTitle(this.albumTitle);
        }
    }

    @Override
    public void parseIntentAction() {
        super.parseIntentAction();
        Intent intent = getIntent();
        // The id is -1 when the intent carries no album id, and that -1 is passed on to the
        // fragment unchanged.
        this.albumId = intent.getLongExtra("idAlbum", -1L);
        this.albumTitle = intent.getStringExtra("tituloAlbum");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }
}
