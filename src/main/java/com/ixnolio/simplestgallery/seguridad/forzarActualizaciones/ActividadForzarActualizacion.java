package com.ixnolio.simplestgallery.seguridad.forzarActualizaciones;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnolio.simplestgallery.R;

import updates.UpdateListener;

/**
 * Pantalla que pide actualizar la aplicación, que ya no se puede usar en esta versión.
 */
public class ActividadForzarActualizacion extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msssa_actividad_forzar_actualizacion);
        setTitle(R.string.msssa_tituloActualizacionObligatoria);
        final UpdateListener listener = new UpdateListener(null, this);
        findViewById(R.id.msssa_botonActualizar).setOnClickListener(v -> listener.onClick(null, 0));
    }
}
