/*
 * Shows media items from a MediaAdapter in a horizontal RecyclerView and keeps currentPosition on
 * the item last settled on after scrolling. The delete and share menu actions act on that
 * position. The current position and any video playback position go into a Bundle and come back
 * from it. A headset receiver, registered in k() and unregistered in l(), pauses video when
 * headphones are unplugged.
 */
package com.ixnolio.simplestgallery.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.b;
import androidx.core.content.FileProvider;
import androidx.e.a.c;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.j;

import com.ixnolio.simplestgallery.R;
import com.ixnolio.simplestgallery.adapters.MediaAdapter;

import java.io.File;

public class VisualizadorMedia extends c {
    public RecyclerView recyclerView;
    public MediaAdapter adapter;
    /**
     * Index of the item in view; it is -1 until the first idle scroll or a restore supplies one,
     * and delete and share use it as it is.
     */
    public int currentPosition;
    private Context context;
    private Intent shareIntent;
    private HeadsetReceiver headsetReceiver;

    @Override
    public final void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        context = c();
        currentPosition = -1;
        // Built once and reused: each share overwrites its type and EXTRA_STREAM, and the
        // read-grant flag lets the receiving app open the content URI.
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        headsetReceiver = new HeadsetReceiver();
    }

    @Override
    public final View a(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.album_content_pages_visualizador, container, false);
        recyclerView = rootView.findViewById(R.id.visualizadorContenidoAlbum);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new MediaAdapter(context);
        recyclerView.setAdapter(adapter);
        recyclerView.a(new RecyclerView.m() {
            @Override
            public void a(RecyclerView recyclerView, int newState) {
                super.a(recyclerView, newState);
                // 0 is RecyclerView's idle scroll state, so the position is read only once
                // scrolling stops, not on every intermediate frame.
                if (newState == 0) {
                    currentPosition = ((LinearLayoutManager)recyclerView.getLayoutManager()).k();
                    // Any exception from selecting the item is ignored, and currentPosition keeps
                    // its new value.
                    try {
                        showItem(currentPosition);
                    }
                    catch (Exception ignored) { }
                }
            }
        });
        new j().a(recyclerView);
        return rootView;
    }

    @Override
    public final void d(Bundle outState) {
        // -1 from getVideoPosition means there is no video position to keep, so the key is left
        // out and the restore step skips it.
        if((adapter != null ? adapter.getVideoPosition() : -1) != -1)
            outState.putInt("posicionVideo", adapter.getVideoPosition());
        outState.putInt("posicionActual", currentPosition);
        super.d(outState);
    }

    @Override
    public final void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        // The keys match those written in d(Bundle); restoring the video position needs adapter,
        // which is assigned only in the view-building method.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("posicionVideo"))
                adapter.restoreVideoPosition(savedInstanceState.getInt("posicionVideo"));
            currentPosition = savedInstanceState.getInt("posicionActual", -1);
        }
        if(!F) {
            F = true;//Enables the options menu for this fragment
            if(t != null && l && !B)
                t.d();
        }
    }

    @Override
    public final void a(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_visualizador_media, menu);
        super.a(menu, inflater);
    }

    @Override
    public final boolean a(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.accionBorrar:
                new b.a(context, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .b()
                        .a(R.string.preguntaBorradoSingular)
                        .a()
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                adapter.pauseVideo();
                                adapter.deleteItem(currentPosition);
                                // Prefers the next item and falls back to the previous one: with
                                // currentPosition 3, c starts at 4, and if adapter.a() returns 4
                                // or less c becomes 2; if c ends below 0, e().finish() is called
                                // instead.
                                int c = currentPosition + 1;
                                if(c >= adapter.a())
                                    c = currentPosition - 1;
                                if(c >= 0)
                                    showItem(c);
                                else
                                    e().finish();
                            }
                        }).c().e();
                return true;
            case R.id.accionCompartir:
                if(adapter.showingImages)
                    shareIntent.setType("image/*");
                else
                    shareIntent.setType("video/*");
                Uri uri = adapter.getUri(currentPosition);
                // With no URI for the position nothing is shared, yet the item is still reported
                // as handled.
                if(uri != null) {
                    // The file path is exposed again through FileProvider; the authority is the
                    // package name plus .proveedor and must match a provider declared for the app,
                    // or getUriForFile throws.
                    uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".proveedor", new File(uri.getPath()));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    Intent chooser = Intent.createChooser(shareIntent, f().getText(R.string.compartirCon));
                    if (t == null)
                        throw new IllegalStateException("Fragment " + this + " not attached to Activity");
                    t.a(chooser);
                }
                return true;
            default:
                return false;
        }
    }

    protected final class HeadsetReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A state extra of 0 on a headset plug broadcast means the headset was unplugged; a
            // missing state reads as -1 and is ignored.
            if (action != null && action.equals(Intent.ACTION_HEADSET_PLUG) && intent.getIntExtra("state", -1) == 0)
                adapter.pauseVideo();
        }
    }

    public final void showItem(int pos) {
        adapter.selectItem(pos);
    }

    @Override
    public final void g() {
        super.m();
        adapter.pauseVideo();
    }

    @Override
    public final void k() {
        super.k();
        // Registered here and unregistered in l(), so the two calls must stay paired, because
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    @Override
    public final void l() {
        super.l();
        context.unregisterReceiver(headsetReceiver);
    }
}
