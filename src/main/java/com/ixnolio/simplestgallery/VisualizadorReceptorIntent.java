/*
 * Displays media handed to the app through an incoming intent, in one of two modes chosen in
 * loadIntentData. When the received URI's path names a file that exists on disk, isSingleFile is
 * set and the activity shows the images and videos of that file's folder in a horizontal
 * RecyclerView, with the folder query built in c_, a storage permission request and a share and
 * delete menu. Otherwise it inflates a lone viewer into rootLayout and shows the URI as a still
 * image or as a video that a touch plays or pauses. The field position is the index of the shown
 * item: the query result, scroll events, deletion and saved state all read or write it, and
 * showPosition passes it on to MediaAdapter.
 */
package com.ixnolio.simplestgallery;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.j;

import com.ixnolio.simplestgallery.adapters.GalleryAdapter;
import com.ixnolio.simplestgallery.adapters.MediaAdapter;
import com.ixnolio.simplestgallery.customViews.ZoomPhotoView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VisualizadorReceptorIntent extends BaseActivity
{
    /**
     * The received media URI, taken from EXTRA_STREAM when present and otherwise from the intent
     * data; later steps read its path.
     */
    private Uri mediaUri;
    /**
     * Reused by each share action; the read-URI grant flag added in onCreate lets the receiving
     * app open the attached URI.
     */
    private Intent shareIntent;
    private RelativeLayout rootLayout;
    private VideoView videoView;
    private ZoomPhotoView zoomImageView;
    private MediaAdapter mediaAdapter;
    private ImageView playIcon;
    private MediaController mediaController;
    /**
     * Taken from the intent type, or resolved through the ContentResolver when the intent carries
     * none; it may stay null.
     */
    private String mimeType;
    /**
     * True when the URI's path exists as a local file; it selects the folder view instead of the
     * lone viewer.
     */
    private boolean isSingleFile;
    /**
     * Index of the item on screen; -1 until the query result, a scroll or restored state sets it.
     */
    private int position;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs only in folder mode; the flag is read after super.onCreate has returned.
        if (isSingleFile)
            c().a().a(true);
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Reset to -1 so that no item counts as current until the folder query or a scroll sets
        // it.
        position = -1;
    }

    @Override
    protected final int getLayoutId()
    {
        return R.layout.visualizador_receptor_intent;
    }

    @Override
    protected final int getSelectionMode()
    {
        // Returns 1 in folder mode and -1 in the lone viewer.
        return isSingleFile ? 1 : -1;
    }

    @Override
    protected final void loadIntentData()
    {
        mediaUri = null;
        Intent intent = getIntent();
        if (intent != null)
            mediaUri = intent.hasExtra(Intent.EXTRA_STREAM) ?
                    (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM) : intent.getData();
        // Without a URI there is nothing to show, so the activity closes.
        if (mediaUri != null)
        {
            // Whether the path exists on disk decides the mode: a real file path gives folder
            // mode, while a content URI whose path is not a file gives the lone viewer.
            isSingleFile = new File(mediaUri.getPath()).exists();
            mimeType = (intent.getType() != null) ? intent.getType() : getContentResolver().getType(mediaUri);
        }
        else
            finishActivity();
    }

    private void finishActivity()
    {
        // Finishes and then runs the back-press handling, so that both lead off the screen.
        finish();
        onBackPressed();
    }

    @Override
    protected final void setupContent()
    {
        if (isSingleFile)
        {
            rootLayout = null;
            recyclerView = findViewById(R.id.visualizadorContenidoDirectorio);
            recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            galleryAdapter = createAdapter();
            recyclerView.setAdapter(galleryAdapter);
            // Each time scrolling settles, the index read from the layout manager becomes position
            // and is handed to showPosition; a null manager shows an error toast and closes the
            // activity, and any failure inside showPosition is ignored.
            recyclerView.a(new RecyclerView.OnScrollListener()
            {
                @Override
                public final void onScrollStateChanged(RecyclerView recyclerView, int newState)
                {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE)
                    {
                        try
                        {
                            position = ((LinearLayoutManager) recyclerView.getLayoutManager()).k();
                        }
                        catch (NullPointerException ignored)
                        {
                            Toast.makeText(VisualizadorReceptorIntent.this, getString(R.string.errorNoEsperadoContactaDesarrollador), Toast.LENGTH_LONG).show();
                            finishActivity();
                        }
                        try
                        {
                            showPosition(position);
                        }
                        catch (Exception ignored)
                        {
                        }
                    }
                }
            });
            new j().a(recyclerView);
            recyclerView.setVisibility(View.VISIBLE);
            return;
        }
        recyclerView = null;
        rootLayout = findViewById(R.id.visualizarUnicoFichero);
        // The viewer layout is inflated straight into rootLayout with attach set to true, so the
        // image and video views looked up next come from it.
        LayoutInflater.from(getBaseContext()).inflate(R.layout.activity_visualizador_media, rootLayout, true);

        // Any type containing "image" shows a still; everything else, a null type included, goes
        // to the video branch.
        if ((mimeType != null) && mimeType.contains("image"))
        {
            zoomImageView = findViewById(R.id.imagenGaleriaVisualizador);
            try (InputStream stream = getContentResolver().openInputStream(mediaUri))
            {
                // Decodes the whole stream at full size; on failure the toast is shown and the
                // view is still made visible, empty.
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                zoomImageView.setImageBitmap(bitmap);
            } catch (Exception ignored)
            {
                Toast.makeText(this, getString(R.string.errorCargarMediaIntent), Toast.LENGTH_LONG).show();
            }
            zoomImageView.setVisibility(View.VISIBLE);
        }
        else
        {
            videoView = findViewById(R.id.videoGaleriaVisualizador);
            videoView.setVideoURI(mediaUri);
            // Moves to the 1 ms mark before playback starts.
            videoView.seekTo(1);
            playIcon = findViewById(R.id.iconoPlayVideo);
            playIcon.setVisibility(View.VISIBLE);
            mediaController = new MediaController(this);
            mediaController.setBackgroundColor(getResources().getColor(R.color.fondoControladoraVideo));
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            // Each touch toggles play and pause, and the play icon is visible only while paused.
            videoView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public final boolean onTouch(View v, MotionEvent event)
                {
                    if (videoView.isPlaying())
                    {
                        videoView.pause();
                        playIcon.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        videoView.start();
                        playIcon.setVisibility(View.INVISIBLE);
                    }
                    // Returning false leaves the touch unconsumed, so VideoView still handles it
                    // and can show or hide the attached MediaController.
                    return false;
                }
            });
            videoView.setVisibility(View.VISIBLE);
        }
        rootLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected final GalleryAdapter createAdapter()
    {
        // Kept in mediaAdapter as well as returned, because the share, delete, position and
        // state-saving code call MediaAdapter methods on it.
        mediaAdapter = new MediaAdapter(this);
        return mediaAdapter;
    }

    @Override
    protected final int getRecyclerViewId()
    {
        return R.id.visualizadorContenidoDirectorio;
    }

    @Override
    protected final int getSpanCount()
    {
        return 1;
    }

    @Override
    protected final void checkPermissions()
    {
        // Storage permissions are requested only in folder mode, which reads the file path and the
        // shared MediaStore.
        if (isSingleFile)
            requestStoragePermissions();
    }

    private void requestStoragePermissions()
    {
        boolean notSetWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED;
        boolean notSetRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED;
        List<String> permisos = new ArrayList<>();
        // From API 23, only the missing permissions are requested, under request code 0, which
        // onRequestPermissionsResult checks; when both are already held, or below API 23 where
        // they are granted at install, it goes straight to the androidx.g.a.a call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (notSetWrite)
                permisos.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (notSetRead)
                permisos.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (!permisos.isEmpty())
                requestPermissions(permisos.toArray(new String[permisos.size()]), 0);
            else
                androidx.g.a.a.a(this)
                        .a(this);
        } else
            androidx.g.a.a.a(this)
                    .a(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == 0)
        {
            // Both permissions start out as granted, so one absent from the result arrays does not
            // count as denied; the actual results then overwrite them. Example: permissions [READ]
            // with results [DENIED] leaves WRITE granted and READ denied, so the denial branch
            // runs.
            Map<String, Integer> respuestas = new HashMap<>();
            respuestas.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            respuestas.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

            // An empty result, which Android delivers when the request is interrupted, leads to
            // nothing.
            if (grantResults.length > 0)
            {
                for (int i = 0; i < grantResults.length; i++)
                    respuestas.put(permissions[i], grantResults[i]);

                if (respuestas.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        respuestas.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    androidx.g.a.a.a(this)
                            .a(this);
                else
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        // When neither permission should show a rationale, the system prompt would
                        // not appear again, so a toast points the user to the settings; otherwise
                        // a dialog offers to ask again (yes) or to close (no).
                        if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                                !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE))
                            Toast.makeText(VisualizadorReceptorIntent.this, getString(R.string.habilitarPermisosMinimosAjustes), Toast.LENGTH_SHORT).show();
                        else
                        {
                            String mensaje = getString(R.string.appNecesitaPermisoMemoriaExterna);
                            DialogInterface.OnClickListener listener = (dialog, which) ->
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        requestStoragePermissions();
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        finish();
                                        onBackPressed();
                                        break;
                                }
                            };
                            new androidx.appcompat.app.b.a(VisualizadorReceptorIntent.this)
                                    .a(mensaje)
                                    .a(getString(R.string.yes), listener)
                                    .b(getString(R.string.no), listener)
                                    .d()
                                    .show();
                        }
                    }
                    else
                    {
                        // Below API 23, a denial closes the activity.
                        finish();
                        onBackPressed();
                    }
                }
            }
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public final androidx.g.b.c<Cursor> c_()
    {
        // Queries MediaStore's external files table for the title, path and media type of the
        // images and videos directly inside the folder of the received file, newest first.
        Uri contenido = MediaStore.Files.getContentUri("external");
        String[] proyeccion = {MediaStore.Files.FileColumns.TITLE, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.MEDIA_TYPE};
        // Sin paréntesis en los extremos: los pone la consulta al envolver la selección
        String seleccion = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ") AND " +
                MediaStore.Files.FileColumns.DATA + " LIKE ? " + " AND (" + MediaStore.Files.FileColumns.DATA + " NOT LIKE ? ";
        String path = mediaUri.getPath();
        // Example: the path /sdcard/DCIM/a.jpg becomes /sdcard/DCIM, which gives the arguments
        // /sdcard/DCIM/% and /sdcard/DCIM/%/%; the first matches anything under the folder, and
        // the NOT LIKE on the second drops files in subfolders. A path already ending in / is used
        // unchanged.
        if (!path.endsWith("/"))
            path = path.substring(0, path.lastIndexOf("/"));
        String[] argumentosSeleccion = {path + "/%", path + "/%/%"};
        String orden = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC";
        return new androidx.g.b.b(this, contenido, proyeccion, seleccion, argumentosSeleccion, orden);
    }

    @Override
    public final void a(androidx.g.b.c<Cursor> loader, Cursor data)
    {
        // Base handling runs first; then the rows are scanned for the one whose DATA equals the
        // received path, and its cursor index becomes position, which is passed to recyclerView.a.
        super.a(loader, data);
        final String path = mediaUri.getPath();
        int columnaPath = data.getColumnIndex(MediaStore.Files.FileColumns.DATA);
        if (data.moveToFirst())
            do
            {
                if (path.equals(data.getString(columnaPath)))
                {
                    position = data.getPosition();
                    recyclerView.a(position);
                    return;
                }
            } while (data.moveToNext());
        // With no matching row, for example a file that MediaStore has not indexed, the index
        // falls back to 0.
        position = 0;
        recyclerView.a(position);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Only folder mode gets the share and delete menu.
        if (isSingleFile)
            getMenuInflater().inflate(R.menu.menu_visualizador_media, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.accionCompartir:
                // Si es un Intent externo, se gestiona de forma separada.
                if (isSingleFile)
                {
                    // Folder mode shares a FileProvider URI for the current item's file, under the
                    // authority package name plus ".proveedor"; the MIME type follows
                    // mediaAdapter.isImage.
                    if (mediaAdapter.isImage)
                        shareIntent.setType("image/*");
                    else
                        shareIntent.setType("video/*");
                    Uri uriMedia = galleryAdapter.getUri(position);
                    if (uriMedia != null)
                    {
                        Uri uriArchivoCompartir = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".proveedor", new File(uriMedia.getPath()));
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uriArchivoCompartir);
                    }
                }
                else
                    shareIntent.setData(mediaUri);
                // The chooser lets the user pick the target app for the prepared intent.
                startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.compartirCon)));
                return true;
            case R.id.accionBorrar:
                // A confirmation dialog; its click listener has the adapter prepare the deletion
                // and then calls deleteCurrent.
                new androidx.appcompat.app.b.a(VisualizadorReceptorIntent.this, android.R.style.Theme_DeviceDefault_Dialog_Alert).b()
                        .a(R.string.preguntaBorradoSingular)
                        .a()
                        .a(new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                mediaAdapter.prepareDeletion();
                                deleteCurrent();
                            }
                        })
                        .c()
                        .e();
                return true;
            default:
                // Other menu items are left unhandled by returning false.
                return false;
        }
    }

    public final void deleteCurrent()
    {
        if (isSingleFile)
        {
            // After the item is removed, the next one is shown, or the previous one when the
            // removed item was the last; when neither exists the activity closes. Example: with
            // three items, removing position 2 leaves two, so 3 ≥ 2 gives 1; a lone item at 0
            // gives -1 and the activity finishes.
            galleryAdapter.removeItem(position);
            int nuevaPosicion = position + 1;
            if (nuevaPosicion >= galleryAdapter.getItemCount())
                nuevaPosicion = position - 1;
            if (nuevaPosicion >= 0)
                showPosition(nuevaPosicion);
            else
                finish();
        }
        else
        {
            final Uri uri = mediaUri;
            final File file = new File(uri.getPath());
            boolean fileDeleted;
            try
            {
                // A path that is not a regular file or no longer exists counts as deleted too; a
                // SecurityException counts as not deleted.
                fileDeleted = !file.isFile() || !file.exists() || file.delete();
            } catch (SecurityException e)
            {
                fileDeleted = false;
            }
            if (fileDeleted)
            {
                // Notificar para que MediaStore actualice su BD
                final Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                i.setData(uri);
                getApplicationContext().sendBroadcast(i);
            }
            finish();
        }
    }

    public final void showPosition(int posicion)
    {
        // Only forwards the index to MediaAdapter; position itself is not changed here.
        mediaAdapter.setCurrentPosition(posicion);
    }

    @Override // Guarda la posicion actual del recyclerview
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The video position is saved only when an adapter exists and reports a value other than
        // -1; the current index is always saved.
        int pos = mediaAdapter != null ? mediaAdapter.getVideoPosition() : -1;
        if (pos != -1)
            savedInstanceState.putInt("posicionVideo", mediaAdapter.getVideoPosition());
        savedInstanceState.putInt("posicionActual", position);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // Restores the video position into mediaAdapter only when one was saved; a missing
            // index becomes -1.
            if (savedInstanceState.containsKey("posicionVideo"))
                mediaAdapter.setVideoPosition(savedInstanceState.getInt("posicionVideo"));
            position = savedInstanceState.getInt("posicionActual", -1);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

}
