package devicestubs;

import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.app.RemoteAction;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's media provider (authority "media"), which Robolectric does not have.
 * It indexes files that exist on the (Robolectric) external storage in an in-memory SQLite "files"
 * table with the columns the app projects, and serves the collections content://media/external/file,
 * .../images/media and .../video/media: query with selection, arguments and order, getType,
 * openFile, and delete of a row together with its file. A row whose owner_package_name is another
 * app's is refused with RecoverableSecurityException, as a device refuses it. call answers
 * create_delete_request with a PendingIntent (the user's confirmation; the delete itself is the
 * app's) and any other call with an empty Bundle. Registered by the tests and by the start example.
 */
public class MediaStoreStandIn extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " _display_name TEXT, title TEXT, media_type INTEGER, mime_type TEXT,"
                + " bucket_id INTEGER, bucket_display_name TEXT, relative_path TEXT,"
                + " date_modified INTEGER, orientation INTEGER DEFAULT 0, _size INTEGER,"
                + " owner_package_name TEXT)");
        return true;
    }

    /**
     * Indexes the file at _data, as the media scanner does: its names, folder (bucket), relative
     * path, size and media type come from the file and its mime_type.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final File file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        final String name = file.getName();
        final File folder = file.getParentFile();
        final String mimeType = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        final ContentValues row = new ContentValues(values);
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        row.put(MediaStore.MediaColumns.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        row.put(MediaStore.MediaColumns.BUCKET_ID, folder.getPath().toLowerCase().hashCode());
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, folder.getName());
        final String root = Environment.getExternalStorageDirectory().getPath() + "/";
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, (folder.getPath() + "/").substring(root.length()));
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mimeType.startsWith("image/")
                ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : mimeType.startsWith("video/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
        final long id = db.insert("files", null, row);
        notifyChange();
        final Uri collection = mimeType.startsWith("image/") ? MediaStore.Images.Media.getContentUri("external")
                : mimeType.startsWith("video/") ? MediaStore.Video.Media.getContentUri("external")
                : MediaStore.Files.getContentUri("external");
        return ContentUris.withAppendedId(collection, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPathSegments().contains("thumbnails")) {
            // No thumbnails have been generated: readers fall back to the files themselves.
            return new MatrixCursor(projection);
        }
        final List<String> args = new ArrayList<>();
        final String where = where(uri, selection, selectionArgs, args);
        final Cursor cursor = db.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
            if (isItem(uri)) {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        }
        return "vnd.android.cursor.dir/" + uri.getPathSegments().get(1);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (!isItem(uri) || !cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final List<String> args = new ArrayList<>();
        final String where = where(uri, selection, selectionArgs, args);
        final String[] whereArgs = args.toArray(new String[0]);
        try (Cursor cursor = db.query("files", new String[]{"_data", "owner_package_name"}, where, whereArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                final String owner = cursor.getString(1);
                if (owner != null && !owner.equals(getContext().getPackageName())) {
                    final PendingIntent consent = PendingIntent.getActivity(getContext(), 0,
                            new Intent("android.provider.action.CONFIRM_WRITE").setData(uri), PendingIntent.FLAG_IMMUTABLE);
                    throw new RecoverableSecurityException(new SecurityException(uri + " belongs to " + owner),
                            "Permitir el acceso", new RemoteAction(
                                    Icon.createWithResource(getContext(), android.R.drawable.ic_menu_delete),
                                    "Permitir", "Permitir el acceso", consent));
                }
            }
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        }
        final int deleted = db.delete("files", where, whereArgs);
        if (deleted > 0) {
            notifyChange();
        }
        return deleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app updates no media");
    }

    /**
     * Writes a file on the external storage and indexes it, as a camera and the media scanner do;
     * an image is a small PNG. owner is the package that owns it, or null for this app.
     */
    public static Uri addFile(Context context, String relativePath, String name, String mimeType,
            long dateModified, String owner) throws IOException {
        final File file = new File(Environment.getExternalStorageDirectory(), relativePath + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(mimeType.startsWith("image/") ? Base64.decode(PNG, Base64.DEFAULT) : name.getBytes());
        }
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateModified);
        values.put("owner_package_name", owner);
        return context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
    }

    /**
     * A 1x1 PNG.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        final Bundle result = new Bundle();
        if ("create_delete_request".equals(method)) {
            result.putParcelable("result", PendingIntent.getActivity(getContext(), 0,
                    new Intent("android.provider.action.CONFIRM_DELETE"), PendingIntent.FLAG_IMMUTABLE));
        }
        return result;
    }

    /**
     * The selection, wrapped in parentheses as a device wraps it, with the filters of the Uri:
     * the media type of its collection and the id at its end.
     */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        final List<String> clauses = new ArrayList<>();
        if (selection != null) {
            clauses.add("(" + selection + ")");
            if (selectionArgs != null) {
                args.addAll(List.of(selectionArgs));
            }
        }
        final List<String> segments = uri.getPathSegments();
        if (segments.size() > 1 && segments.get(1).equals("images")) {
            clauses.add("media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        } else if (segments.size() > 1 && segments.get(1).equals("video")) {
            clauses.add("media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        }
        if (isItem(uri)) {
            clauses.add("_id=?");
            args.add(uri.getLastPathSegment());
        }
        return clauses.isEmpty() ? null : String.join(" AND ", clauses);
    }

    private static boolean isItem(Uri uri) {
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(MediaStore.Files.getContentUri("external"), null);
    }
}
