/*
 * Shows one storage folder as a list or grid of entries and runs file actions on the entries the
 * user selects. The folder path lives in currentUri: onCreate sets it from saved state, the
 * argument or the primary storage root, and initializeDirectory, openPath and onRefresh load its
 * entries through an ExtensionFilter into the FileAdapter, sorted by the comparator the stored
 * arrangement picks. A long click shows the edit menu and starts selection, and while that menu is
 * visible plain clicks change selection instead of opening entries. Folder navigation, merge and
 * split go to the host through OnPathSelectedListener, which onAttach takes from the host context.
 * Rename, delete and move run here and reload the folder afterwards, while sharing and opening
 * files start other activities.
 */
package velvovan.filemanagment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import velvovan.filemanagment.adapters.FileAdapter;
import velvovan.filemanagment.controller.DialogSelectionListener;
import velvovan.filemanagment.dialog.MoreInfoDialog;
import velvovan.filemanagment.model.DialogProperties;
import velvovan.filemanagment.model.FileListItem;
import velvovan.filemanagment.preferences.FileExplorerPreferences;
import velvovan.filemanagment.utils.ExtensionFilter;
import velvovan.filemanagment.utils.GenericFileProvider;
import velvovan.filemanagment.utils.Utility;
import velvovan.filemanagment.view.FilePickerDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * The adapter calls onItemLongClicked through the ClickListener interface, while plain item clicks
 * reach onItemClicked through the click listener set in onViewCreated.
 */
public class OpenedPathFragment extends Fragment implements FileAdapter.ViewHolder.ClickListener {
    /**
     * Extra key under which openFile passes the display name to the image viewer.
     */
    public static final String FILE_TITLE = "title";
    public static final int REFRESH_FILES = 926;
    public static final int SELECTED_IMAGE_CODE = 451;
    public static final int SELECTED_PDF_CODE = 471;
    /**
     * Argument key for the starting folder, read in onCreate only when there is no saved state.
     */
    private static final String SET_FILE_URI = "set_file_uri";
    /**
     * Saved-state key for the folder shown, written in onSaveInstanceState and read first in
     * onCreate.
     */
    private static final String FILE_CURRENT_URI = "file_explorer_current_uri";

    private View noFilesContainer;
    /**
     * Built in onViewCreated and null before that, which onRefresh checks; onRefresh also re-reads
     * the show-all and hidden settings into it before each reload.
     */
    private ExtensionFilter extensionFilter;

    private FileExplorerPreferences fileExplorerPreferences;
    /**
     * Set in onAttach when the host context implements OnPathSelectedListener; it stays null
     * otherwise.
     */
    private OnPathSelectedListener onPathSelectedCallback;
    private FileAdapter fileAdapter;
    private RecyclerView recyclerView;
    /**
     * Absolute path of the folder shown. openPath changes it only after the path proves to exist,
     * so a failed open keeps the previous folder.
     */
    private String currentUri;

    /**
     * Its visibility acts as the selection-mode flag: onItemClicked changes selection while it is
     * VISIBLE and opens entries while it is not.
     */
    private View fileEditMenu;
    /**
     * Both layout managers are made once in onViewCreated so setGridOrListView can swap between
     * them without rebuilding either.
     */
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;

    /**
     * Puts the starting directory in the arguments, which the framework keeps across recreation.
     * onCreate reads it back when no saved folder is there.
     */
    public static OpenedPathFragment newIntent(String fileUri) {
        OpenedPathFragment openedPathFragment = new OpenedPathFragment();
        Bundle args = new Bundle();
        args.putString(SET_FILE_URI, fileUri);
        openedPathFragment.setArguments(args);
        return openedPathFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(FILE_CURRENT_URI, currentUri);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment goes back to the folder it showed. Otherwise, without a path
        // argument, the fragment starts at the primary storage root.
        if (savedInstanceState != null) {
            currentUri = savedInstanceState.getString(FILE_CURRENT_URI);
        } else if (getArguments() != null && getArguments().containsKey(SET_FILE_URI)) {
            currentUri = getArguments().getString(SET_FILE_URI);
        } else {
            currentUri = Utility.getPrimaryMemoryRootPath(getContext()).getAbsoluteFile().getAbsolutePath();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Preferences are read here, before onViewCreated uses them to set up the filter, the
        // layout manager and the adapter.
        fileExplorerPreferences = FileExplorerPreferences.newInstance(getContext());
        return inflater.inflate(R.layout.fragment_file_explorer, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fileEditMenu = view.findViewById(R.id.file_edit_menu);
        noFilesContainer = view.findViewById(R.id.empty_file_list);

        // These properties configure only the list's filter; moveFiles builds its own set for the
        // folder picker.
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = 0;

        // When the image setting is on, the filter's extensions are limited to PDF; otherwise
        // properties.extensions is left as DialogProperties sets it.
        if (fileExplorerPreferences.showFileImages()) {
            properties.extensions = new String[]{"pdf"};
        }
        properties.root = Utility.getPrimaryMemoryRootPath(getContext()).getAbsoluteFile();
        extensionFilter = new ExtensionFilter(properties);
        // onRefresh applies these two settings again, so later preference changes take effect on
        // the next refresh without rebuilding the filter.
        extensionFilter.setShowAllFiles(fileExplorerPreferences.showAllFilesValue());
        extensionFilter.setShowHiddenFolders(fileExplorerPreferences.showHiddenFiles());

        linearLayoutManager = new LinearLayoutManager(getContext());
        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        int columnSpanSize = getResources().getInteger(R.integer.file_explorer_column_span_size);
        gridLayoutManager = new GridLayoutManager(getContext(), columnSpanSize);

        recyclerView = view.findViewById(R.id.folders_list);
        final RequestManager requestManager = Glide.with(getContext());
        // The adapter starts empty; initializeDirectory at the end of this method and every later
        // load clear and refill the list getListItem returns rather than handing the adapter a new
        // one.
        fileAdapter = new FileAdapter(new ArrayList<FileListItem>(), getContext(), fileExplorerPreferences,
                requestManager);
        fileAdapter.setClickListener(this);

        // The saved layout choice picks the starting manager; setGridOrListView flips the choice
        // later.
        if (fileExplorerPreferences.getGridLayout()) {
            recyclerView.setLayoutManager(gridLayoutManager);
        } else {
            recyclerView.setLayoutManager(linearLayoutManager);
        }

        fileAdapter.setOnItemClicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter position is read back from the view's tag stored under the
                // R.id.fname key.
                int position = (int) view.getTag(R.id.fname);
                OpenedPathFragment.this.onItemClicked(position);
            }
        });

        recyclerView.setAdapter(fileAdapter);
        recyclerView.getItemAnimator().setChangeDuration(50);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Image loading is paused while the list is moving and resumed once it settles, so
                // thumbnails are fetched for the rows that come to rest on screen.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    requestManager.resumeRequests();
                } else {
                    requestManager.pauseRequests();
                }
            }
        });

        // Merge, split and close act on the adapter's selection at the moment of the tap; close
        // also clears that selection through hideFileEditMenu.
        view.findViewById(R.id.merge_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mergeSelectedFiles(fileAdapter.getSelectedItems());
            }
        });

        view.findViewById(R.id.split_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                splitSelectedFiles(fileAdapter.getSelectedItems());
            }
        });

        view.findViewById(R.id.close_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideFileEditMenu();
            }
        });


        view.findViewById(R.id.more_operations).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(getContext(), view);
                MenuInflater inflater = popup.getMenuInflater();
                // The popup and its listener are built on each tap, so every action reads the
                // selection as it stands when the item is chosen.
                inflater.inflate(R.menu.popup_menu, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.rename_action) {
                            renameSelectedFiles(fileAdapter.getSelectedItems());
                        } else if (item.getItemId() == R.id.delete_action) {
                            removeSelectedFiles(fileAdapter.getSelectedItems());
                        } else if (item.getItemId() == R.id.move_action) {
                            moveFiles(fileAdapter.getSelectedItems());
                        } else if (item.getItemId() == R.id.more_info) {
                            moreInfo(fileAdapter.getSelectedItems());
                        } else if (item.getItemId() == R.id.select_all_files) {
                            selectAllFiles();
                        } else if (item.getItemId() == R.id.share_functionality) {
                            shareAllFiles();
                        } else {
                            // Ids this listener does not know return false, leaving the click
                            // unhandled.
                            return false;
                        }
                        return true;
                    }
                });

                popup.show();
            }
        });

        // The first load runs only after the adapter and filter exist, and the edit menu then
        // starts hidden with an empty selection.
        initializeDirectory();
        hideFileEditMenu();
    }

    /**
     * Shares every listed entry, selected or not, as content URIs from the FileProvider under the
     * authority below; the read-permission flag lets the receiving app open those URIs.
     */
    public void shareAllFiles() {
        ArrayList<Uri> uris = new ArrayList<>();
        for (FileListItem fileItem : fileAdapter.getListItem()){
            File file = new File(fileItem.getLocation());
            uris.add(GenericFileProvider.getUriForFile(getContext(),
                "velvovan.filemanagment.provider", file));
        }

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(Intent.createChooser(intent, getResources().
            getText(R.string.share_functionality_to)));
    }

    /**
     * Marks each position selected, then redraws once with notifyDataSetChanged instead of once
     * per item.
     */
    public void selectAllFiles() {
        for (int i = 0; i < fileAdapter.getListItem().size(); i++) {
            fileAdapter.setItemSelected(i);
        }
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Collects file URIs, in selection order, for the selected entries whose extension
     * Utility.isPdfFile accepts, and skips the rest. The host hears of it only when at least one
     * PDF remains; for example selecting a.pdf, b.jpg and c.pdf sends two URIs, and selecting only
     * b.jpg sends nothing.
     */
    public void mergeSelectedFiles(List<Integer> selectedItem) {
        List<Uri> mergeFiles = new ArrayList<>();
        for (Integer position: selectedItem) {
            FileListItem selectFile = fileAdapter.getListItem().get(position);
            if (Utility.isPdfFile(FilenameUtils.getExtension(selectFile.getFilename()))) {
                mergeFiles.add(Uri.fromFile(new File(selectFile.getLocation())));
            }
        }

        if (mergeFiles.size() > 0) {
            onPathSelectedCallback.onMergeFilesSelected(mergeFiles);
        }
    }

    /**
     * Gathers PDFs exactly as mergeSelectedFiles does, but hands the list to onSplitFilesSelected.
     */
    public void splitSelectedFiles(List<Integer> selectedItem) {
        List<Uri> mergeFiles = new ArrayList<>();
        for (Integer position: selectedItem) {
            FileListItem selectFile = fileAdapter.getListItem().get(position);
            if (Utility.isPdfFile(FilenameUtils.getExtension(selectFile.getFilename()))) {
                mergeFiles.add(Uri.fromFile(new File(selectFile.getLocation())));
            }
        }

        if (mergeFiles.size() > 0) {
            onPathSelectedCallback.onSplitFilesSelected(mergeFiles);
        }
    }

    /**
     * Collects a file URI for each selected entry, of any type, and shows them together in one
     * MoreInfoDialog on the fragment manager.
     */
    public void moreInfo(List<Integer> selectedItem) {
        ArrayList<Uri> selectedUris = new ArrayList<>();
        for (Integer position: selectedItem) {
            FileListItem selectFile = fileAdapter.getListItem().get(position);
            selectedUris.add(Uri.fromFile(new File(selectFile.getLocation())));
        }

        MoreInfoDialog moreInfoDialog = MoreInfoDialog.onNewIntent(selectedUris);
        moreInfoDialog.show(getFragmentManager(), MoreInfoDialog.TAG);
    }

    /**
     * Opens a folder picker rooted at primary storage; nothing moves until the picker's listener
     * runs. The selected positions are looked up in the adapter's list only then, so they still
     * have to match the entries shown when the picker closes.
     */
    public void moveFiles(final List<Integer> selectedItem) {
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = 0;
        properties.selection_type = 1;
        properties.root = Utility.getPrimaryMemoryRootPath(getContext()).getAbsoluteFile();
        FilePickerDialog filePickerDialog = new FilePickerDialog(getContext(), properties, false);
        filePickerDialog.show();
        filePickerDialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(List<String> files) {
                List<Uri> uris = new ArrayList<>();
                for (String file : files) {
                    uris.add(Uri.fromFile(new File(file)));
                }

                // The first chosen path is the destination folder, and an empty pick does nothing.
                // The moved message shows only when every file moved. Afterwards the list is
                // reloaded without clearing and selection mode ends.
                if (uris.size() > 0) {
                    String parentPath = uris.get(0).getPath();
                    boolean allMoved = true;
                    for (Integer position: selectedItem) {
                        FileListItem selectFile = fileAdapter.getListItem().get(position);
                        File file = new File(selectFile.getLocation());
                        // moveFile sits before the && so every file is tried even after one fails;
                        // with the operands swapped, the first failure would skip all later moves.
                        allMoved = OpenedPathFragment.this.moveFile(parentPath, file) && allMoved;
                    }

                    if (allMoved) {
                        Toast.makeText(getContext(), R.string.file_were_moved_label, Toast.LENGTH_SHORT).show();
                    }

                    OpenedPathFragment.this.onRefresh(false);
                    hideFileEditMenu();
                }
            }
        });
    }

    /**
     * Loads currentUri's entries only when storage access is granted; without it the list keeps
     * what it had. Unlike openPath it neither checks that the folder exists nor rewrites
     * currentUri, and a null result from prepareFileListEntries becomes an empty list that shows
     * the empty screen.
     */
    public void initializeDirectory() {
        if (Utility.checkStorageAccessPermissions(getContext())) {
            File currentLocation = new File(currentUri);
            ArrayList<FileListItem> fileListItems = Utility.prepareFileListEntries(currentLocation, extensionFilter);
            fileListItems = fileListItems == null ? new ArrayList<FileListItem>() : fileListItems;
            // A true default-arrangement flag keeps the order prepareFileListEntries returns;
            // otherwise getFileArrangeComparator picks the sort from the stored arrangement value.
            if (!fileExplorerPreferences.getDefaultFileArrangeStatus()) {
                Collections.sort(fileListItems, getFileArrangeComparator());
            }
            fileAdapter.getListItem().clear();
            fileAdapter.getListItem().addAll(fileListItems);
            fileAdapter.notifyDataSetChanged();
            setEmptyScreenVisible(fileAdapter.getListItem().isEmpty());
        }
    }

    /**
     * Re-applies the current show-all and hidden settings to the filter, then reloads currentUri
     * through openPath. Before onViewCreated has built the filter it does nothing.
     */
    public void onRefresh() {
        if (extensionFilter != null){
            extensionFilter.setShowAllFiles(fileExplorerPreferences.showAllFilesValue());
            extensionFilter.setShowHiddenFolders(fileExplorerPreferences.showHiddenFiles());
            openPath(currentUri);
        }
    }

    /**
     * Does nothing before the adapter exists. openPath clears the list itself when the folder
     * exists, so clear changes the outcome only when the folder is gone or the filter is not built
     * yet: the list is then left empty, with no adapter notification here.
     */
    public void onRefresh(boolean clear) {
        if (fileAdapter != null) {
            if (clear) {
                fileAdapter.getListItem().clear();
            }
            onRefresh();
        }
    }

    /**
     * Select-all for outside callers that also shows the edit menu, so the following clicks change
     * selection instead of opening entries.
     */
    public void selectAll() {
        selectAllFiles();
        fileEditMenu.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onItemLongClicked(int position) {
        fileEditMenu.setVisibility(View.VISIBLE);
        fileAdapter.toggleSelection(position);
        if (fileAdapter.getSelectedItemCount() == 0) {
            hideFileEditMenu();
        }
        return true;
    }

    /**
     * Used for plain clicks while the edit menu is visible: it calls the adapter's
     * setItemSelectedWithoutNotify for the position and ends selection mode once the selected
     * count reaches zero.
     */
    private void toggleSelection(int position) {
        fileAdapter.setItemSelectedWithoutNotify(position);
        if (fileAdapter.getSelectedItemCount() == 0) {
            hideFileEditMenu();
        }
    }

    public void setEmptyScreenVisible(boolean visible) {
        if (visible) {
            noFilesContainer.setVisibility(View.VISIBLE);
        } else {
            noFilesContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Ends selection mode by hiding the menu and clearing the adapter's selection. Before
     * onViewCreated sets fileEditMenu it does nothing.
     */
    public void hideFileEditMenu() {
        if (fileEditMenu != null) {
            fileEditMenu.setVisibility(View.GONE);
            fileAdapter.clearSelection();
        }
    }

    /**
     * An empty or missing path only shows a toast and leaves currentUri and the list as they were.
     * Otherwise currentUri becomes the absolute form of the path, and the entries are loaded,
     * sorted and shown as in initializeDirectory, without its permission check.
     */
    public void openPath(String path) {
        File file = new File(path);
        if (!TextUtils.isEmpty(path) && file.exists()) {
            currentUri = file.getAbsolutePath();
            ArrayList<FileListItem> fileListItems = Utility.prepareFileListEntries(file, extensionFilter);
            fileListItems = fileListItems == null ? new ArrayList<FileListItem>() : fileListItems;
            if (!fileExplorerPreferences.getDefaultFileArrangeStatus()) {
                Collections.sort(fileListItems, getFileArrangeComparator());
            }
            fileAdapter.getListItem().clear();
            fileAdapter.getListItem().addAll(fileListItems);
            fileAdapter.notifyDataSetChanged();
            setEmptyScreenVisible(fileAdapter.getListItem().isEmpty());
        } else {
            Toast.makeText(getContext(), R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Nothing is deleted until the positive button is pressed, and positions are looked up in the
     * adapter's list at that moment. Folders go through FileUtils.deleteDirectory, which removes
     * their contents as well, while plain files use File.delete. One toast reports the whole
     * batch, then the selection is cleared and the folder reloaded.
     */
    public void removeSelectedFiles(final List<Integer> selectedItems) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.delete_file))
                .setMessage(getString(R.string.delete_file_message))
                .setIcon(R.drawable.ic_delete_forever)
                .setPositiveButton(getString(R.string.delete_file_action), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean deleteFiles = true;
                        // Stays true only while every entry is deleted, so an earlier failure is
                        // still reported when the last entry succeeds.
                        boolean allDeleted = true;
                        for (Integer position: selectedItems) {
                            FileListItem delFile = fileAdapter.getListItem().get(position);
                            File file = new File(delFile.getLocation());
                            if (file.isDirectory()) {
                                deleteFiles = false;
                                try {
                                    FileUtils.deleteDirectory(file);
                                    deleteFiles = true;
                                } catch (IOException e) {
                                    // deleteFiles stays false to report the failure
                                }
                            } else {
                                deleteFiles = file.delete();
                            }
                            allDeleted = allDeleted && deleteFiles;
                        }

                        if (allDeleted) {
                            Toast.makeText(getContext(), R.string.file_deleted, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getContext(), R.string.error_delete, Toast.LENGTH_LONG).show();
                        }

                        dialog.dismiss();
                        fileAdapter.clearSelection();
                        onRefresh();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows a name dialog prefilled with the first selected entry's name, with the cursor at the
     * end. A confirmed title goes to overwriteWarning, which checks for name clashes before
     * renameFiles runs.
     */
    public void renameSelectedFiles(final List<Integer> selectedItems) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.file_rename, null);
        final EditText editText = dialogView.findViewById(R.id.file_name);
        if (selectedItems.size() > 0) {
            FileListItem file = fileAdapter.getListItem().get(selectedItems.get(0));
            editText.setText(file.getFilename());
            editText.setSelection(editText.getText().length());
        }

        // The watcher puts an error on the field when the text becomes empty and clears it
        // otherwise; the positive button reads that error to decide whether to go on.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    editText.setError(getString(R.string.file_title_error));
                } else {
                    editText.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        builder.setView(dialogView)
                .setPositiveButton(getString(R.string.rename_file_action), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With an error showing, only a toast explains it; the dialog still closes
                        // because AlertDialog buttons dismiss it on click.
                        if (editText.getError() == null) {
                            String title = editText.getText().toString();
                            OpenedPathFragment.this.overwriteWarning(selectedItems, title);
                            dialog.dismiss();
                        } else {
                            Toast.makeText(OpenedPathFragment.this.getContext(), R.string.file_title_error, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * With the edit menu hidden, a click opens the entry: readable folders go to the host's
     * onPathSelected, files go to openFile, and a position past the end of the list does nothing.
     * With the menu visible the click only changes selection.
     */
    public void onItemClicked(int position) {
        if (fileEditMenu.getVisibility() != View.VISIBLE) {
            if (fileAdapter.getListItem().size() > position) {
                FileListItem fileListItem = fileAdapter.getListItem().get(position);
                if (fileListItem.isDirectory()) {
                    File filename = new File(fileListItem.getLocation());
                    if (filename.canRead()) {
                        File file = new File(fileListItem.getLocation());
                        // A folder with no parent, the filesystem root, gets the same refusal
                        // toast as an unreadable folder.
                        if (file.getParentFile() != null) {
                            onPathSelectedCallback.onPathSelected(file.getAbsolutePath());
                        } else {
                            Toast.makeText(getContext(), R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
                        }
                    }  else {
                        Toast.makeText(getContext(), R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    openFile(FilenameUtils.getName(fileListItem.getLocation()), new File(fileListItem.getLocation()));
                }
            }
            // Runs after every open attempt, including ignored positions, and also clears any
            // leftover selection.
            hideFileEditMenu();
        } else {
            toggleSelection(position);
        }
    }

    /**
     * Picks a viewer by extension: extensions Utility.isImageFile accepts open in OpenImage with
     * fileName as the title, pdf in any letter case goes to openPdfFile, and anything else is
     * offered through the share chooser with a FileProvider URI. fileName is used only for the
     * image title.
     */
    public void openFile(String fileName, File file) {
        String fileExtension = FilenameUtils.getExtension(file.getAbsoluteFile().toString());
        if (Utility.isImageFile(fileExtension)) {
            Intent openImageIntent = new Intent(getContext(), OpenImage.class);
            openImageIntent.setData(Uri.fromFile(file));
            Bundle bundle = new Bundle();
            bundle.putString(FILE_TITLE, fileName);
            openImageIntent.putExtras(bundle);
            startActivity(openImageIntent);
        } else if (fileExtension.equalsIgnoreCase("pdf")) {
            openPdfFile(file);
        } else {
            Uri uri = GenericFileProvider.getUriForFile(getContext(), "velvovan.filemanagment.provider", file);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("*/*");
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_functionality_to)));
        }
    }

    /**
     * From Lollipop on, PDFs open in OpenPdf with a file URI; older versions send a FileProvider
     * content URI through the share chooser, typed application/pdf.
     */
    private void openPdfFile(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent openPdfIntent = new Intent(getContext(), OpenPdf.class);
            openPdfIntent.putExtra(OpenPdf.DOCUMENT_URL, Uri.fromFile(file));
            startActivity(openPdfIntent);
        } else {
            Intent intent = new Intent();
            Uri pdfUri = GenericFileProvider.getUriForFile(getContext(), "velvovan.filemanagment.provider", file);
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, pdfUri);
            intent.setType("application/pdf");
            startActivity(Intent.createChooser(intent, getResources().getText(R.string.share_functionality_to)));
        }
    }

    /**
     * A single selected entry takes the title as given; renameFileTo adds the old extension
     * through titleWithExtension when the title has none.
     */
    private void renameFiles(List<Integer> selectedItems, String title, boolean overWrite) {
        boolean rename = true;
        if (selectedItems.size() == 1) {
            final FileListItem file = fileAdapter.getListItem().get(selectedItems.get(0));
            rename = renameFileTo(file, title, overWrite);
        } else {
            int counter = 0;
            for (Integer position: selectedItems) {
                final FileListItem file = fileAdapter.getListItem().get(position);
                // With more than one file, each gets a 1-based suffix before the extension, in the
                // order of selectedItems. For example, "report.pdf" (or "report" for PDFs) over
                // three files gives report_1.pdf, report_2.pdf and report_3.pdf. One failed rename
                // makes the whole a failure.
                String fullTitle = titleWithExtension(file, title);
                String numberedTitle = FilenameUtils.removeExtension(fullTitle) + "_" + String.valueOf(counter + 1) +
                        "." + FilenameUtils.getExtension(fullTitle);
                rename = renameFileTo(file, numberedTitle, overWrite) && rename;
                counter++;
            }
        }

        // One toast covers the whole batch, then the selection is cleared and the folder reloaded
        // so the new names show.
        if (rename) {
            Toast.makeText(getContext(), R.string.done_label, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(), R.string.error_rename, Toast.LENGTH_LONG).show();
        }
        fileAdapter.clearSelection();
        onRefresh();
    }

    /**
     * If any target name already exists, a dialog names the first clash and asks through radio
     * buttons; only the R.id.radio_rename_file choice passes overWrite true. With no clash,
     * renameFiles runs at once with overWrite true.
     */
    public void overwriteWarning(final List<Integer> selectedItems, final String title) {
        Pair<Boolean, String> fileExist = alreadyExistFiles(selectedItems, title);
        if (fileExist.first) {
            String filename = fileExist.second;
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.rename_file_warning, null);
            TextView alreadyExistLabel = dialogView.findViewById(R.id.file_rename_label);
            alreadyExistLabel.setText(getString(R.string.the_name_already_exist, filename));
            final RadioGroup radioGroup = dialogView.findViewById(R.id.file_rename_options);

            builder.setView(dialogView)
                    .setPositiveButton(getString(R.string.ok_dialog), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int selectedRadioButton = radioGroup.getCheckedRadioButtonId();
                            // Any other checked button, or none, passes false, and renameFileTo
                            // then returns true without renaming anything.
                            OpenedPathFragment.this.renameFiles(selectedItems, title, selectedRadioButton == R.id.radio_rename_file);
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            renameFiles(selectedItems, title, true);
        }
    }

    /**
     * Builds each target path beside its source with getFileName and checks it with File.exists.
     * Returns whether a clash was found together with the name to show in the warning.
     */
    public Pair<Boolean, String> alreadyExistFiles(List<Integer> selectedItems, String title) {
        boolean alreadyExist = false;
        if (selectedItems.size() == 1) {
            final FileListItem file = fileAdapter.getListItem().get(selectedItems.get(0));
            // The title gains the old extension first, so typing notes for notes.txt checks
            // whether notes.txt exists in the same folder.
            title = titleWithExtension(file, title);
            String fileName = getFileName(file, title);
            File createFileTo = new File(fileName);
            alreadyExist = createFileTo.exists();
        } else {
            // This uses the same numbering as renameFiles, so the names checked here are the ones
            // that get written. The loop stops at the first numbered name that exists and returns
            // it for the warning. If none exist, the typed title comes back with false. The single
            // file's check returns the name as renameFileTo writes it.
            int counter = 0;
            for (Integer position: selectedItems) {
                final FileListItem file = fileAdapter.getListItem().get(position);
                String fullTitle = titleWithExtension(file, title);
                String numberedTitle = FilenameUtils.removeExtension(fullTitle) + "_" + String.valueOf(counter + 1) +
                        "." + FilenameUtils.getExtension(fullTitle);
                String fileName = getFileName(file, numberedTitle);
                File createFileTo = new File(fileName);
                alreadyExist = createFileTo.exists();
                counter++;
                if (alreadyExist) {
                    title = numberedTitle;
                    break;
                }
            }
        }

        return Pair.create(alreadyExist, title);
    }

    /**
     * Keeps everything up to the last separator of the entry's absolute path and appends fileName,
     * so the result stays in the same folder; for example /storage/docs/a.pdf with b.pdf gives
     * /storage/docs/b.pdf.
     */
    public String getFileName(FileListItem currentFile, String fileName) {
        File editFile = new File(currentFile.getLocation());
        String path = editFile.getAbsolutePath();
        return path.substring(0, path.lastIndexOf(File.separator)) + File.separator + fileName;
    }

    /**
     * Moves through File.renameTo into parent under the same name and returns renameTo's result,
     * which is false when the platform refuses the rename.
     */
    public boolean moveFile(String parent, File currentFile) {
        String name = currentFile.getName();
        File moveTo = new File(parent + File.separator + name);
        return currentFile.renameTo(moveTo);
    }

    /**
     * The new name gains the old extension when it has none and stays in the source's folder. When
     * overWrite is false no rename is attempted and the result is true, so renameFiles still
     * counts that entry as done.
     */
    public boolean renameFileTo(FileListItem currentFile, String fileTitle, boolean overWrite) {
        File editFile = new File(currentFile.getLocation());
        String fileName = getFileName(currentFile, titleWithExtension(currentFile, fileTitle));
        File newFile = new File(fileName);
        return !overWrite || editFile.renameTo(newFile);
    }

    /**
     * Only a title without an extension gains one: draft for a.pdf becomes draft.pdf, while
     * draft.txt stays as typed.
     */
    private String titleWithExtension(FileListItem currentFile, String fileTitle) {
        if (TextUtils.isEmpty(FilenameUtils.getExtension(fileTitle))) {
            return fileTitle + "." + FilenameUtils.getExtension(currentFile.getLocation());
        }
        return fileTitle;
    }

    /**
     * Flips the stored layout preference, then applies the new value: the grid manager when it is
     * true, the linear one when it is false. Before the view exists only the preference changes.
     * The adapter is then given the new type and redrawn.
     */
    public void setGridOrListView() {
        fileExplorerPreferences.setGridListView(!fileExplorerPreferences.getGridLayout());

        if (recyclerView != null) {
            if (fileExplorerPreferences.getGridLayout()) {
                recyclerView.setLayoutManager(gridLayoutManager);
            } else {
                recyclerView.setLayoutManager(linearLayoutManager);
                recyclerView.clearOnScrollListeners();
                // That removes the listener that resumes Glide too, so requests a scroll paused
                // resume here.
                Glide.with(getContext()).resumeRequests();
            }
            fileAdapter.setGridType(fileExplorerPreferences.getGridLayout());
            fileAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context is cast once here; a host that is not an OnPathSelectedListener
            // leaves onPathSelectedCallback null.
            onPathSelectedCallback = (OnPathSelectedListener) context;
        } catch (ClassCastException e) {
            // the host does not implement the callback
        }
    }

    /**
     * Host callbacks for a folder to open and for the PDF URI lists to merge or split; they are
     * called from onItemClicked, mergeSelectedFiles and splitSelectedFiles.
     */
    interface OnPathSelectedListener {
        void onPathSelected(String filePath);
        void onMergeFilesSelected(List<Uri> uris);
        void onSplitFilesSelected(List<Uri> uris);
    }

    /**
     * Compares e2 to e1, so later times come first. Entries with a zero time come last, in their
     * listed order, which keeps the comparison consistent for the sort.
     */
    Comparator<FileListItem> newestFirstComparator = new Comparator<FileListItem>() {
        public int compare(FileListItem e1, FileListItem e2) {
            // For times 0 and 5, Boolean.compare(true, false) gives 1, so the zero-time entry
            // sorts after; two zero times give 0 and keep their order.
            if (e1.getTime() == 0 || e2.getTime() == 0) return Boolean.compare(e1.getTime() == 0, e2.getTime() == 0);
            return new Date(e2.getTime()).compareTo(new Date(e1.getTime()));
        }
    };

    /**
     * Compares e1 to e2, so earlier times come first. Entries with a zero time come last, in their
     * listed order, which keeps the comparison consistent for the sort.
     */
    Comparator<FileListItem> oldestFirstComparator = new Comparator<FileListItem>() {
        public int compare(FileListItem e1, FileListItem e2) {
            if (e1.getTime() == 0 || e2.getTime() == 0) return Boolean.compare(e1.getTime() == 0, e2.getTime() == 0);
            return new Date(e1.getTime()).compareTo(new Date(e2.getTime()));
        }
    };

    /**
     * Uses case-sensitive String.compareTo, so Zeta sorts before alpha. A null name on either side
     * compares as equal.
     */
    Comparator<FileListItem> ascNameComparator = new Comparator<FileListItem>() {
        public int compare(FileListItem e1, FileListItem e2) {
            if (e1.getFilename() == null || e2.getFilename() == null) return 0;
            return e1.getFilename().compareTo(e2.getFilename());
        }
    };

    /**
     * Same rules as ascNameComparator with the operands swapped, giving reverse order.
     */
    Comparator<FileListItem> descNameComparator = new Comparator<FileListItem>() {
        public int compare(FileListItem e1, FileListItem e2) {
            if (e1.getFilename() == null || e2.getFilename() == null) return 0;
            return e2.getFilename().compareTo(e1.getFilename());
        }
    };

    /**
     * Reads File.length from disk at each comparison, so a missing file counts as length 0 and
     * sorts first. A null location on either side compares as equal.
     */
    Comparator<FileListItem> ascFileSizeComparator = new Comparator<FileListItem>() {
        public int compare(FileListItem e1, FileListItem e2) {
            if (e1.getLocation() == null || e2.getLocation() == null) return 0;

            File firstFileListItem = new File(e1.getLocation());
            File secondFileListItem =  new File(e2.getLocation());

            if (firstFileListItem.length() == secondFileListItem.length()) {

                return 0;
            } else if (firstFileListItem.length() < secondFileListItem.length()) {
                return -1;
            } else {
                return 1;
            }
        }
    };

    /**
     * Returns the opposite signs of ascFileSizeComparator, so larger files come first and equal
     * sizes keep their order.
     */
    Comparator<FileListItem> descFileSizeComparator = new Comparator<FileListItem>() {
        public int compare(FileListItem e1, FileListItem e2) {
            if (e1.getLocation() == null || e2.getLocation() == null) return 0;

            File firstFileListItem = new File(e1.getLocation());
            File secondFileListItem =  new File(e2.getLocation());

            if (firstFileListItem.length() == secondFileListItem.length()) {
                return 0;
            } else if (firstFileListItem.length() < secondFileListItem.length()) {
                return 1;
            } else {
                return -1;
            }
        }
    };

    // Stored arrangement value: 0/1 date (newest/oldest first), 2/3 name, 4/5 size
    // (ascending/descending)
    Comparator<FileListItem> getFileArrangeComparator () {
        // Any value outside 0 to 5 falls back to newest first, the same as 0.
        int fileArrangeValue = fileExplorerPreferences.getFileArrangeValue();
        switch(fileArrangeValue) {
            case 0:
                return newestFirstComparator;
            case 1:
                return oldestFirstComparator;
            case 2:
                return ascNameComparator;
            case 3:
                return descNameComparator;
            case 4:
                return ascFileSizeComparator;
            case 5:
                return descFileSizeComparator;
            default:
                return newestFirstComparator;
        }
    }
}
