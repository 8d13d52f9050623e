/*
 * Stores the file explorer's settings as typed key-value pairs in one private SharedPreferences
 * file. Each setter writes through an editor with apply(), which updates the in-memory values at
 * once and saves to disk in the background, so a getter called right after a setter already sees
 * the new value. Getters supply a default when a key was never written. The two path getters build
 * their defaults from the primary storage root that Utility supplies, so they need a Context.
 */
package velvovan.filemanagment.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import velvovan.filemanagment.utils.Utility;

import java.io.File;

public class FileExplorerPreferences {

    /**
     * Name of the preferences file; every key below lives in it, separate from the file that
     * PdfPreferences uses.
     */
    private static final String SETTINGS = "file_explorer_settings";
    private static final String FILE_PATH = "file_path";
    private static final String GRID_LIST_VIEW = "grid_list_view";
    private static final String SHOW_FILE_IMAGES = "show_file_images";
    private static final String PRE_RENDER_FILES = "pre_render_files";
    private static final String SHOW_ALL_FILES = "show_all_files";
    private static final String SHOW_HIDDEN_FILES = "show_hidden_files";
    private static final String SHOW_FILE_SIZE = "show_file_size";
    private static final String SHOW_PHOTO_SIZE = "show_photo_size";
    private static final String SELECT_FILE_GRID_LIST_VIEW = "select_file_grid_list_view";
    private static final String FILE_ARRANGE = "file_arrange";
    private static final String FILE_ARRANGE_STATUS = "arrange_status";
    /**
     * Holds the directory path saved as the picker's starting location; it is read together with
     * USE_DEFAULT_FILE_PATH.
     */
    private static final String PRESELECTED_PATH = "preselected_path";
    private static final String USE_DEFAULT_FILE_PATH = "default_file_path";
    private static final String SHOW_STATUS_POPUP = "show_status_popup";
    private static final String SKIP_FILE_PICKER = "skip_file_picker";
    private static final String RENDER_PDF_FILE = "render_pdf_file";
    /**
     * Set once in the constructor; all reads and writes go through it.
     */
    private final SharedPreferences sharedPreferences;

    private FileExplorerPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * Each call wraps the same named preferences file, so instances created from different
     * contexts see the same values.
     */
    public static FileExplorerPreferences newInstance(Context context) {
        return new FileExplorerPreferences(context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE));
    }

    public void setSaveFilePath(String path) {
        sharedPreferences.edit().putString(FILE_PATH, path).apply();
    }

    /**
     * Returns the saved path, or the Downloads folder under the primary storage root when none was
     * saved; with a root of /storage/emulated/0 the default is /storage/emulated/0/Download. The
     * default is built on each call even if a saved value exists.
     */
    public String getStorePath(Context context) {
        String path = Utility.getPrimaryMemoryRootPath(context).getAbsoluteFile() + File.separator
                + Environment.DIRECTORY_DOWNLOADS;
        return sharedPreferences.getString(FILE_PATH, path);
    }

    /**
     * Sets the file explorer view to List/Grid.
     *
     * @param value boolean value to change the file explorer as List/Grid
     */
    public void setGridListView(boolean value) {
        sharedPreferences.edit().putBoolean(GRID_LIST_VIEW, value).apply();
    }

    /**
     * @return : boolean representing the Grid/List view mode of file explorer
     */
    public boolean getGridLayout() {
        // Defaults to true, so the grid layout is used until the user picks otherwise.
        return sharedPreferences.getBoolean(GRID_LIST_VIEW, true);
    }

    /**
     * @return : Status of the Show image preview status
     */
    public boolean showFileImages() {
        return sharedPreferences.getBoolean(SHOW_FILE_IMAGES, true);
    }

    public boolean getPreRenderValue() {
        return sharedPreferences.getBoolean(PRE_RENDER_FILES, true);
    }

    public void setPreRenderValue(boolean value) {
        sharedPreferences.edit().putBoolean(PRE_RENDER_FILES, value).apply();
    }

    public boolean showAllFilesValue() {
        return sharedPreferences.getBoolean(SHOW_ALL_FILES, false);
    }

    public void setShowAllFilesValue(boolean value) {
        sharedPreferences.edit().putBoolean(SHOW_ALL_FILES, value).apply();
    }

    public boolean showHiddenFiles() {
        return sharedPreferences.getBoolean(SHOW_HIDDEN_FILES, false);
    }

    public void setHiddenFilesValue(boolean value) {
        sharedPreferences.edit().putBoolean(SHOW_HIDDEN_FILES, value).apply();
    }

    public boolean getShowFileSize() {
        return sharedPreferences.getBoolean(SHOW_FILE_SIZE, true);
    }

    public void setShowFileSize(boolean value) {
        sharedPreferences.edit().putBoolean(SHOW_FILE_SIZE, value).apply();
    }

    public boolean showPhotoDimensions() {
        return sharedPreferences.getBoolean(SHOW_PHOTO_SIZE, true);
    }

    public void setShowPhotoSize(boolean value) {
        sharedPreferences.edit().putBoolean(SHOW_PHOTO_SIZE, value).apply();
    }

    public void setSelectFileGridListView(boolean value) {
        sharedPreferences.edit().putBoolean(SELECT_FILE_GRID_LIST_VIEW, value).apply();
    }

    public boolean getSelectFileGridLayout() {
        return sharedPreferences.getBoolean(SELECT_FILE_GRID_LIST_VIEW, true);
    }

    /**
     * Writes the same key that showFilePickerDialog reads, which defaults to true when never set.
     */
    public void setShowPopupFilePicker(boolean value) {
        sharedPreferences.edit().putBoolean(SKIP_FILE_PICKER, value).apply();
    }

    public boolean showFilePickerDialog() {
        return sharedPreferences.getBoolean(SKIP_FILE_PICKER, true);
    }

    /**
     * Stored as a plain int with default 0; no range is checked here, so callers decide what each
     * number means.
     */
    public int getFileArrangeValue() {
        return sharedPreferences.getInt(FILE_ARRANGE, 0);
    }

    public void setFileArrangeValue(int value) {
        sharedPreferences.edit().putInt(FILE_ARRANGE, value).apply();
    }

    public boolean getDefaultFileArrangeStatus() {
        return sharedPreferences.getBoolean(FILE_ARRANGE_STATUS, true);
    }

    public void setDefaultArrangeStatus(boolean status) {
        sharedPreferences.edit().putBoolean(FILE_ARRANGE_STATUS, status).apply();
    }

    public void setPreselectedFilePath(String path) {
        sharedPreferences.edit().putString(PRESELECTED_PATH, path).apply();
    }

    /**
     * Falls back to the absolute path of the primary storage root when nothing was stored;
     * FilePickerDialog opens this path when useDefaultFilePath is true and compares it with each
     * storage root in its memory-card list.
     */
    public String getPreselectedPath(Context context) {
        return sharedPreferences.getString(PRESELECTED_PATH,
                Utility.getPrimaryMemoryRootPath(context).getAbsoluteFile().getAbsolutePath());
    }

    /**
     * Defaults to true, so on a fresh install the picker starts at getPreselectedPath, which is
     * then the storage root.
     */
    public boolean useDefaultFilePath() {
        return sharedPreferences.getBoolean(USE_DEFAULT_FILE_PATH, true);
    }

    /**
     * Only flips the flag; the path itself is saved separately through setPreselectedFilePath.
     */
    public void setDefaultFilePath(boolean value) {
        sharedPreferences.edit().putBoolean(USE_DEFAULT_FILE_PATH, value).apply();
    }

    public boolean showStatusPopup() {
        return sharedPreferences.getBoolean(SHOW_STATUS_POPUP, true);
    }

    /**
     * Has the same name as the getter; the boolean parameter selects this writing overload.
     */
    public void showStatusPopup(boolean value) {
        sharedPreferences.edit().putBoolean(SHOW_STATUS_POPUP, value).apply();
    }

    /**
     * Defaults to false, unlike most other flags here, which default to true.
     */
    public boolean renderPdfFile() {
        return sharedPreferences.getBoolean(RENDER_PDF_FILE, false);
    }

    public void renderPdfFile(boolean value) {
        sharedPreferences.edit().putBoolean(RENDER_PDF_FILE, value).apply();
    }
}
