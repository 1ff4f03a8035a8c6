package es.telsarix.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixnolio.simplestgallery.R;

import dialogs.DialogUtils;

/**
 * Un consejo de uso: un diálogo con una imagen y un texto.
 */
public class ConsejoUso {

    /** Constructor del diálogo, al que se añaden los botones antes de mostrarlo. */
    public final AlertDialog.Builder builder;

    /** Texto del consejo. */
    public final TextView textView;

    /** Imagen del consejo. */
    public final ImageView imageView;

    /** Recurso de la imagen que se muestra con el consejo. */
    public int imageRes;

    public final Resources resources;

    public ConsejoUso(AlertDialog.Builder builder, LayoutInflater inflater, Resources resources, Activity activity) {
        this.builder = builder;
        this.resources = resources;
        final View view = inflater.inflate(R.layout.ut_consejo_uso, null);
        this.textView = view.findViewById(R.id.ut_textoConsejo);
        this.imageView = view.findViewById(R.id.ut_imagenConsejo);
        builder.setView(view);
    }

    /**
     * Muestra el consejo con su imagen, salvo que la actividad esté terminando.
     */
    public void show(Activity activity) {
        imageView.setImageDrawable(resources.getDrawable(imageRes, activity.getTheme()));
        DialogUtils.showDialog(activity, builder.create());
    }
}
