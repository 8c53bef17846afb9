/*
 * Stand-in for the host's MediaStore (the "media" authority, which Robolectric does not provide):
 * insert gives each new item a uri and a file in the cache folder, openFile opens that file, so what
 * the app writes can be read back. Register with Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").
 */
package ru.taltenor.eksisandroidlab;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class MediaStoreStandIn extends ContentProvider {
    private final ArrayList<ContentValues> mItems = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The file that stands behind an item's uri. */
    public File file(Uri uri) {
        ContentValues item = mItems.get((int) ContentUris.parseId(uri) - 1);
        return new File(new File(getContext().getCacheDir(), "media"), ContentUris.parseId(uri) + "_" + item.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        mItems.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, mItems.size());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return mItems.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    /**
     * Query, update and delete do nothing here, unlike MediaStore, which returns a cursor and
     * changes its rows.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
