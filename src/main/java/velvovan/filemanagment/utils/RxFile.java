package velvovan.filemanagment.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;

/**
 * Turns document Uris (file: or content:) into files the PDF code can open. fileFromUri always
 * works on a copy kept in the app's cache, never on the user's original, so callers may delete it;
 * clearCachedFolder removes every copy.
 */
public class RxFile {

    private static final String CACHE_FOLDER = "rx_file_cache";
    private static final String DEFAULT_NAME = "document";
    private static final int BUFFER_SIZE = 8192;
    private static final AtomicLong copyCounter = new AtomicLong();

    /**
     * Copies the document into its own folder of the cache, under the document's name, so two
     * documents with the same name never overwrite each other's copy.
     *
     * @throws FileNotFoundException when the Uri cannot be opened
     */
    public static File fileFromUri(Context context, Uri uri) throws IOException {
        String name = getName(context, uri);
        if (TextUtils.isEmpty(name)) {
            name = DEFAULT_NAME;
        }

        File copyFolder = new File(getCacheFolder(context),
                System.currentTimeMillis() + "_" + copyCounter.incrementAndGet());
        if (!copyFolder.mkdirs() && !copyFolder.isDirectory()) {
            throw new IOException("Cannot create " + copyFolder);
        }
        File copy = new File(copyFolder, name);

        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        try {
            OutputStream out = new FileOutputStream(copy);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return copy;
    }

    /**
     * Deletes every copy made by fileFromUri.
     */
    public static void clearCachedFolder(Context context) {
        FileUtils.deleteQuietly(getCacheFolder(context));
    }

    /**
     * The document's display name with its extension, e.g. "report.pdf", or null when it is
     * unknown.
     */
    public static String getName(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (Constants.FILE.equals(uri.getScheme())) {
            String path = uri.getPath();
            return path == null ? null : new File(path).getName();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri,
                        new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (column >= 0 && !cursor.isNull(column)) {
                        return cursor.getString(column);
                    }
                }
            } catch (RuntimeException e) {
                // A provider that refuses the query leaves the name unknown.
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * The name without its last extension: "report.v2.pdf" gives "report.v2", a name without a dot
     * is returned as it is, and null stays null.
     */
    public static String removeExtension(String filename) {
        if (filename == null) {
            return null;
        }
        int dot = filename.lastIndexOf('.');
        if (dot < 0 || dot < Utility.indexOfLastSeparator(filename)) {
            return filename;
        }
        return filename.substring(0, dot);
    }

    /**
     * Last modification time in milliseconds of a file: Uri; 0 when it is unknown (a missing file
     * or any other kind of Uri).
     */
    public static long getLastTimeModified(Uri uri) {
        File file = getOriginalFile(uri);
        return file == null ? 0L : file.lastModified();
    }

    /**
     * The file a file: Uri points at, or null for any other Uri.
     */
    public static File getOriginalFile(Uri uri) {
        if (uri != null && Constants.FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            return new File(uri.getPath());
        }
        return null;
    }

    private static File getCacheFolder(Context context) {
        return new File(context.getCacheDir(), CACHE_FOLDER);
    }
}
