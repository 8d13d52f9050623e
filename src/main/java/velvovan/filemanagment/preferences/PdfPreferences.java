/*
 * Keeps the PDF-related settings in a private SharedPreferences file named settings: whether to
 * use the native file picker, whether to show the file-picker dialog, and a preselected
 * percentage. Setters save with apply(), so a new value can be read from memory at once.
 */
package velvovan.filemanagment.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class PdfPreferences {

    private static final String PICTURE_PATH = "filePath";
    private static final String SETTINGS = "settings";
    private static final String SKIP_FILE_PICKER = "skip_file_picker";
    private static final String SHOW_NATIVE_FILE_PICKER = "show_native_file_picker";
    private static final String RENDER_IMAGE = "render_image";
    /**
     * Stored as a string, not a number, so whoever reads it must parse it.
     */
    private static final String PRESELECTED_PERCENTAGE = "preselected_percentage";
    private final SharedPreferences sharedPreferences;

    private PdfPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public static PdfPreferences newInstance(Context context) {
        // The "settings" file is distinct from FileExplorerPreferences' file, so
        // skip_file_picker here is an independent value.
        return new PdfPreferences(context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE));
    }

    /**
     * Has the same effect as the one-line edit().put...().apply() chains used elsewhere in these
     * classes.
     */
    public void setNativePicker(boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SHOW_NATIVE_FILE_PICKER, value);
        editor.apply();
    }

    public boolean showNativePicker() {
        return sharedPreferences.getBoolean(SHOW_NATIVE_FILE_PICKER, false);
    }

    public void setPreselectedPercentValue(String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PRESELECTED_PERCENTAGE, value);
        editor.apply();
    }

    public String getPreselectedPercentValue() {
        // Returns "25" when no value was saved.
        return sharedPreferences.getString(PRESELECTED_PERCENTAGE, "25");
    }

    public void setShowPopupFilePicker(boolean value) {
        sharedPreferences.edit().putBoolean(SKIP_FILE_PICKER, value).apply();
    }

    /**
     * Defaults to true; setShowPopupFilePicker writes this same key.
     */
    public boolean showFilePickerDialog() {
        return sharedPreferences.getBoolean(SKIP_FILE_PICKER, true);
    }
}
