package velvovan.filemanagment.model;

import android.os.Environment;

import java.io.File;

/**
 * What a FilePickerDialog lets the user pick. The fields are set directly by the caller before the
 * dialog is built; ExtensionFilter and FileListAdapter read them.
 */
public class DialogProperties {

    /**
     * 0 marks one entry at a time (a new mark replaces the old one), 1 marks several.
     */
    public int selection_mode = 0;

    /**
     * 0 picks files, 1 picks the directory being shown.
     */
    public int selection_type = 0;

    /**
     * Directory listed when the preferred start path cannot be used.
     */
    public File root = Environment.getExternalStorageDirectory();

    /**
     * Extensions without the dot, e.g. {"pdf"}, compared ignoring case. null lets every file
     * through.
     */
    public String[] extensions = null;
}
