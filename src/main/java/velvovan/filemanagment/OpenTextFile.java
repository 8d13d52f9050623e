/*
 * Displays the text of the file given as intent data, along with a word count, a copy-to-clipboard
 * action, a file info dialog and renaming. showText resolves the URI to a File through RxFile,
 * reads the whole file into memory and decodes it with the platform default charset. Renaming goes
 * through renameFile and then overwriteWarning to Utility. A successful rename points the intent
 * data at the new file and sets imageWasEdited, which back and up turn into the REFRESH_FILES
 * result. The intent data is the shared state: the rename button, the info menu item and
 * openAnotherImage read it, or replace it, at the moment they run.
 */
package velvovan.filemanagment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;

import velvovan.filemanagment.helpers.FileUtil;
import velvovan.filemanagment.utils.RxFile;
import velvovan.filemanagment.utils.Utility;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.io.FilenameUtils;

/**
 * Class to read the text from a text file
 */
public class OpenTextFile extends AppCompatActivity {

    /**
     * Holds the decoded text. The copy action reads it back from here, not from the file.
     */
    private TextView textFile;
    /**
     * Shows the word count. It holds "-" until a read succeeds.
     */
    private TextView fileInformation;
    /**
     * Set once a rename succeeds. It survives recreation through the saved state, and it makes
     * back or up report REFRESH_FILES to the caller.
     */
    private boolean imageWasEdited;
    /**
     * Bundle key for imageWasEdited in the saved instance state.
     */
    public final static String IMAGE_WAS_EDITED = "image_was_edited";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_text);
        invalidateOptionsMenu();
        fileInformation = findViewById(R.id.file_info);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(R.string.text_title);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_small);
        }
        Uri uri = getIntent().getData();
        // The "-" placeholder stays if showText fails or the intent has no data.
        fileInformation.setText(getString(R.string.words_count, "-"));
        textFile = findViewById(R.id.text_view);
        // Lets the TextView scroll long text by itself, without a surrounding ScrollView.
        textFile.setMovementMethod(new ScrollingMovementMethod());
        showText(uri);
        Button renameButton = findViewById(R.id.rename_file);
        // The file is resolved from the intent data at click time, so after a successful rename
        // the button acts on the renamed file. If RxFile cannot map the URI to a File, an error
        // dialog is shown instead.
        renameButton.setOnClickListener(view -> {
            File file = RxFile.getOriginalFile(getIntent().getData());
            if (file != null) {
                renameFile(getLayoutInflater(), OpenTextFile.this, file);
            } else {
                showError(getString(R.string.error_rename));
            }
        });
        if (savedInstanceState != null) {
            // Restores the flag after a recreation, so a rename made before a rotation still
            // produces REFRESH_FILES on exit.
            imageWasEdited = savedInstanceState.getBoolean(IMAGE_WAS_EDITED, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IMAGE_WAS_EDITED, imageWasEdited);
    }

    @Override
    public void onBackPressed() {
        if (imageWasEdited) {
            // REFRESH_FILES is set only after a successful rename; otherwise the activity
            // finishes with the default result.
            setResult(OpenedPathFragment.REFRESH_FILES);
        }
        finish();
    }

    /**
     * Show the text from the text file
     *
     * @param uri Uri of the text file wants to show on the screen
     */
    private void showText(Uri uri) {
        if (uri != null) {
            try {
                File file = RxFile.fileFromUri(this, uri);
                // The buffer is sized from the file length cast to int, so the whole file is held
                // in memory at once.
                byte[] bytes = new byte[(int) file.length()];
                FileInputStream fileInputStream = new FileInputStream(file);
                try {
                    fileInputStream.read(bytes);
                } finally {
                    // The finally block closes the stream even when read throws. The exception
                    // then reaches the catch below.
                    fileInputStream.close();
                }
                // Decodes with the platform default charset, because no charset is passed.
                String text = new String(bytes);
                // Trimming first stops leading whitespace from producing an empty first token. For
                // example, "  a  b\n c " splits on whitespace runs into 3 words. A blank text has
                // no token, so it counts 0.
                int wordsCount = text.trim().isEmpty() ? 0 : text.trim().split("\\s+").length;
                textFile.setText(text);
                fileInformation.setText(getString(R.string.words_count, String.valueOf(wordsCount)));
                // The text becomes selectable and focusable only after a successful read, so the
                // user can select and copy parts of it.
                textFile.setTextIsSelectable(true);
                textFile.setFocusable(true);
                textFile.setFocusableInTouchMode(true);
            } catch (Exception e) {
                showError(getString(R.string.cannot_open_file));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the image viewer's menu. Only its share_functionality and file_info items, and
        // the home button, are handled below.
        getMenuInflater().inflate(R.menu.image_file_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored, and every item, handled or not, returns true.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.share_functionality) {
            // share_functionality copies the shown text to the clipboard as plain text labelled
            // with R.string.content. It does not send the file anywhere.
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(getString(R.string.content), textFile.getText());
            clipboardManager.setPrimaryClip(clip);
            Toast.makeText(OpenTextFile.this, R.string.text_was_copied_label, Toast.LENGTH_SHORT).show();
        } else if (item.getItemId() == R.id.file_info) {
            Uri uri = getIntent().getData();
            // If the file cannot be resolved, the exception is swallowed and no info dialog
            // appears.
            try {
                File file = RxFile.fileFromUri(this, uri);
                // Passing false shows only name and size, with a single Cancel button.
                showSavedFileStatus(R.string.file_info, file, false);
            } catch (Exception e) {
                // ignore
            }
        } else if (item.getItemId() == android.R.id.home) {
            if (imageWasEdited) {
                setResult(OpenedPathFragment.REFRESH_FILES);
            }
            finish();
        }
        return true;
    }

    /**
     * Builds the file info dialog. A null file shows "-" for every field. With showActionDialog
     * true, the path is shown and Show and Rename buttons are added; with false, the path is
     * hidden and only Cancel remains.
     */
    public void showSavedFileStatus(int title, final File file, boolean showActionDialog) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.file_info, null);
        TextView titleLabel = view.findViewById(R.id.popup_title);
        TextView filePath = view.findViewById(R.id.file_path);
        TextView fileName = view.findViewById(R.id.file_name);
        TextView fileSize = view.findViewById(R.id.file_Size);

        titleLabel.setText(title);
        if (file != null) {
            fileName.setText(getString(R.string.name_info_label, FilenameUtils.getName(file.getAbsolutePath())));
            filePath.setText(getString(R.string.path_info_label, (FilenameUtils.getPath(file.getAbsolutePath()))));
            fileSize.setText(getString(R.string.size_info_label, FileUtil.getFileSize(this, file)));
        } else {
            fileName.setText(getString(R.string.name_info_label, "-"));
            filePath.setText(getString(R.string.path_info_label, "-"));
            fileSize.setText(getString(R.string.size_info_label, "-"));
        }

        filePath.setVisibility(showActionDialog ? View.VISIBLE : View.GONE);
        if (showActionDialog) {
            builder.setView(view)
                    .setNeutralButton(getString(R.string.cancel), (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .setPositiveButton(getString(R.string.show_file_action), (dialog, i) -> {
                        dialog.dismiss();
                        // Show acts only when Utility.isImageFile accepts the file's extension. It
                        // then reloads this viewer with that file through openAnotherImage.
                        if (file != null && Utility.isImageFile(FilenameUtils.getExtension(file.getAbsolutePath()))) {
                            openAnotherImage(file);
                        }
                    })
                    .setNegativeButton(getString(R.string.rename_file_action), (dialog, which) -> {
                        // This button renames through Utility.renameSelectedFiles, not through
                        // renameFile and overwriteWarning.
                        Utility.renameSelectedFiles(inflater, OpenTextFile.this, file);
                        dialog.dismiss();
                    });
        } else {
            builder.setView(view)
                    .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                        dialog.dismiss();
                    });
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Replaces the intent data before reading it, so later rename and info actions also act on the
     * newly shown file.
     */
    private void openAnotherImage(File file) {
        getIntent().setData(Uri.fromFile(file));
        Uri uri = getIntent().getData();
        showText(uri);
    }

    public void showError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The error dialog's only effect is to show the message. The OK listener is empty, and the
        // activity stays open.
        builder.setMessage(message)
                .setPositiveButton(getString(R.string.ok_dialog), (dialog, i) -> {
                })
                .setIcon(R.drawable.ic_close)
                .setTitle(getString(R.string.error_title));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Method rename the affected file.
     *
     * @param inflater interface to inflate the layout on the view
     * @param context  Context of the activity
     */
    public void renameFile(LayoutInflater inflater, final Context context, final File file) {
        // Opens a rename dialog prefilled with the file's current name. The TextWatcher sets an
        // error on an empty name, and the positive button passes the new name to overwriteWarning
        // only while no error is set.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = inflater.inflate(R.layout.file_rename, null);
        final EditText fileTitle = view.findViewById(R.id.file_name);
        fileTitle.setText(FilenameUtils.getName(file.getAbsolutePath()));
        // Places the cursor after the whole prefilled name, so typing extends it.
        fileTitle.setSelection(fileTitle.getText().length());
        fileTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // The error is set only after an edit. The prefilled name is not empty, so the
                // dialog starts with no error and can be confirmed unchanged.
                if (TextUtils.isEmpty(s)) {
                    fileTitle.setError(context.getString(R.string.file_title_error));
                } else {
                    fileTitle.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        builder.setView(view).setPositiveButton(context.getString(R.string.rename_file_action),
                (dialog, i) -> {
                    if (fileTitle.getError() == null) {
                        overwriteWarning(context, inflater, file, fileTitle.getText().toString());
                        dialog.dismiss();
                    } else {
                        Toast.makeText(context, R.string.file_title_error, Toast.LENGTH_LONG).show();
                    }
                }).setNegativeButton(context.getString(R.string.cancel),
                (dialog, i) -> dialog.dismiss());
        builder.create().show();
    }

    public void overwriteWarning(Context context, LayoutInflater inflater,
                                 File file, String newFileName) {
        // The first item of the pair tells whether the new name clashes with an existing file. The
        // second is the name text shown in the warning.
        Pair<Boolean, String> isFileNamePresent = Utility.alreadyExistFiles(file, newFileName);
        if (isFileNamePresent.first) {
            String nameInfo = isFileNamePresent.second;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View view = inflater.inflate(R.layout.rename_file_warning, null);
            TextView label = view.findViewById(R.id.file_rename_label);
            label.setText(context.getString(R.string.the_name_already_exist, nameInfo));
            final RadioGroup radioGroup = view.findViewById(R.id.file_rename_options);
            builder.setView(view)
                    .setPositiveButton(context.getString(R.string.ok_dialog),
                            (dialog, i) -> {
                                // The radio choice sets appendName: radio_rename_file passes true
                                // to Utility, and any other choice, or none, passes false.
                                int selectedId = radioGroup.getCheckedRadioButtonId();
                                boolean appendName = selectedId == R.id.radio_rename_file;// rename
                                Pair<Boolean, File> nameFileCreated = Utility.renameFilesReturnPairOfData(context, file, newFileName, appendName);
                                // The flag stays set once any rename succeeded. On success the
                                // intent data moves to the renamed file, so the info and rename
                                // actions act on it afterwards; keeping the existing file renames
                                // nothing, so the viewer stays on its own file.
                                imageWasEdited |= nameFileCreated.first;
                                if (nameFileCreated.first && appendName) {
                                    getIntent().setData(Uri.fromFile(nameFileCreated.second));
                                    imageWasEdited = true;
                                }
                            }).setNegativeButton(context.getString(R.string.cancel),
                    (dialog, i) -> dialog.dismiss());
            builder.create().show();
        } else {
            // With no clash, the rename runs at once with appendName true and no dialog. As on the
            // clash path, success moves the intent data to the new file and sets the flag.
            Pair<Boolean, File> nameFileCreated = Utility.renameFilesReturnPairOfData(context, file, newFileName, true);
            imageWasEdited |= nameFileCreated.first;
            if (nameFileCreated.first) {
                getIntent().setData(Uri.fromFile(nameFileCreated.second));
            }
        }
    }
}
