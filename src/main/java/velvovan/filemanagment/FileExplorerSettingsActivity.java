/*
 * Settings screen for the file explorer. On create, each checkbox is loaded from
 * FileExplorerPreferences, and the path label shows either the folder restored after recreation or
 * the stored path. The path chooser opens a FilePickerDialog rooted at primary storage, and the
 * first returned path is put into the `path` field and the label. Nothing is written back until
 * the save menu item is chosen. Saving copies every checkbox and the label text into the
 * preferences, then finishes with result code FILE_SETTINGS_RESULT; the home button finishes
 * without writing anything.
 */
package velvovan.filemanagment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import velvovan.filemanagment.controller.DialogSelectionListener;
import velvovan.filemanagment.model.DialogProperties;
import velvovan.filemanagment.preferences.FileExplorerPreferences;
import velvovan.filemanagment.utils.Utility;
import velvovan.filemanagment.view.FilePickerDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileExplorerSettingsActivity extends AppCompatActivity {
    public static final String TAG = "FileSelectSettingsFragment";
    /**
     * Bundle key under which the picked folder survives activity recreation.
     */
    public static final String PATH = "path";
    /**
     * Result code the caller receives after a save, passed to setResult with an empty Intent.
     */
    public static final int FILE_SETTINGS_RESULT = 240;
    private FileExplorerPreferences fileExplorerPreferences;
    private CheckBox showAllFiles;
    private CheckBox showHiddenFiles;
    private CheckBox showFileSize;
    private CheckBox showImageSize;
    private CheckBox renderPdfFile;
    private CheckBox useDefaultFilePath;
    private CheckBox showImageStatus;
    private TextView pathInfo;
    /**
     * Folder picked in this session; null until the picker returns one or a saved state restores
     * it.
     */
    private String path;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.explorer_settings);
        // On a fresh start the bundle is null, so `path` stays null and the stored path is
        // displayed.
        if(savedInstanceState != null){
            path = savedInstanceState.getString(PATH);
        }
        fileExplorerPreferences = FileExplorerPreferences.newInstance(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        showAllFiles = findViewById(R.id.show_all_files);
        showHiddenFiles = findViewById(R.id.show_hidden_files);
        showFileSize = findViewById(R.id.show_file_size);
        showImageSize = findViewById(R.id.show_photo_size);
        useDefaultFilePath = findViewById(R.id.use_default_path);
        showImageStatus = findViewById(R.id.show_file_save_status);
        renderPdfFile = findViewById(R.id.render_preview_pages);
        pathInfo = findViewById(R.id.path_info);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the up-button setup is guarded.
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left);
            actionBar.setTitle(R.string.settings_title_label);
        }

        showAllFiles.setChecked(fileExplorerPreferences.showAllFilesValue());
        showHiddenFiles.setChecked(fileExplorerPreferences.showHiddenFiles());
        showFileSize.setChecked(fileExplorerPreferences.getShowFileSize());
        showImageSize.setChecked(fileExplorerPreferences.showPhotoDimensions());
        useDefaultFilePath.setChecked(fileExplorerPreferences.useDefaultFilePath());
        showImageStatus.setChecked(fileExplorerPreferences.showStatusPopup());
        renderPdfFile.setChecked(fileExplorerPreferences.renderPdfFile());

        // Shows the folder picked before recreation, else the stored path until a folder is
        // picked; saving stores the path shown.
        pathInfo.setText(path != null ? path : fileExplorerPreferences.getStorePath(this));


        findViewById(R.id.path_chooser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPathSelectPopup();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // `path` may be null here, in which case getString on restore yields null and the stored
        // path is shown again.
        outState.putString(PATH, path);
    }

    public void showPathSelectPopup() {
        DialogProperties properties = new DialogProperties();
        // single selection of a directory
        properties.selection_mode = 0;
        properties.selection_type = 1;
        // The picker is limited to the primary storage root, so only folders beneath it can be
        // chosen.
        properties.root = Utility.getPrimaryMemoryRootPath(FileExplorerSettingsActivity.this).getAbsoluteFile();


        FilePickerDialog dialog = new FilePickerDialog(
                FileExplorerSettingsActivity.this,
                properties,
                false
        );

        dialog.show();
        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(List<String> files) {
                //files holds the paths selected by the user.
                List<Uri> uris = new ArrayList<>();

                for (String file : files) {
                    uris.add(Uri.fromFile(new File(file)));
                }

                // Only the first path is used, and an empty selection leaves both `path` and the
                // label unchanged.
                if (uris.size() > 0) {
                    // The label is only null before onCreate has bound it, so no path is recorded
                    // in that case.
                    if (pathInfo != null) {
                        path = uris.get(0).getPath();
                        pathInfo.setText(path);
                    }
                }

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.action_save_settings) {
            // Preferences are written here only. The path shown is stored: the folder picked in
            // this session, else the one stored before.
            fileExplorerPreferences.setShowAllFilesValue(showAllFiles.isChecked());
            fileExplorerPreferences.setHiddenFilesValue(showHiddenFiles.isChecked());
            fileExplorerPreferences.setShowFileSize(showFileSize.isChecked());
            fileExplorerPreferences.setShowPhotoSize(showImageSize.isChecked());
            // The label text is saved rather than `path`, so an unchanged label writes the
            // previously stored path back.
            fileExplorerPreferences.setSaveFilePath(pathInfo.getText().toString());
            fileExplorerPreferences.setDefaultFilePath(useDefaultFilePath.isChecked());
            fileExplorerPreferences.showStatusPopup(showImageStatus.isChecked());
            fileExplorerPreferences.renderPdfFile(renderPdfFile.isChecked());
            // Runs after all preferences are set, so the caller sees the new values once the
            // result arrives.
            saveSettings();
        } else if (item.getItemId() == android.R.id.home) {
            // No result is set on this route, so the caller gets the default cancelled result and
            // the preferences stay untouched.
            finish();
        }

        // Returning true for every item, including unknown ones, marks each selection as handled
        // regardless of what super returned.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_explorer_menu_settings, menu);
        return true;
    }

    public void saveSettings() {
        setResult(FILE_SETTINGS_RESULT, new Intent());
        finish();
    }
}
