/*
 * A dialog that lets the user browse device storage and return either the marked files or the
 * directory being shown. onCreate wires the views and listeners, then calls initializeDirectory.
 * After that, item clicks, the up and back buttons, the back key and the memory-card chooser each
 * list a directory with Utility.prepareFileListEntries and the current filter. They copy the
 * result into the adapter's own list and record the directory in currentUri and the path label.
 * Marked items live in the static MarkedItemList, which the select button reads and dismiss
 * clears. show() opens the dialog only when storage permission is already granted.
 */
package velvovan.filemanagment.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import velvovan.filemanagment.R;
import velvovan.filemanagment.controller.DialogSelectionListener;
import velvovan.filemanagment.controller.NotifyItemChecked;
import velvovan.filemanagment.controller.adapters.FileListAdapter;
import velvovan.filemanagment.model.DialogProperties;
import velvovan.filemanagment.model.FileListItem;
import velvovan.filemanagment.model.MarkedItemList;
import velvovan.filemanagment.preferences.FileExplorerPreferences;
import velvovan.filemanagment.utils.ExtensionFilter;
import velvovan.filemanagment.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilePickerDialog extends Dialog {

    /**
     * Bundle key under which onSaveInstanceState keeps currentUri.
     */
    private static final String CURRENT_URI = "current_uri";
    /**
     * Request code passed to requestPermissions in show(); the result arrives in the hosting
     * Activity's onRequestPermissionsResult, not in this dialog.
     */
    private static final int EXTERNAL_READ_PERMISSION_GRANT = 112;
    private DialogSelectionListener callbacks;
    private DialogProperties properties;
    private RecyclerView listView;
    private Button select;
    private FileListAdapter fileListAdapter;
    /**
     * Built from properties, so it must be rebuilt whenever properties changes, as setProperties
     * does.
     */
    private ExtensionFilter filter;
    private TextView currentPathLabel;
    private ImageButton listViewType;
    /**
     * Used for resources and toasts; show() casts it to Activity, so on Android 6.0 and later it
     * must be an Activity when permission is still missing.
     */
    private Context context;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    /**
     * Absolute path of the directory now listed; the up, back and select-directory actions all
     * start from it.
     */
    private String currentUri;
    private FileExplorerPreferences fileExplorerPreferences;

    /**
     * Uses default DialogProperties and the default dialog theme, and is visible only inside this
     * package.
     */
    FilePickerDialog(Context context) {
        super(context);
        this.context = context;
        properties = new DialogProperties();
        filter = new ExtensionFilter(properties);
    }

    /**
     * Uses the R.style.Dialog theme, whereas the two-argument constructor uses
     * R.style.DialogTheme.
     */
    public FilePickerDialog(Context context, DialogProperties properties, boolean themeLight) {
        super(context, R.style.Dialog);
        this.context = context;
        this.properties = properties;
        filter = new ExtensionFilter(properties);
    }

    public FilePickerDialog(Context context, DialogProperties properties) {
        super(context, R.style.DialogTheme);
        this.context = context;
        this.properties = properties;
        filter = new ExtensionFilter(properties);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the directory saved by onSaveInstanceState; initializeDirectory later
        // overwrites it when storage permission is granted.
        if (savedInstanceState != null) {
            currentUri = savedInstanceState.getString(CURRENT_URI);
        } else {
            currentUri = null;
        }
        // Must run before setContentView, since Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_main);
        fileExplorerPreferences = FileExplorerPreferences.newInstance(getContext());
        linearLayoutManager = new LinearLayoutManager(getContext());
        // The grid's column count comes from an integer resource, so it can differ by screen
        // configuration.
        int columnSpan = getContext().getResources().getInteger(R.integer.file_explorer_column_span_size);
        gridLayoutManager = new GridLayoutManager(getContext(), columnSpan);
        listView = findViewById(R.id.fileList);
        select = findViewById(R.id.select);
        currentPathLabel = findViewById(R.id.dir_path);
        listViewType = findViewById(R.id.list_view);
        // The up button and the back button both run moveToUpLocation.
        View upAction = findViewById(R.id.up_action);
        Button cancel = findViewById(R.id.cancel);
        upAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveToUpLocation();
            }
        });

        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before dismiss() because dismiss clears MarkedItemList; with
                // no listener set, the button only closes the dialog.
                if (callbacks != null) {
                    // selection type 1: the current directory itself is the result
                    if (properties.selection_type == 1) {
                        List<String> dirSel = new ArrayList<>();
                        dirSel.add(currentUri);
                        callbacks.onSelectedFilePaths(dirSel);
                    } else {
                        callbacks.onSelectedFilePaths(MarkedItemList.getSelectedPaths());
                    }
                }
                dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToUpLocation();
            }
        });

        // Starts with an empty list; every later listing changes this same list in place through
        // getListItem().
        fileListAdapter = new FileListAdapter(new ArrayList<FileListItem>(), context, properties, fileExplorerPreferences.getSelectFileGridLayout());
        fileListAdapter.setNotifyItemCheckedListener(new NotifyItemChecked() {
            @Override
            public void notifyCheckBoxIsClicked() {
                // Relabels the select button with the mark count: with 3 marked items it reads the
                // choose label followed by " (3) ", and with none it shows just the label.
                int selectedItemsSize = MarkedItemList.getFileCount();
                if (selectedItemsSize == 0) {
                    select.setText(context.getResources().getString(R.string.choose_button_label));
                } else {
                    String btnText = context.getResources().getString(R.string.choose_button_label) + " (" + selectedItemsSize + ") ";
                    select.setText(btnText);
                }
                // selection mode 0: single selection, refresh to clear the previous check
                if (properties.selection_mode == 0) {
                    fileListAdapter.notifyDataSetChanged();
                }
            }
        });

        if (fileExplorerPreferences.getSelectFileGridLayout()) {
            listView.setLayoutManager(gridLayoutManager);
        } else {
            listView.setLayoutManager(linearLayoutManager);
        }
        listView.setAdapter(fileListAdapter);
        // The clicked view's tag must hold its position as an Integer, or the cast throws.
        fileListAdapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = (int) v.getTag();
                onItemClicked(index);
            }
        });

        // The icon shows the mode now in use, and setGridOrListView updates it again.
        listViewType.setImageResource(fileExplorerPreferences.getSelectFileGridLayout() ?
                R.drawable.ic_view_grid : R.drawable.ic_view_list);
        listViewType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setGridOrListView();
            }
        });

        ImageButton memoryCardSelect = findViewById(R.id.memory_card_select);
        memoryCardSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectMemoryCard();
            }
        });

        // Called last because it writes to select, currentPathLabel and fileListAdapter, which are
        // set up above.
        initializeDirectory();
    }

    public void setGridOrListView() {
        // The preference is flipped first and then read back, so every following read reflects the
        // new mode. Before onCreate, the preferences are made here and listView is null, so only
        // the preference changes.
        if (fileExplorerPreferences == null) {
            fileExplorerPreferences = FileExplorerPreferences.newInstance(getContext());
        }
        fileExplorerPreferences.setSelectFileGridListView(!fileExplorerPreferences.getSelectFileGridLayout());
        if (listView != null) {
            if (fileExplorerPreferences.getSelectFileGridLayout()) {
                listView.setLayoutManager(gridLayoutManager);
            } else {
                listView.setLayoutManager(linearLayoutManager);
                listView.clearOnScrollListeners();
            }
            // The adapter gets the new mode before the full redraw, so rebound rows use it.
            fileListAdapter.setGridType(fileExplorerPreferences.getSelectFileGridLayout());
            fileListAdapter.notifyDataSetChanged();
            listViewType.setImageResource(fileExplorerPreferences.getSelectFileGridLayout() ?
                    R.drawable.ic_view_grid : R.drawable.ic_view_list);
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        // Saves only the current directory; marked items are not written to the bundle.
        bundle.putString(CURRENT_URI, currentUri);
        return bundle;
    }

    /**
     * Needs onCreate to have run, since it touches select, the label and the adapter. Without
     * storage permission it only resets the button label and leaves the list and currentUri as
     * they were.
     */
    public void initializeDirectory() {
        select.setText(context.getResources().getString(R.string.choose_button_label));
        if (Utility.checkStorageAccessPermissions(context)) {
            File directory;
            // Without the default path, the primary root is chosen if storage is mounted
            // read-write or read-only; otherwise properties.root is used. The default path is the
            // stored preselected one, and one that no longer exists falls back to the primary root.
            if (!fileExplorerPreferences.useDefaultFilePath()) {
                if (isExternalStorageReadable()) {
                    directory = Utility.getPrimaryMemoryRootPath(getContext()).getAbsoluteFile();
                } else {
                    directory = new File(properties.root.getAbsolutePath());
                }
            } else {
                directory = new File(fileExplorerPreferences.getPreselectedPath(getContext()));
                if (!directory.exists()) {
                    directory = Utility.getPrimaryMemoryRootPath(getContext()).getAbsoluteFile();
                }
            }
            currentPathLabel.setText(directory.getAbsolutePath());
            currentUri = directory.getAbsolutePath();
            // A null listing is treated as an empty directory, so the previous entries are still
            // cleared.
            ArrayList<FileListItem> files = Utility.prepareFileListEntries(directory, filter);
            if (files == null) {
                files = new ArrayList<>();
            }
            // Clearing and refilling keeps the adapter's own list object, which the other
            // navigation methods also rely on.
            fileListAdapter.getListItem().clear();
            fileListAdapter.getListItem().addAll(files);
            fileListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Read-only media counts as readable, so the primary root is still chosen when it cannot be
     * written.
     */
    private boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }


    /**
     * Navigates to the parent of the current directory and lists its contents.
     * Current contents of the list-view gets deleted
     */
    private void moveToUpLocation() {
        // With no current directory, nothing happens. For example, from /storage/emulated/0 the
        // list moves to /storage/emulated, while from / the parent is null and only a toast
        // appears. A null listing also leaves the shown directory unchanged.
        if (!TextUtils.isEmpty(currentUri)) {
            File directory = new File(currentUri);
            final File parentDirectory = directory.getParentFile();
            if (parentDirectory != null) {
                final ArrayList<FileListItem> tempList = Utility.prepareFileListEntries(parentDirectory, filter);
                if (tempList != null) {
                    currentPathLabel.setText(parentDirectory.getAbsolutePath());
                    currentUri = parentDirectory.getAbsolutePath();
                    fileListAdapter.getListItem().clear();
                    fileListAdapter.getListItem().addAll(tempList);
                    fileListAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(context, R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows a specified file location and lists the contents of that directory.
     * Current contents of the list-view gets deleted
     */
    private void openPath(String path) {
        // An empty or missing path shows a toast and changes nothing. Otherwise currentUri is set
        // before listing, and a null listing is shown as an empty directory.
        File directory = new File(path);
        if (TextUtils.isEmpty(path) || !directory.exists()) {
            Toast.makeText(getContext(), R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
            return;
        }
        currentUri = directory.getAbsolutePath();
        List<FileListItem> tempList = Utility.prepareFileListEntries(directory, filter);
        if (tempList == null) {
            tempList = new ArrayList<>();
        }
        currentPathLabel.setText(directory.getAbsolutePath());
        fileListAdapter.getListItem().clear();
        fileListAdapter.getListItem().addAll(tempList);
        fileListAdapter.notifyDataSetChanged();

    }

    /**
     * Handles the onPress action of sub directory items.
     * If the [pos]item is a directory it opens it.
     * If it is a file, its list item is refreshed.
     */
    private void onItemClicked(int pos) {
        // Ignores positions at or past the end, so a click that arrives after the list shrank does
        // nothing.
        if (fileListAdapter.getListItem().size() > pos) {
            FileListItem fileListItem = fileListAdapter.getListItem().get(pos);
            if (fileListItem.isDirectory()) {
                // A directory opens only if it is readable and has a parent; otherwise a toast
                // appears and the list stays as it is.
                if (new File(fileListItem.getLocation()).canRead()) {
                    File file = new File(fileListItem.getLocation());
                    if (file.getParentFile() != null) {
                        currentPathLabel.setText(file.getAbsolutePath());
                        currentUri = file.getAbsolutePath();
                        ArrayList<FileListItem> tempList = Utility.prepareFileListEntries(file, filter);
                        if (tempList == null) {
                            tempList = new ArrayList<>();
                        }
                        fileListAdapter.getListItem().clear();
                        fileListAdapter.getListItem().addAll(tempList);
                        fileListAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(context, R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
                }
            } else {
                // Files are not opened; only their row is rebound by the adapter.
                fileListAdapter.notifyItemChanged(pos);
            }
        }
    }

    /**
     * Rebuilds the filter because it is built from properties. The directory already shown is not
     * listed again, so the new filter applies from the next navigation.
     */
    public void setProperties(DialogProperties properties) {
        this.properties = properties;
        filter = new ExtensionFilter(properties);
    }

    public void setDialogSelectionListener(DialogSelectionListener callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void show() {
        // Without permission the dialog stays hidden. On Android 6.0 and later a toast appears and
        // READ_EXTERNAL_STORAGE is requested, and show() has to be called again after it is
        // granted; on earlier versions nothing happens.
        if (!Utility.checkStorageAccessPermissions(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Toast.makeText(context, R.string.application_needs_permission, Toast.LENGTH_LONG).show();
                ((Activity) context).requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, EXTERNAL_READ_PERMISSION_GRANT);
            }
        } else {
            super.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Moves up like moveToUpLocation, but where that method shows a toast, this one closes the
        // dialog through the default back handling. When currentUri is empty the key press is
        // ignored and the dialog stays open.
        if (!TextUtils.isEmpty(currentUri)) {
            File file = new File(currentUri);
            final File parentDirectory = file.getParentFile();
            if (parentDirectory != null) {
                final ArrayList<FileListItem> tempList = Utility.prepareFileListEntries(parentDirectory, filter);
                if (tempList != null) {
                    currentPathLabel.setText(parentDirectory.getAbsolutePath());
                    currentUri = parentDirectory.getAbsolutePath();
                    fileListAdapter.getListItem().clear();
                    fileListAdapter.getListItem().addAll(tempList);
                    fileListAdapter.notifyDataSetChanged();
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Needs onCreate to have run, as it reads fileExplorerPreferences and later calls openPath.
     */
    public void selectMemoryCard() {
        final List<File> externalStorageList = Utility.getExternalStorageList(getContext());
        final List<String> list = new ArrayList<>();
        int selectedIndex = 0;
        // Labels entry 0 as phone memory and every other entry as SD storage. The spinner starts
        // on the last storage whose path equals the preselected path, ignoring case, or on entry 0
        // if none does; when the preselected path matches the second storage, selectedIndex is 1.
        for (int index = 0; index < externalStorageList.size(); index++) {
            File storage = externalStorageList.get(index);
            if (fileExplorerPreferences.getPreselectedPath(getContext()).equalsIgnoreCase(storage.getAbsolutePath())) {
                selectedIndex = index;
            }
            if (index == 0) {
                list.add(getContext().getString(R.string.phone_memory_label));
            } else {
                list.add(getContext().getString(R.string.storage_sd_label));
            }
        }
        // Inflated with a null parent because the AlertDialog takes the view through setView.
        final View selectMemoryDialog = getLayoutInflater().inflate(R.layout.dialog_select_memory_card, null);
        final Spinner spinner = selectMemoryDialog.findViewById(R.id.memory_card_spinner);
        final CheckBox defaultPath = selectMemoryDialog.findViewById(R.id.use_as_default_path);
        defaultPath.setChecked(fileExplorerPreferences.useDefaultFilePath());
        ArrayAdapter<String> stringArrayAdapter =
                new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, list);
        spinner.setAdapter(stringArrayAdapter);
        spinner.setSelection(selectedIndex);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        AlertDialog alert = builder.setTitle(getContext().getString(R.string.select_memory_card)).setView(selectMemoryDialog)
                .setIcon(R.drawable.ic_folder_icon)
                .setPositiveButton(getContext().getString(R.string.ok_dialog), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // On OK, the checkbox state is saved as useDefaultFilePath, and the chosen
                        // root is stored as the preselected path only when the box is checked. The
                        // root is opened either way.
                        if (spinner.getSelectedItemPosition() < externalStorageList.size()) {
                            final File selectedFile = externalStorageList.get(spinner.getSelectedItemPosition());
                            fileExplorerPreferences.setDefaultFilePath(defaultPath.isChecked());
                            if (defaultPath.isChecked()) {
                                fileExplorerPreferences.setPreselectedFilePath(selectedFile.getAbsolutePath());
                            }
                            // openPath also updates currentUri, so later up and back moves start
                            // from the chosen root.
                            openPath(selectedFile.getAbsolutePath());
                        }
                    }
                }).setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })
                .create();
        alert.show();
    }

    @Override
    public void dismiss() {
        // Clears the static selection so the next picker starts with nothing marked, and empties
        // the list before closing.
        MarkedItemList.clearSelectionList();
        fileListAdapter.getListItem().clear();
        super.dismiss();
    }
}
