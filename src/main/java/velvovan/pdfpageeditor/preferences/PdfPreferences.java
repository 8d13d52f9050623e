/*
 * Reads and writes the PDF editor's on/off settings in the private "settings" SharedPreferences
 * file. The save-location get and set calls are passed on to FileExplorerPreferences. Each setter
 * uses apply, so a following getter on the same file sees the new value at once, while writing to
 * disk happens in the background.
 */
package velvovan.pdfpageeditor.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import velvovan.filemanagment.preferences.FileExplorerPreferences;

public class PdfPreferences {
    private static final String MERGE_FILE_POSITION = "merge_file_position";
    private static final String SETTINGS = "settings";
    private static final String SHOW_NATIVE_FILE_PICKER = "show_native_file_picker";
    private static final String RENDER_PDF_FILE = "render_pdf_file";
    private static final String SKIP_FILE_PICKER = "skip_file_picker";
    private final SharedPreferences sharedPreferences;
    private final FileExplorerPreferences fileExplorerPreferences;

    /**
     * Private, so instances come only through newInstance, which opens the settings file.
     */
    private PdfPreferences(Context context, SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
        fileExplorerPreferences = FileExplorerPreferences.newInstance(context);
    }

    public static PdfPreferences newInstance(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        return new PdfPreferences(context, preferences);
    }

    public String getSavePdfFilePath(Context context) {
        return fileExplorerPreferences.getStorePath(context);
    }

    public void setPdfFilePath(String filePath) {
        fileExplorerPreferences.setSaveFilePath(filePath);
    }

    /**
     * Stores whether merged files go at the end; mergeFilePositionLast reads the same key,
     * defaulting to true.
     */
    public void setMergeFilePositionLast(boolean last) {
        sharedPreferences.edit()
                .putBoolean(MERGE_FILE_POSITION, last)
                .apply();
    }

    public boolean mergeFilePositionLast() {
        return sharedPreferences.getBoolean(MERGE_FILE_POSITION, true);
    }

    public void setNativePicker(boolean enable) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SHOW_NATIVE_FILE_PICKER, enable);
        editor.apply();
    }

    /**
     * Defaults to false until setNativePicker has stored a value.
     */
    public boolean showNativePicker() {
        return sharedPreferences.getBoolean(SHOW_NATIVE_FILE_PICKER, false);
    }

    /**
     * The value is stored under SKIP_FILE_PICKER, the same key showFilePickerDialog reads, so
     * passing true makes that getter return true.
     */
    public void setShowPopupFilePicker(boolean enable){
        sharedPreferences.edit()
                .putBoolean(SKIP_FILE_PICKER, enable)
                .apply();
    }

    public boolean showFilePickerDialog(){
        return sharedPreferences.getBoolean(SKIP_FILE_PICKER, true);
    }

    /**
     * Defaults to true; the overload taking a boolean stores this setting.
     */
    public boolean renderPdfFile() {
        return sharedPreferences.getBoolean(RENDER_PDF_FILE, true);
    }

    public void renderPdfFile(boolean render) {
        sharedPreferences.edit()
                .putBoolean(RENDER_PDF_FILE, render)
                .apply();
    }
}
