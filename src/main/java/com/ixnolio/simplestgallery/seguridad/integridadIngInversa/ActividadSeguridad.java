package com.ixnolio.simplestgallery.seguridad.integridadIngInversa;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnolio.simplestgallery.R;

import updates.UpdateListener;

/**
 * Pantalla para una copia que no ha superado las comprobaciones de integridad: indica dónde
 * conseguir una copia fiable (el extra msssa_DirDescargaAppFFiableMS, o la tienda).
 */
public class ActividadSeguridad extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msssa_actividad_seguridad);
        setTitle(R.string.msssa_tituloSeguridad);
        final Uri downloadUri = getIntent().getParcelableExtra("msssa_DirDescargaAppFFiableMS");
        final UpdateListener listener = new UpdateListener(downloadUri, this);
        findViewById(R.id.msssa_botonDescarga).setOnClickListener(v -> listener.onClick(null, 0));
    }
}
