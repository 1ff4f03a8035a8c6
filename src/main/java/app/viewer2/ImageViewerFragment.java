/*
 * Shows one image from a file URI in a SubsamplingScaleImageView, in one of two modes chosen by
 * singleItem. As a page of a pager, a Glide request from ImageLoader fills previewView at once,
 * keyed by a MediaStoreSignature built from the saved MIME type, modification time and
 * orientation. In that mode onResume posts an ImageLoadRunnable for the full image, onImageLoaded
 * hides the preview, and onPause frees the full image again. As a single item, file URIs load
 * directly, while other URIs wait for the first layout with a nonzero size and are decoded by
 * loadScaledImage into a bitmap fitted to the view. onSaveInstanceState, onCreate and
 * restoreMetadata carry the mode and the metadata across recreation.
 */
package app.viewer2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.ixnolio.simplestgallery.R;

import imaging.ImageLoader;

import java.io.InputStream;
import java.lang.ref.WeakReference;

import messages.MessageUtils;

public class ImageViewerFragment extends SingleFileFragment implements SubsamplingScaleImageView.OnImageEventListener {
    public static final String TAG = "SG-" + ImageViewerFragment.class.getSimpleName();

    /**
     * True when the fragment shows one item rather than one page of a pager; it selects the branch
     * taken in view creation, pause, resume and onImageLoaded.
     */
    public boolean singleItem;

    // vista de la imagen a cargar
    public SubsamplingScaleImageView imageView;

    // vista para previsualizar la imagen
    public ImageView previewView;

    /**
     * Created lazily in onResume and used only to delay the full-image load; onPause and
     * onDestroyView drop its pending callbacks.
     */
    public Handler handler;

    /**
     * Weak hold on the one-shot layout listener; the listener checks that this reference is still
     * set and reachable before loading, so once onDestroyView clears it the callback does nothing.
     */
    public WeakReference<ViewTreeObserver.OnGlobalLayoutListener> layoutListener;

    /**
     * Preview signature inputs: reset in onCreate, then restored from saved state or arguments,
     * where null and zero mean unknown.
     */
    public String mimeType;
    public long lastModified;
    public int orientation;

    public ImageViewerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence so the mode survives recreation; otherwise the arguments
        // decide, defaulting to the pager mode (false).
        if (savedInstanceState != null && savedInstanceState.containsKey("flagElementoUnico")) {
            this.singleItem = savedInstanceState.getBoolean("flagElementoUnico", true);
        } else {
            Bundle bundle = getArguments();
            if (bundle != null) {
                this.singleItem = bundle.getBoolean("flagElementoUnico", false);
            }
        }
        // The fields are reset before restoring, so missing keys leave null and zeros; a saved
        // bundle is used instead of the arguments, and with neither bundle the reset values stay.
        this.mimeType = null;
        this.lastModified = 0L;
        this.orientation = 0;
        Bundle metadata = savedInstanceState;
        if (metadata == null) {
            metadata = getArguments();
            if (metadata == null) {
                return;
            }
        }
        restoreMetadata(metadata);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.visualizador_media_imagen, container, false);
        if (root != null) {
            this.imageView = root.findViewById(R.id.imagenGaleriaVisualizador);
            if (imageView != null) {
                // A minimum DPI of 50 caps how far the view may zoom in, and EXIF orientation
                // makes the library rotate the image itself.
                imageView.setMinimumDpi(50);
                imageView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
            }
            // In a multi-item pager a Glide preview shows at once and the full image loads later
            // in onResume; a single item loads straight into the scaling view.
            if (!this.singleItem) {
                //
                // SubsamplingScaleImageView + previsualización con Glide
                //
                previewView = root.findViewById(R.id.imagenGaleriaVisualizadorPrevisualizacion);
                if (imageView != null) {
                    // Registered only in this mode, so onImageLoaded can hide the preview once the
                    // full image is ready.
                    imageView.setOnImageEventListener(this);
                }
                previewView.setVisibility(View.VISIBLE);
                FragmentActivity activity = getActivity();
                if (activity != null && !activity.isFinishing() && previewView != null) {
                    Uri uri = this.fileUri;
                    MediaStoreSignature glideSignature = null;
                    // A signature is built only when some metadata is known. For example,
                    // "image/jpeg" with lastModified 0 still gets one, while a null or empty type
                    // with 0 and 0 leaves the request unsigned.
                    if (uri != null && ((mimeType != null && !"".equals(mimeType)) || lastModified != 0L || orientation != 0)) {
                        glideSignature = new MediaStoreSignature(mimeType, lastModified, orientation);
                    }
                    // The plain request is used when there is no URI or no signature; a null URI
                    // is passed on to the loader as it is.
                    RequestBuilder<Drawable> requestMaker = (
                            uri == null || glideSignature == null) ? ImageLoader.with(activity).load(uri) : ImageLoader.with(activity).load(uri).signature(glideSignature);
                    requestMaker.into(previewView);
                }
            } else {
                //
                // SubsamplingScaleImageView + cargará la imagen de la forma más óptima que pueda
                //
                final Context context = getContext();
                if (context != null) {
                    final Context appContext = context.getApplicationContext();
                    try {
                        // Local file URIs go straight to the scaling view, which decodes and tiles
                        // them itself; any other scheme waits for the root view's size first.
                        if (this.fileUri != null && imageView != null) {
                            String scheme = this.fileUri.getScheme();
                            if (scheme != null && scheme.equals("file")) {
                                imageView.setImage(ImageSource.uri(this.fileUri));
                            } else {
                                ViewTreeObserver viewTreeObserver = root.getViewTreeObserver();
                                if (viewTreeObserver != null) {
                                    // la imagen se carga cuando la vista ya tiene tamaño
                                    ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            try {
                                                if (layoutListener != null) {
                                                    ViewTreeObserver.OnGlobalLayoutListener listener = layoutListener.get();
                                                    if (listener != null && root != null) {
                                                        if (root.getWidth() > 0 && root.getHeight() > 0) {
                                                            final ViewTreeObserver vto = root.getViewTreeObserver();
                                                            if (vto != null) {
                                                                // Unregistering before the load means a layout pass
                                                                // caused by setting the bitmap cannot start a second
                                                                // decode.
                                                                vto.removeOnGlobalLayoutListener(listener);
                                                                loadScaledImage(ImageViewerFragment.this, root, appContext, fileUri);
                                                                layoutListener.clear();
                                                            }
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    };
                                    this.layoutListener = new WeakReference<>(listener);
                                    viewTreeObserver.addOnGlobalLayoutListener(listener);
                                }
                            }
                            // Made visible straight away, before the deferred bitmap for non-file
                            // URIs has arrived.
                            imageView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return root;
    }

    /**
     * Reads only the image bounds in a first pass, fits the image inside the view while keeping
     * its aspect ratio, then decodes again with an integer sample size. Example: a 4000x3000 image
     * in a 1080x1920 view gives an aspect of 1.333 and w = round(1080/1.333) = 810, which is at
     * most 1920, so the target is 1080x810. Both ratios, 3.70, round to 4, so the bitmap decodes
     * at about 1000x750. A null bitmap or any exception shows the load-error message.
     */
    public static void loadScaledImage(ImageViewerFragment fragment, View view, Context context, Uri fileUri) {
        try {
            int previewWidth = view.getWidth();
            int previewHeight = view.getHeight();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Two separate streams are opened because the bounds pass consumes the first one;
            // try-with-resources closes each of them.
            try (InputStream imageStream = context.getContentResolver().openInputStream(fileUri)) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(imageStream, null, options);
            }
            float originalWidth = options.outWidth;
            float originalHeight = options.outHeight;
            float aspectRatio = originalWidth / originalHeight;
            int w = Math.round(previewWidth / aspectRatio);
            int finalWidth = previewWidth;
            int finalHeight = previewHeight;
            // The image is too tall for the view at full width, so height becomes the limit. For
            // example, a 1000x3000 image in 1080x1920 gives w = 3240 > 1920, so the target is
            // 640x1920.
            if (w > previewHeight) {
                finalWidth = Math.round(previewHeight * aspectRatio);
            } else {
                finalHeight = w;
            }
            // The smaller of the two rounded ratios is used, and it is raised to at least 1, so an
            // image smaller than the view is decoded at full size.
            int subSample = Math.round(originalWidth / finalWidth);
            int h = Math.round(originalHeight / finalHeight);
            if (h < subSample) {
                subSample = h;
            }
            if (subSample < 1) {
                subSample = 1;
            }
            BitmapFactory.Options newOptions = new BitmapFactory.Options();
            newOptions.inJustDecodeBounds = false;
            newOptions.inSampleSize = subSample;
            newOptions.outWidth = finalWidth;
            newOptions.outHeight = finalHeight;
            Bitmap imageBitmap;
            try (InputStream imageStream = context.getContentResolver().openInputStream(fileUri)) {
                imageBitmap = BitmapFactory.decodeStream(imageStream, null, newOptions);
            }
            if (imageBitmap != null) {
                if (fragment.imageView != null) {
                    fragment.imageView.setImage(ImageSource.bitmap(imageBitmap));
                }
                return;
            }
            // A null bitmap means the stream could not be decoded; this case and any exception
            // report the same message.
            MessageUtils.showMessage(fragment.getActivity(), R.string.errorCargarMediaIntent);
        } catch (Exception e) {
            MessageUtils.showMessage(fragment.getActivity(), R.string.errorCargarMediaIntent);
        }
    }

    @Override
    public void onDestroyView() {
        if (this.layoutListener != null) {
            this.layoutListener.clear();
        }
        this.layoutListener = null;
        if (this.imageView != null) {
            this.imageView.setOnImageEventListener(null);
            this.imageView.setVisibility(View.INVISIBLE);
            this.imageView.recycle();
        }
        this.imageView = null;
        if (this.previewView != null) {
            this.previewView.setImageDrawable(null);
        }
        this.previewView = null;
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        this.handler = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // In a pager, a paused page goes back to its preview and frees the full image; onResume
        // reloads it.
        if (!this.singleItem) {
            if (this.previewView != null) {
                this.previewView.setVisibility(View.VISIBLE);
            }
            if (this.imageView != null) {
                this.imageView.setVisibility(View.INVISIBLE);
                this.imageView.recycle();
            }
            if (this.handler != null) {
                // Cancels a full load that has not run yet, so a page left within the delay never
                // decodes.
                this.handler.removeCallbacksAndMessages(null);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!this.singleItem) {
            // An image still held is only returned to its initial scale and centre; otherwise the
            // full load is queued.
            if (imageView.hasImage()) {
                imageView.resetScaleAndCenter();
            } else {
                if (handler == null) {
                    handler = new Handler();
                }
                // Dropping earlier callbacks keeps at most one pending load, which runs 180 ms
                // after resume.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new ImageLoadRunnable(this), 180L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The URI is saved, with its flag, only after it has changed, because SingleFileFragment
        // restores it only when both keys are present; otherwise the arguments supply it again.
        outState.putBoolean("flagElementoUnico", this.singleItem);
        outState.putString("kTipoMime", this.mimeType);
        outState.putLong("kUltimaModificacion", this.lastModified);
        outState.putInt("kOrientacion", this.orientation);
        if (this.uriUpdated) {
            outState.putParcelable("uriFichero", this.fileUri);
            outState.putBoolean("flagUriActualizada", this.uriUpdated);
        }
    }

    /**
     * Reads the three metadata keys from either bundle; a missing key gives null or zero, and when
     * all three are missing the preview goes unsigned.
     */
    public final void restoreMetadata(Bundle savedInstanceState) {
        this.mimeType = savedInstanceState.getString("kTipoMime", null);
        this.lastModified = savedInstanceState.getLong("kUltimaModificacion", 0L);
        this.orientation = savedInstanceState.getInt("kOrientacion", 0);
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onImageLoaded() {
        if (!this.singleItem) {
            previewView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPreviewLoadError(Exception e) {
    }

    @Override
    public void onPreviewReleased() {
    }

    @Override
    public void onImageLoadError(Exception e) {
    }

    @Override
    public void onTileLoadError(Exception e) {
    }
}
