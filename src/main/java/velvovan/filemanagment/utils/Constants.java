/*
 * Holds shared string constants: file and folder markers, a read mode, MIME type prefixes and
 * content authority names.
 */
package velvovan.filemanagment.utils;

public class Constants {

    /**
     * None of these fields is final, so an assignment anywhere changes the value for every reader.
     */
    public static String FILE = "file";
    public static String FOLDER_SEPARATOR = "/";
    public static String READ_MODE = "r";
    /**
     * Fields without a modifier are package-private and visible only inside
     * velvovan.filemanagment.utils.
     */
    static String IMAGE = "image";
    static String VIDEO = "video";
    static String IMAGE_TYPE = "image/";
    static String VIDEO_TYPE = "video/";
    static String MEDIA_AUTHORITY = "media";
    static String ID_COLUMN_VALUE = "_id";
    static String MEDIA_DOCUMENTS_AUTHORITY = "com.android.providers.media.documents";
    static String GOOGLE_DRIVE_DOCUMENT_AUTHORITY = "com.google.android.apps.docs.storage";

}
