package velvovan.filemanagment.helpers;

import android.content.Context;

import velvovan.filemanagment.R;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * A support File class to assist in obtaining information from a Files and Directories
 *
 */
public class FileUtil {
    /**
     * Method getFileSize.
     *
     * @param context
     * @param path
     * @return a String file size
     */
    public static String getFileSize(final Context context, final File path) {
      // Commons IO rounds down to whole units, so 1,572,864 bytes shows as "1 MB". A missing file
      // has length 0 and shows as "0 bytes".
      return   FileUtils.byteCountToDisplaySize(path.length());
    }



    /**
     * Method getFileIcon.
     *
     * @param path
     * @return an int id of a Drawable
     */
    public static int getFileIcon(final String path) {
        // The extension match is case-sensitive, so "a.PDF" gets the generic icon.
        int icon = R.drawable.ic_file;
        if (path.endsWith(".svg")) {
            icon = R.drawable.file_svg;
        } else if (path.endsWith(".mp3")) {
            icon = R.drawable.file_sound;
        } else if (path.endsWith(".pdf")) {
            icon = R.drawable.file_pdf;
        } else if (path.endsWith(".txt")) {
            icon = R.drawable.file_txt;
        }

        return icon;
    }

}
