/*
 * Lets the user pick a save folder and set three on/off options, then writes them to two
 * preference stores. onCreate fills the checkboxes and the folder label from the stored values.
 * The picker dialog puts the chosen folder into the pending path field and the label. Pressing
 * back or the up arrow runs saveSettings, which writes the path and the flags and then ends the
 * activity with the SETTINGS_SAVED result. The pending path is kept across recreation through the
 * instance state under PATH.
 */
package velvovan.multiplepdfmerger;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import velvovan.filemanagment.model.DialogProperties;
import velvovan.filemanagment.preferences.FileExplorerPreferences;
import velvovan.filemanagment.preferences.PdfPreferences;
import velvovan.filemanagment.utils.Utility;
import velvovan.filemanagment.view.FilePickerDialog;
import velvovan.multiplepdfmerger.model.DirectoryChooserConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @see AppCompatActivity
 * Activity used to set different preferences
 */

public class SettingsActivity extends AppCompatActivity {


    /**
     * Label that shows the folder; it starts with the stored folder and changes when the picker
     * returns a selection.
     */
    private TextView pathInfo;
    /**
     * Folder that saveSettings will store; it comes from the restored state, the stored
     * preference, or the first folder picked in the dialog.
     */
    private String path;
    private CheckBox useNativeFilePicker;
    private CheckBox renderPdfFiles;
    private CheckBox showPopupFilePicker;
    private PdfPreferences pdfPreferences;
    private FileExplorerPreferences fileExplorerPreferences;
    /**
     * Bundle key under which onSaveInstanceState puts path and onCreate reads it back.
     */
    public static final String PATH = "path";

    /**
     * Result code that onSettingsSavedListener hands back to the calling activity.
     */
    public static final int SETTINGS_SAVED = 250;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.pdf_settings);

        // Only a recreated activity gets a pending pick back; otherwise path starts as the stored
        // folder (below), so saving without a new pick keeps it.
        if (savedInstanceState != null) {

            path = savedInstanceState.getString(PATH);

        }

        pdfPreferences = PdfPreferences.newInstance(this);
        fileExplorerPreferences = FileExplorerPreferences.newInstance(this);

        View pathChooser = findViewById(R.id.path_chooser);
        pathInfo = findViewById(R.id.path_info);
        Toolbar toolbar = findViewById(R.id.toolbar);
        useNativeFilePicker = findViewById(R.id.use_native_picker);
        renderPdfFiles = findViewById(R.id.render_preview_pages);
        showPopupFilePicker = findViewById(R.id.show_popup_file_picker);

        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left);
            actionBar.setTitle(R.string.settings_label);

        }

        // The label shows the stored folder, and the path field starts from it unless a restored
        // state filled it.
        if (path == null) {
            path = fileExplorerPreferences.getStorePath(this);
        }
        pathInfo.setText(fileExplorerPreferences.getStorePath(this));

        new DirectoryChooserConfig().newDirectoryName("photo_crop_files");

        pathChooser.setOnClickListener(v -> showPathSelectPopup());

        invalidateOptionsMenu();
        // Each checkbox starts from its stored value, and saveSettings writes its isChecked state
        // back, so an untouched box keeps its value.
        useNativeFilePicker.setChecked(pdfPreferences.showNativePicker());
        renderPdfFiles.setChecked(fileExplorerPreferences.renderPdfFile());
        showPopupFilePicker.setChecked(pdfPreferences.showFilePickerDialog());
        // The render option is hidden below Lollipop, but the checkbox still exists there, so
        // saveSettings still writes its loaded value back.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            renderPdfFiles.setVisibility(View.VISIBLE);
        }else {
            renderPdfFiles.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a picker dialog rooted at the primary storage root. Each returned path becomes a File
     * and then a file Uri, and only the first Uri's path is kept. For a selection of "/a/Docs",
     * Uri.fromFile gives a file URI whose getPath is "/a/Docs" again. The new folder is only
     * pending until saveSettings stores it.
     */
    public void showPathSelectPopup() {

        DialogProperties properties = new DialogProperties();
        properties.selection_mode = 0;
        properties.selection_type = 1;
        properties.root = Utility.getPrimaryMemoryRootPath(this).getAbsoluteFile();
        FilePickerDialog dialog = new FilePickerDialog(SettingsActivity.this, properties);

        dialog.show();

        dialog.setDialogSelectionListener(paths -> {

            List<File> files = new ArrayList<>();

            for (String path : paths) {

                files.add(new File(path));

            }

            List<Uri> uriSelected = new ArrayList<>();

            for (File file : files) {

                uriSelected.add(Uri.fromFile(file));

            }

            // An empty selection leaves both path and the label unchanged.
            if (uriSelected.size() > 0 && pathInfo != null) {

                path = uriSelected.get(0).getPath();

                pathInfo.setText(path);

            }

        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_settings_items, menu);

        return true;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Keeps a folder that was picked but not yet saved when the activity is recreated.
        outState.putString(PATH, path);

    }

    /**
     * Back always saves the current choices; the screen has no path that discards them.
     */
    @Override
    public void onBackPressed () {

        saveSettings();
        finish();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The item is reported as handled for every id, whatever super returns.
        super.onOptionsItemSelected(item);

        //noinspection SimplifiableIfStatement
        if (item.getItemId() == android.R.id.home) {

            // The up arrow takes the same save-and-close path as the back key.
            onBackPressed();

        }

        return true;

    }

    /**
     * The path is written on every save, even if it was not changed.
     */
    public void saveSettings() {

        fileExplorerPreferences.setSaveFilePath(path);

        if(useNativeFilePicker != null){
            pdfPreferences.setNativePicker(useNativeFilePicker.isChecked());
            fileExplorerPreferences.renderPdfFile(renderPdfFiles.isChecked());
            pdfPreferences.setShowPopupFilePicker(showPopupFilePicker.isChecked());
        }

        invalidateOptionsMenu();

        // Closes the screen with the SETTINGS_SAVED result code.
        onSettingsSavedListener();

    }

    /**
     * Finishes the activity with the SETTINGS_SAVED result.
     */

    public void onSettingsSavedListener() {

        setResult(SETTINGS_SAVED);
        finish();

    }

}
