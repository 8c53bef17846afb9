package ru.taltenor.eksisandroidlab;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;

public class StorageProvider {

    public static boolean CheckStoragePermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A file "name.ext" in the app's Downloads folder on the external storage (shared through the
     * FileProvider of R.xml.externals_file), or null when that storage is not available.
     */
    public static File GetExternalStorage(Context context, String name, String ext) {
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs()))
            return null;
        return new File(directory, String.format("%s.%s", name, ext));
    }
}
