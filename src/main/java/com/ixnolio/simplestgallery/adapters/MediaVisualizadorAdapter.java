package com.ixnolio.simplestgallery.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.audio.AudioPausable;
import app.audio.AudioPausableListener;
import app.viewer2.ImageViewerFragment;
import app.viewer2.VideoFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the viewer over a cursor: MediaStore rows, or a single column of Uri strings. An image
 * is shown by an ImageViewerFragment and a video by a VideoFragment.
 */
public class MediaVisualizadorAdapter extends FragmentStateAdapter implements AudioPausableListener {

    public final Context context;

    public Cursor cursor;

    /**
     * The cursor holds Uri strings in its first column instead of MediaStore rows.
     */
    public boolean usesUriList;

    /**
     * Pages that play sound while they are shown.
     */
    public final List<AudioPausable> audiosPausables = new ArrayList<>();

    public MediaVisualizadorAdapter(FragmentActivity activity) {
        super(activity);
        this.context = activity.getApplicationContext();
    }

    /**
     * closeOldCursor should be false while the old cursor is still used elsewhere.
     */
    public void changeCursor(Cursor cursor, boolean closeOldCursor, boolean notifyDataSetChanged) {
        final Cursor oldCursor = this.cursor;
        this.cursor = cursor;
        if (closeOldCursor && oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
        if (notifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return (cursor == null || cursor.isClosed()) ? 0 : cursor.getCount();
    }

    /**
     * The MediaStore id of the row; a Uri list uses the position.
     */
    @Override
    public long getItemId(int position) {
        if (!usesUriList && GalleryAdapter.moveToPosition(cursor, position)) {
            final int idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
            if (idColumn != -1) {
                return cursor.getLong(idColumn);
            }
        }
        return position;
    }

    @Override
    public boolean containsItem(long itemId) {
        return getPositionForId(itemId) != -1;
    }

    /**
     * @return the position of the item, or -1
     */
    public int getPositionForId(long itemId) {
        for (int position = 0; position < getItemCount(); position++) {
            if (getItemId(position) == itemId) {
                return position;
            }
        }
        return -1;
    }

    public Uri getUri(int position) {
        if (!usesUriList) {
            return GalleryAdapter.getUri(cursor, position);
        }
        return GalleryAdapter.moveToPosition(cursor, position) ? Uri.parse(cursor.getString(0)) : null;
    }

    /**
     * The MediaStore title of the item (its name without extension), or its display name; an item
     * that the provider cannot name is named by its last path segment.
     */
    public String getTitle(int position, boolean displayName) {
        final String column = displayName
                ? MediaStore.MediaColumns.DISPLAY_NAME : MediaStore.MediaColumns.TITLE;
        if (!usesUriList) {
            if (!GalleryAdapter.moveToPosition(cursor, position)) {
                return null;
            }
            final int titleColumn = cursor.getColumnIndex(column);
            return (titleColumn == -1) ? null : cursor.getString(titleColumn);
        }
        final Uri uri = getUri(position);
        if (uri == null) {
            return null;
        }
        try (Cursor media = queryMedia(context, new String[]{column}, uri)) {
            if (media != null && media.getString(0) != null) {
                return media.getString(0);
            }
        } catch (Exception ignored) {
        }
        return uri.getLastPathSegment();
    }

    /**
     * @return a cursor on the first row of the item, or null
     */
    public Cursor queryMedia(Context context, String[] projection, Uri uri) {
        final Cursor media = context.getContentResolver().query(uri, projection, null, null, null);
        if (media != null && !media.moveToFirst()) {
            media.close();
            return null;
        }
        return media;
    }

    @Override
    public Fragment createFragment(int position) {
        final Bundle bundle = new Bundle();
        final Uri uri = getUri(position);
        bundle.putParcelable("uriFichero", uri);
        final boolean isImage;
        if (usesUriList) {
            final String mimeType = (uri == null) ? null : context.getContentResolver().getType(uri);
            isImage = mimeType == null || !mimeType.startsWith("video");
            bundle.putString("kTipoMime", mimeType);
        } else {
            GalleryAdapter.moveToPosition(cursor, position);
            isImage = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE))
                    == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            bundle.putString("kTipoMime", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
            bundle.putLong("kUltimaModificacion", cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)));
            bundle.putInt("kOrientacion", cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.ORIENTATION)));
        }
        if (isImage) {
            final ImageViewerFragment fragment = new ImageViewerFragment();
            fragment.setArguments(bundle);
            return fragment;
        }
        final VideoFragment fragment = new VideoFragment();
        fragment.setArguments(bundle);
        fragment.setListener(this);
        return fragment;
    }
}
