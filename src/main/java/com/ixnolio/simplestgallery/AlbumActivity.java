package com.ixnolio.simplestgallery;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.m_2;

import e.s_2;

import app.viewer.FragmentHostActivity;

import app.viewer2.AlbumFragment;

/**
 * Shows one album, whose id and title come from the launching intent.
 */
public class AlbumActivity extends FragmentHostActivity {
    public long albumId;
    public String albumTitle;

    @Override
    public m_2 createFragment() {
        long id = this.albumId;
        // The fragment is set read-only only when viewMode is 1.
        boolean viewOnly = this.viewMode == 1;
        m_2 fragment = new AlbumFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("idAlbum", id);
        bundle.putBoolean("kFmodoVisualizar", viewOnly);
        fragment.i0(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        e.a_2 actionBar = x();
        if (actionBar != null) {
            ((s_2) actionBar).e.n(true);
            actionBar.c(true);
        }
        // The title is read in parseIntentAction, so it must run before this point; a missing
        // title leaves the default one.
        String str = this.albumTitle;
        if (str != null) {
            setTitle(str);
        }
    }

    @Override
    public void parseIntentAction() {
        super.parseIntentAction();
        Intent intent = getIntent();
        // With no "idAlbum" extra the id is -1, and that value still reaches the fragment.
        this.albumId = intent.getLongExtra("idAlbum", -1L);
        this.albumTitle = intent.getStringExtra("tituloAlbum");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts like back, so it returns to the caller.
            onBackPressed();
            return true;
        }
        return false;
    }
}
