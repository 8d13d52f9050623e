/*
 * Shared string constants for content Uri and MIME handling: a column name, a read mode, media
 * type prefixes, a path separator and provider authorities. Only FILE is public; the rest are
 * package-private.
 */
package velvovan.multiplepdfmerger.helper;

public class Constants {

	static String ID_COLUMN_VALUE = "_id";
	static String READ_MODE = "r";
	static String IMAGE_TYPE = "image/";
	static String VIDEO_TYPE = "video/";
	static String IMAGE = "image";
	static String VIDEO = "video";
	public static String FILE = "file";
	static String FOLDER_SEPARATOR = "/";
	static String GOOGLE_DRIVE_DOCUMENT_AUTHORITY ="com.google.android.apps.docs.storage";
	static String MEDIA_DOCUMENTS_AUTHORITY = "com.android.providers.media.documents";
	static String MEDIA_AUTHORITY = "media";
}
