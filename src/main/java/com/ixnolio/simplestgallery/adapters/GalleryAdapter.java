/*
 * Base RecyclerView adapter for gallery lists backed by a cursor. Subclasses supply the row
 * layout, the holder type and the column used as the stable id. This class counts items, looks up
 * ids, moves the cursor and builds content uris from media rows. The adapter owns its cursor:
 * swapCursor replaces it and can close the old one, and the activity's ON_DESTROY event closes it.
 * Moving the cursor and reading rows lock on the cursor object, while swapCursor locks on the
 * adapter.
 */
package com.ixnolio.simplestgallery.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.recyclerview.widget.RecyclerView;

import media.MediaUris;

public abstract class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements LifecycleObserver {
    public final Context context;
    public Cursor cursor;

    public abstract RecyclerView.ViewHolder createViewHolder(View view);

    public abstract String getIdColumnName();

    public abstract int getLayoutId();

    public GalleryAdapter(FragmentActivity activity) {
        activity.getLifecycle().addObserver(this);
        this.cursor = null;
        // Only the application context is kept, so this field holds no reference to the activity
        // itself.
        this.context = activity.getApplicationContext();
        // stable ids cannot be switched once observers are registered
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        Context context = parent.getContext();
        // With no context to inflate from, null is returned as the holder.
        LayoutInflater inflater = context != null ? LayoutInflater.from(context) : null;
        if (inflater != null) {
            holder = createViewHolder(inflater.inflate(getLayoutId(), parent, false));
        }
        return holder;
    }

    /**
     * Builds a content uri for a row from its _id and media_type columns. It returns null for a
     * null or closed cursor, or one without _id. If the cursor cannot be moved, the id becomes -1
     * and the type 0, so -1 is passed to MediaUris.fromId. An image type maps to the images
     * collection, and any other nonzero type maps to the video collection. For example, id 42 with
     * type 1 gives the external images uri with /42 appended.
     */
    public static Uri getUri(Cursor cursor, int position) {
        boolean isImage;
        long mediaId;
        int mediaType;
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        int idColumn = cursor.getColumnIndex("_id");
        int typeColumn = cursor.getColumnIndex("media_type");
        if (idColumn == -1) {
            return null;
        }
        // Moving and reading happen under the cursor lock, so other code that takes that lock
        // cannot move the cursor between the two steps.
        synchronized (cursor) {
            if (cursor.isClosed() || !moveToPosition(cursor, position)) {
                mediaId = -1;
                mediaType = 0;
            } else {
                mediaId = cursor.getLong(idColumn);
                if (typeColumn != -1) {
                    mediaType = cursor.getInt(typeColumn);
                } else {
                    mediaType = 0;
                }
            }
        }
        isImage = false;
        // media type 0 is neither an image nor a video
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_NONE) {
            return MediaUris.fromId(mediaId);
        }
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            isImage = true;
        }
        Uri uri = null;
        if (mediaId != -1) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                if (isImage) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
            } else if (isImage) {
                uri = MediaStore.Images.Media.getContentUri("external");
            } else {
                uri = MediaStore.Video.Media.getContentUri("external");
            }
            if (uri != null) {
                return ContentUris.withAppendedId(uri, mediaId);
            }
        }
        // This is reached only when the id is -1 and the type is nonzero, and the value returned
        // is null.
        return uri;
    }

    @Override
    public int getItemCount() {
        // A missing or closed cursor counts as an empty list, so nothing is bound.
        if (this.cursor == null || this.cursor.isClosed()) {
            return 0;
        }
        return this.cursor.getCount();
    }

    /**
     * Returns -1 (RecyclerView's NO_ID) for position -1, a cursor that cannot be moved, a missing
     * id column, or any exception. Because moveToPosition clamps, a position at or past the count
     * reads the last row's id.
     */
    @Override
    public long getItemId(int position) {
        long mediaId = -1;
        if (position != -1) {
            // other negative positions are used as their own id
            if (position < 0) {
                return position;
            }
            try {
                if (moveToPosition(this.cursor, position)) {
                    int idColumn = this.cursor.getColumnIndex(getIdColumnName());
                    if (idColumn != -1) {
                        mediaId = this.cursor.getLong(idColumn);
                    }
                }
            } catch (Exception e) {
                return -1L;
            }
        }
        return mediaId;
    }

    /**
     * The cursor must not be null. Returns true when the position is at or past the count, or when
     * the cursor sits before the first row (-1) or past the end. It checks the cursor's current
     * row, not whether that row equals the position. For example, with a count of 5, position 5
     * gives true, and position 2 with the cursor at -1 also gives true.
     */
    public static boolean isOutOfRange(int position, Cursor cursor) {
        int maxCount = cursor.getCount();
        int cursorPos = cursor.getPosition();
        return position >= maxCount || cursorPos == -1 || cursorPos >= maxCount;
    }

    /**
     * Clamps instead of failing: a negative position moves to the first row, and a position at or
     * past the count moves to the last row. The result is false only for a null or closed cursor,
     * or when the move itself fails, as on an empty cursor (position 0 is at or past a count of 0,
     * and moveToLast fails). A cursor already on the position returns true without moving.
     */
    public static boolean moveToPosition(Cursor cursor, int position) {
        if (cursor == null) {
            return false;
        }
        synchronized (cursor) {
            if (!cursor.isClosed()) {
                if (position < 0) {
                    return cursor.moveToFirst();
                }
                if (position >= cursor.getCount()) {
                    return cursor.moveToLast();
                }
                if (cursor.getPosition() != position) {
                    return cursor.moveToPosition(position);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Runs on the owner's ON_DESTROY. Afterwards getItemCount reports 0 and getUri returns null
     * until swapCursor supplies a new cursor.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void liberarRecursos() {
        if (this.cursor != null && !this.cursor.isClosed()) {
            this.cursor.close();
        }
        this.cursor = null;
    }

    /**
     * When closeOldCursor is false, the caller keeps ownership of the old cursor. The field points
     * at the new cursor before the old one is closed and before observers are told, so a rebind
     * reads only the new cursor. Passing the current cursor again with closeOldCursor true closes
     * the cursor that is now in use.
     */
    public synchronized void swapCursor(Cursor cursor, boolean closeOldCursor, boolean notifyDataSetChanged) {
        Cursor oldCursor = this.cursor;
        this.cursor = cursor;
        if (closeOldCursor && oldCursor != null && !oldCursor.isClosed()) {
            oldCursor.close();
        }
        if (notifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }
}
