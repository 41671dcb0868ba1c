/*
 * Builds an in-memory index of the folder's images and videos once in onCreate, then answers
 * queries, type lookups and file opens from that index through query.
 */
package com.ixneren.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * A stand-in for the device's MediaStore (the "media" content provider), which Robolectric lacks.
 * It lists the image and video files under a folder: each file is a row of
 * content://media/external/images/media or .../video/media, in the bucket named after the folder
 * that holds it, with the columns the app queries (an image's place from its GPS tags). Selections
 * and orders run as SQL on an in-memory database. An item's URI opens its file, which is how thumbnails are made.
 * The start command registers it for the "media" authority.
 */
public class MediaStoreProvider extends ContentProvider {
    private final File folder;
    private SQLiteDatabase db;
    private long nextId = 1;

    public MediaStoreProvider(File folder) {
        this.folder = folder;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"images", "video"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                    + " bucket_display_name TEXT, mime_type TEXT, datetaken INTEGER, orientation INTEGER,"
                    + " latitude REAL, longitude REAL, duration INTEGER)");
        }
        addFiles(folder);
        return true;
    }

    private void addFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                addFiles(f);
                continue;
            }
            String name = f.getName().toLowerCase(Locale.US);
            String extension = name.substring(name.lastIndexOf('.') + 1);
            ContentValues row = new ContentValues();
            if (extension.matches("jpe?g|png|gif|webp|bmp")) {
                row.put("mime_type", "image/" + extension.replace("jpg", "jpeg"));
                row.put("orientation", orientation(f));
                putLocation(f, row);
                insertRow("images", f, row);
            } else if (extension.matches("mp4|3gp|webm|mkv")) {
                row.put("mime_type", "video/" + extension);
                insertRow("video", f, row);
            }
        }
    }

    private void insertRow(String table, File f, ContentValues row) {
        row.put("_id", nextId++);
        row.put("_data", f.getAbsolutePath());
        row.put("_display_name", f.getName());
        row.put("bucket_display_name", f.getParentFile().getName());
        row.put("datetaken", f.lastModified());
        db.insert(table, null, row);
    }

    private static int orientation(File f) {
        try {
            switch (new ExifInterface(f.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    private static void putLocation(File f, ContentValues row) {
        try {
            float[] latLong = new float[2];
            if (new ExifInterface(f.getAbsolutePath()).getLatLong(latLong)) {
                row.put("latitude", latLong[0]);
                row.put("longitude", latLong[1]);
            }
        } catch (IOException e) {
            // no place
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        // The volume segment is never read, so internal and external URIs reach the same tables in
        // this stub, unlike Android's MediaStore, which keeps the two volumes apart.
        if (segments.size() == 4) {
            selection = "_id = " + Long.parseLong(segments.get(3)) + (selection == null ? "" : " AND (" + selection + ")");
        }
        return db.query(segments.get(1), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        Cursor c = query(uri, new String[]{"mime_type"}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = query(uri, new String[]{"_data"}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            // The mode argument is ignored here and the file always opens read-only, whereas
            // Android's MediaStore can open an item for writing.
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        } finally {
            c.close();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Unlike Android's MediaStore, which accepts new rows, this stub rejects every write.
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
