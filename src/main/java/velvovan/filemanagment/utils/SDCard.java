package velvovan.filemanagment.utils;

import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;

/**
 * Finds a removable storage volume (an SD card) next to the primary one.
 */
public class SDCard {

    private static final String APP_DATA_FOLDER = "/Android/data";

    /**
     * The root of the first removable volume, e.g. "/storage/1A2B-3C4D", or null when there is
     * none. The app's own files directory on each volume is trimmed back to the volume root, as
     * Utility.getPrimaryMemoryRootPath does for the primary one.
     */
    public static File findSdCardPath(Context context) {
        File[] appFolders = ContextCompat.getExternalFilesDirs(context, null);
        // Entry 0 is the primary volume, which Utility already lists.
        for (int i = 1; i < appFolders.length; i++) {
            File appFolder = appFolders[i];
            if (appFolder == null) {
                // The volume is not mounted.
                continue;
            }
            boolean removable;
            try {
                removable = Environment.isExternalStorageRemovable(appFolder);
            } catch (IllegalArgumentException e) {
                // Not a storage volume the system knows.
                continue;
            }
            if (removable) {
                String path = appFolder.getAbsolutePath();
                int index = path.lastIndexOf(APP_DATA_FOLDER);
                return index > 0 ? new File(path.substring(0, index)) : appFolder;
            }
        }
        return null;
    }
}
