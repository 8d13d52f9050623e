/*
 * Lets the user open one PDF, shows its pages as a grid of thumbnails, and edits that page list
 * before writing a new PDF, splitting the file, merging another file in, or pulling out single
 * pages or text. Loading fills the adapter's page list and sets originalFile. Every later
 * operation reads both of these, so a document must be loaded first. Each heavy step runs as an
 * RxJava stream on the io scheduler, shows a spinner while running and delivers its result on the
 * main thread. All these streams are added to one CompositeDisposable. Saving and merging end the
 * activity with a result Uri, while extraction only shows a dialog offering to view the output.
 */
package velvovan.multiplepdfmerger.editor;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import velvovan.filemanagment.FileExplorerActivity;
import velvovan.filemanagment.OpenImage;
import velvovan.filemanagment.OpenPdf;
import velvovan.filemanagment.OpenTextFile;
import velvovan.filemanagment.helpers.UtilFactory;
import velvovan.filemanagment.model.DialogProperties;
import velvovan.filemanagment.utils.GenericFileProvider;
import velvovan.filemanagment.utils.Utility;
import velvovan.filemanagment.view.FilePickerDialog;
import velvovan.multiplepdfmerger.R;
import velvovan.multiplepdfmerger.SelectPdfActivity;
import velvovan.multiplepdfmerger.SettingsActivity;
import velvovan.pdfpageeditor.DialogBuilder;
import velvovan.pdfpageeditor.PdfOperations;
import velvovan.pdfpageeditor.adapters.PdfPageAdapter;
import velvovan.pdfpageeditor.dialog.SetPDFPageDialog;
import velvovan.pdfpageeditor.dialog.SetPDFSplitDialog;
import velvovan.filemanagment.utils.RxFile;
import velvovan.filemanagment.model.Page;
import velvovan.pdfpageeditor.preferences.PdfPreferences;

import com.velvovan.android.purchase.PurchaseSyncActivity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FilenameUtils;

/**
 * Screen for editing one PDF's pages. It receives the page-move and split dialogs' choices through
 * the two dialog interfaces and the grid cells' taps and long presses through the adapter's click
 * listener.
 */
public class FileSelectActivity extends PurchaseSyncActivity implements SetPDFPageDialog.OnPageSelected,
        PdfPageAdapter.ViewHolder.ClickListener, SetPDFSplitDialog.OnSplitPageSelected{
    /**
     * Request code for the picker that loads a document to edit, checked in onActivityResult.
     */
    public static final int RESULT_CODE = 1;
    /**
     * Request code for the picker that chooses a second PDF to merge into the loaded one.
     */
    public static final int MERGE_CODE = 2;
    /**
     * Request code for OpenPageActivity, whose result toggles whether a page is kept.
     */
    public static final int DELETE_PAGE = 3;
    /**
     * Request code passed with the storage permission request made in onCreate.
     */
    public static final int WRITE_HARD_DRIVE_PERMISSION = 24;
    /**
     * Bundle key under which the loaded document's Uri survives activity recreation.
     */
    public static final String ORIGINAL_FILE = "original_file";
    /**
     * Holds every running PDF stream so onDestroy can dispose them all at once, stopping late
     * callbacks from touching a finished activity.
     */
    private CompositeDisposable compositeSubscription;
    private Button savePdf;
    private TextView addFileLabel;
    private Button mergePdf;
    private Button splitPdf;
    private PdfOperations pdfOperations;
    private Button goToPage;
    private GridLayoutManager gridLayoutManager;
    /**
     * Uri of the loaded document, set from the render results in createPDFList. Save, split, merge
     * and extraction all read it, so it must be non-null once pages are shown.
     */
    private Uri originalFile;
    private PdfPageAdapter pdfPageAdapter;
    private PdfPreferences pdfPreferences;
    private Toolbar toolbar;
    /**
     * Non-null only while multi-select mode is active. onItemClicked uses this to decide between
     * toggling a selection and opening the page.
     */
    private ActionMode actionMode;
    private ActionModeCallback actionModeCallback = new ActionModeCallback();
    /**
     * Built once in onCreate and shown when a user who is not a gold user asks to move a page.
     */
    public AlertDialog popupPurchase;

    /**
     * Wires the views and adapter and opens a PDF passed by a VIEW intent. On Android M and later
     * it also asks for write-storage permission. After recreation only originalFile is restored
     * from the bundle. The adapter starts with an empty list, so the grid is blank until a
     * document is loaded again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.popupPurchase = purchaseShowDialog();

        setContentView(R.layout.activity_file_select);
        pdfOperations = new PdfOperations();
        savePdf = findViewById(R.id.save_action);
        mergePdf = findViewById(R.id.merge_button);
        splitPdf = findViewById(R.id.split_document);
        goToPage = findViewById(R.id.go_to_page);

        // savedInstanceState is null on a fresh start, so originalFile starts unset until a
        // document is rendered.
        if (savedInstanceState != null) {
            originalFile = savedInstanceState.getParcelable(ORIGINAL_FILE);
        } else {
            originalFile = null;
        }
        compositeSubscription = new CompositeDisposable();
        pdfPreferences = PdfPreferences.newInstance(this);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(R.string.page_file);
        toolbar.setSubtitleTextColor(Color.WHITE);
        pdfPageAdapter = new PdfPageAdapter(new ArrayList<>());
        toolbar.setOverflowIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_more,
                null));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left);
        }
        RecyclerView recyclerView = findViewById(R.id.image_list);
        this.addFileLabel = findViewById(R.id.add_photo_label);
        pdfPageAdapter.setClickListener(this);
        // The column count comes from a resource, so it can differ by screen configuration.
        int spanCount = getResources().getInteger(R.integer.files_column_span_size);
        gridLayoutManager = new GridLayoutManager(this, spanCount);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(pdfPageAdapter);
        Intent intent = getIntent();
        // A VIEW intent comes from another app opening a PDF with this one. Its data Uri is loaded
        // straight away.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            // Clearing the action stops a later check of this same Intent from loading the file a
            // second time.
            getIntent().setAction("");
            if (uri != null) {
                openPdfFile(uri, true);
            }
        }
        setMoreOptionsMenu();
        // Runtime permissions exist only from API 23. If the user has refused before, an
        // explanation is shown instead of the system prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    UtilFactory.showPermissionExplanation(this);

                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_HARD_DRIVE_PERMISSION);
                }
            }
        }

        findViewById(R.id.add_file).setOnClickListener(v ->
                showFilePickPopup());
        savePdf.setOnClickListener(v -> savePdfFile());
        mergePdf.setOnClickListener(v -> showMergeFilePickPopup());

        splitPdf.setOnClickListener(v -> showFileSplitDialog());
        goToPage.setOnClickListener(v -> scrollToPage());
        // Each cell's view tag holds its page image Uri. The remove button passes that tag on so
        // the page can be found by Uri.
        pdfPageAdapter.setOnRemovePageClickListener(view -> removeImage((Uri) view.getTag()));
        // Forces onCreateOptionsMenu to run, which sets the menu and button state for whether any
        // pages are loaded.
        invalidateOptionsMenu();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ORIGINAL_FILE, originalFile);
    }

    /**
     * Gives each page cell a popup menu. Every action finds its page through the Uri stored as the
     * cell view's tag, so cells must keep that tag set.
     */
    public void setMoreOptionsMenu() {
        pdfPageAdapter.setOnMoreClickListener(view -> {
            final PopupMenu popupMenu = new PopupMenu(this, view);
            Menu menu = popupMenu.getMenu();
            popupMenu.getMenuInflater().inflate(R.menu.more_options_menu, menu);
            popupMenu.setOnMenuItemClickListener(item -> {
                int itemId = item.getItemId();
                if (itemId == R.id.action_move_to_page) {
                    // Moving pages needs a gold user. Anyone else sees the purchase dialog and
                    // nothing moves.
                    if (isGoldUser()) {
                        movePage((Uri) view.getTag());
                    } else {
                        popupPurchase.show();
                    }

                    return true;

                } else if (itemId == R.id.action_remove_page) {
                    removeImage((Uri) view.getTag());
                    return true;

                } else if (itemId == R.id.action_extract_page) {
                    extractPage((Uri) view.getTag());
                    return true;

                } else if (itemId == R.id.extract_text_only) {
                    extractText((Uri) view.getTag());
                    return true;

                } else {
                    return false;
                }
            });
            popupMenu.show();
        });
    }

    /**
     * Opens the move dialog for the page whose image matches the Uri. The dialog's choice comes
     * back through onPageSelected.
     */
    public void movePage(Uri imagePage) {
        int position = getPagePosition(pdfPageAdapter.getPages(), imagePage);
        if (position != -1) {
            // Passes the page's document index and grid position, both made one-based, plus the
            // allowed range 1 to page count. For the third cell of a 10-page file showing document
            // page 5, that is 5, 3, 1, 10.
            DialogFragment setPDFPageDialog = SetPDFPageDialog.onNewIntent(pdfPageAdapter.getPages().get(position).getPageIndex() + 1,
                    position + 1, 1, pdfPageAdapter.getPages().size());
            setPDFPageDialog.show(getSupportFragmentManager(), SetPDFPageDialog.TAG);
        }
    }

    /**
     * Finds the page by Uri and flips its render flag rather than deleting it. Choosing remove
     * again brings the page back, and the save code receives every page with its flag.
     */
    public void removeImage(Uri imagePage) {
        int position = getPagePosition(pdfPageAdapter.getPages(), imagePage);
        if (position >= 0) {
            Page page = pdfPageAdapter.getPages().get(position);
            // Notifying just this position redraws only the changed cell.
            page.setRenderPage(!page.getRenderPage());
            pdfPageAdapter.notifyItemChanged(position);
        }
    }

    /**
     * Linear search that compares Uris by their string form and returns the first matching index,
     * or -1 when no page matches. A null imagePage throws from toString.
     */
    public int getPagePosition(List<Page> pages, Uri imagePage) {

        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).getPageImageUri().toString().equals(imagePage.toString())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Loads a document into the grid through createPDFList. It does not open a viewer; the private
     * one-argument openPdfFile does that.
     */
    public void openPdfFile(Uri pdfFile, boolean isExternalIntent) {
        createPDFList(pdfFile);
    }

    /**
     * The "add file" hint shows only while no document is loaded, so true hides it and false shows
     * it.
     */
    public void setMenuButtonsVisibility(boolean visible) {
        if (visible) {
            addFileLabel.setVisibility(View.GONE);
        } else {
            addFileLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts merging the chosen file into the loaded document. Any exception from creating the
     * cache file or from starting the merge shows the memory error dialog instead.
     */
    public void mergePdfFile(Uri file) {
        try {
            File fileImagePath = File.createTempFile("pdf_file_", ".pdf", getCacheDir());
            if (fileImagePath.exists()) {
                //noinspection ResultOfMethodCallIgnored
                fileImagePath.delete();
            }
            // originalFile is the document being edited. mergePDFList combines it with the chosen
            // file.
            mergePDFList(file, originalFile);
        } catch (Exception e) {
            DialogBuilder.showError(this, getString(R.string.memory_error));
        }
    }

    /**
     * Turns the four action buttons on or off together and updates the hint label to match.
     */
    public void setMenuButtonsEnable(boolean enable) {
        // Only savePdf is checked because all four buttons are looked up together in onCreate.
        if (savePdf != null) {
            savePdf.setEnabled(enable);
            mergePdf.setEnabled(enable);
            splitPdf.setEnabled(enable);
            goToPage.setEnabled(enable);
            setMenuButtonsVisibility(enable);
        }
    }

    /**
     * Rebuilds the menu every time invalidateOptionsMenu runs. An empty page list gives the plain
     * menu, disabled buttons and no subtitle. Any pages give the loaded-file menu, enabled buttons
     * and the document name as subtitle.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        if (pdfPageAdapter == null || (pdfPageAdapter != null && pdfPageAdapter.getPages().size() <= 0)) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            setMenuButtonsEnable(false);
            toolbar.setSubtitle(null);
        } else {
            getMenuInflater().inflate(R.menu.menu_main_file_uploaded, menu);
            setMenuButtonsEnable(true);
            toolbar.setSubtitle(RxFile.getName(this, originalFile));
        }
        return true;
    }

    /**
     * Always returns true, so each item counts as handled here even after the superclass call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.action_settings) {
            showSettingsActivity();
        } else if (item.getItemId() == R.id.action_file_split) {
            showFileSplitDialog();
        } else if (item.getItemId() == R.id.copy_pdf_text) {
            extractDocumentText();
        } else if (item.getItemId() == R.id.clear_cache) {
            // Clearing the list and invalidating the menu returns the screen to its empty state.
            // originalFile is left as it was.
            pdfPageAdapter.getPages().clear();
            pdfPageAdapter.notifyDataSetChanged();
            invalidateOptionsMenu();
        } else if (item.getItemId() == R.id.scroll_to_page) {
            scrollToPage();
        } else if (item.getItemId() == R.id.show_download_folder) {
            Intent intent = new Intent(this, FileExplorerActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Extracts the whole document's text on the io scheduler. A success opens the view/folder
     * dialog, and any error shows the extract-failed message.
     */
    public void extractDocumentText() {
        final ProgressDialog ringProgressDialog = ProgressDialog.show(this, getString(R.string.loading_text),
                getString(R.string.extracting_text), true);
        compositeSubscription.add(pdfOperations.getTextFromFile(this, originalFile, pdfPreferences)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> ringProgressDialog.show())
                .doOnTerminate(ringProgressDialog::cancel)
                .subscribe(this::showGeneratedFile, throwable ->
                        DialogBuilder.showError(FileSelectActivity.this, getString(R.string.cannot_extract_page))
                ));
    }

    /**
     * Splitting needs at least two pages. The dialog offers batch sizes from 1 to the page count,
     * and the choice arrives in onSplitPageSelected.
     */
    public void showFileSplitDialog() {
        if (pdfPageAdapter.getPages().size() > 1) {
            DialogFragment setPDFSplitDialog = SetPDFSplitDialog.onNewIntent(1, pdfPageAdapter.getPages().size());
            setPDFSplitDialog.show(getSupportFragmentManager(), "SetPDFPageDialog");
        } else {
            Toast.makeText(this, R.string.only_one_page_warning, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Picks the merge source picker from the stored preference. If no activity can handle the
     * system picker intent, an error dialog is shown.
     */
    public void mergeRequest() {
        try {
            if (!pdfPreferences.showNativePicker()) {
                mergeFileUsingPicker();
            } else {
                mergeFilesUsingIntent();
            }
        } catch (ActivityNotFoundException activityNotFoundException) {
            DialogBuilder.showError(this, getString(R.string.file_explorer_error));
        }
    }

    /**
     * In-app picker limited to .pdf files. Its selection is turned into file Uris and the first
     * one is merged.
     */
    private void mergeFileUsingPicker() {
        DialogProperties properties = new DialogProperties();
        // single file selection
        properties.selection_mode = 0;
        properties.extensions = new String[]{"pdf"};
        FilePickerDialog dialog = new FilePickerDialog(this, properties);
        dialog.setTitle(getString(R.string.select_a_file_label));
        dialog.show();
        // The listener is set after show(). It runs when the user confirms a selection.
        dialog.setDialogSelectionListener(files -> {
            List<Uri> pdfPathList = new ArrayList<>();
            for (String file : files) {
                pdfPathList.add(Uri.fromFile(new File(file)));
            }
            // An empty selection does nothing.
            if (pdfPathList.size() > 0) {
                mergePdfFile(pdfPathList.get(0));
            }
        });
    }

    /**
     * System document picker for PDFs. The result arrives in onActivityResult under MERGE_CODE.
     */
    private void mergeFilesUsingIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // The action set here replaces ACTION_GET_CONTENT, so the intent is sent as
        // ACTION_OPEN_DOCUMENT.
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("application/pdf");
        startActivityForResult(intent, MERGE_CODE);
    }

    /**
     * Same choice as mergeRequest, but the picked file is loaded for editing instead of merged.
     */
    public void addFile() {
        try {
            if (!pdfPreferences.showNativePicker()) {
                selectFilesUsingLibrary();
            } else {
                startFileSelectionIntent();
            }
        } catch (ActivityNotFoundException activityNotFoundException) {
            DialogBuilder.showError(this, getString(R.string.file_explorer_error));
        }
    }

    /**
     * Same picker setup as mergeFileUsingPicker. The first selected file replaces the current
     * document through createPDFList.
     */
    private void selectFilesUsingLibrary() {
        DialogProperties properties = new DialogProperties();
        // single file selection
        properties.selection_mode = 0;
        properties.extensions = new String[]{"pdf"};
        FilePickerDialog dialog = new FilePickerDialog(this, properties);
        dialog.setTitle(getString(R.string.select_a_file_label));
        dialog.show();
        dialog.setDialogSelectionListener(files -> {
            List<Uri> pdfPathList = new ArrayList<>();
            for (String file : files) {
                pdfPathList.add(Uri.fromFile(new File(file)));
            }
            if (pdfPathList.size() > 0) {
                createPDFList(pdfPathList.get(0));
            }
        });
    }

    /**
     * The result returns under RESULT_CODE and is loaded through openPdfFile.
     */
    private void startFileSelectionIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("application/pdf");
        startActivityForResult(intent, RESULT_CODE);
    }

    /**
     * Results that are not RESULT_OK, such as a cancelled picker, are ignored. Each request code
     * maps to load, merge or toggling a page's render flag.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RESULT_CODE) {
                Uri uri = data.getData();
                openPdfFile(uri, true);

            } else if (requestCode == MERGE_CODE) {
                Uri uri = data.getData();
                mergePdfFile(uri);
            } else if (requestCode == DELETE_PAGE) {
                // OpenPageActivity sends back the document page index it was started with; the
                // cell holding that page is toggled. -1 matches no page, so nothing is toggled.
                int position = data.getIntExtra(OpenPageActivity.PAGE_POSITION_SINGLE_FILE, -1);
                for (int i = 0; i < pdfPageAdapter.getPages().size(); i++) {
                    if (pdfPageAdapter.getPages().get(i).getPageIndex() == position) {
                        removePage(i);
                    }
                }
            }
        }
    }

    /**
     * Flips the render flag at a grid position, used when OpenPageActivity reports back by
     * document index.
     */
    public void removePage(int position) {
        Page page = pdfPageAdapter.getPages().get(position);
        page.setRenderPage(!page.getRenderPage());
        pdfPageAdapter.notifyItemChanged(position);
    }

    public void showSettingsActivity() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Disposing the running streams keeps their callbacks from updating dialogs or views of a
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        compositeSubscription.clear();
    }

    /**
     * Replaces the grid with the pages of uri. Each emitted result is a pair: first is one Page
     * added to the list and second is the document Uri stored in originalFile. The render
     * preference decides whether page images are drawn and which loading message is shown.
     */
    public void createPDFList(Uri uri) {
        final String loadingTitle;
        if (pdfPreferences.renderPdfFile()) {
            loadingTitle = getString(R.string.loading_pages_title);
        } else {
            loadingTitle = getString(R.string.please_wait_text);
        }
        final ProgressDialog ringProgressDialog = ProgressDialog.show(FileSelectActivity.this, getString(R.string.loading_text),
                loadingTitle, true);
        // The old pages are dropped before loading starts, so a failed load leaves the grid empty
        // rather than mixed.
        pdfPageAdapter.getPages().clear();
        compositeSubscription.add(pdfOperations.getRenderedList(this, uri, pdfPreferences.renderPdfFile(), 1.f)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> ringProgressDialog.show())
                .doOnTerminate(() -> {
                    // doOnTerminate runs on both completion and error. The adapter is notified
                    // only here, so pages appear together once the stream ends, and the menu is
                    // then rebuilt for the new list.
                    ringProgressDialog.dismiss();
                    pdfPageAdapter.notifyDataSetChanged();
                    invalidateOptionsMenu();
                })
                .subscribe(renderResult -> {
                            // Called once for each page. Each call writes originalFile again with
                            // the Uri from that page's pair.
                            setMenuButtonsVisibility(true);
                            originalFile = renderResult.second;
                            pdfPageAdapter.getPages().add(renderResult.first);
                        }
                        , throwable -> {
                            // On error, pages already added are dropped and the screen returns to
                            // its empty, hint-showing state.
                            pdfPageAdapter.getPages().clear();
                            pdfPageAdapter.notifyDataSetChanged();
                            setMenuButtonsVisibility(false);
                            DialogBuilder.showError(FileSelectActivity.this, getString(R.string.error_in_rendering_files));
                        }));
    }

    /**
     * Merges pathFile with originalFile in the background. The mergeFilePositionLast preference is
     * passed on to decide the merged order.
     */
    public void mergePDFList(Uri pathFile, Uri originalFile) {
        final ProgressDialog ringProgressDialog = ProgressDialog.show(FileSelectActivity.this, getString(R.string.loading_text),
                getString(R.string.merging_files), true);
        // The preferences object is passed as well as the position flag, so the merge can read
        // other settings from it.
        compositeSubscription.add(pdfOperations.mergeFiles(this, pdfPreferences,
                pdfPreferences.mergeFilePositionLast(), pathFile, originalFile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> ringProgressDialog.show())
                .doOnTerminate(ringProgressDialog::cancel)
                .subscribe(file -> {
                    // A successful merge ends this screen and returns the merged file's Uri to the
                    // caller.
                    Toast.makeText(FileSelectActivity.this, R.string.files_were_merged, Toast.LENGTH_LONG).show();
                    finishActivityWithResult(Uri.fromFile(file));
                }, throwable ->
                        DialogBuilder.showError(FileSelectActivity.this, getString(R.string.cannot_merge_files))
                ));
    }

    /**
     * Extraction uses the page's index in the document, not its grid position.
     */
    public void extractPage(Uri imagePage) {
        // A Uri that matches no page does nothing, with no spinner or error.
        int position = getPagePosition(pdfPageAdapter.getPages(), imagePage);
        if (position != -1) {
            final ProgressDialog ringProgressDialog = ProgressDialog.show(FileSelectActivity.this, getString(R.string.loading_text),
                    getString(R.string.extracting_page), true);
            compositeSubscription.add(pdfOperations.extractPage(this, pdfPageAdapter.getPages().get(position).getPageIndex(), originalFile, pdfPreferences)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> ringProgressDialog.show())
                    .doOnTerminate(ringProgressDialog::cancel)
                    .subscribe(this::showGeneratedFile, throwable ->
                            DialogBuilder.showError(FileSelectActivity.this, getString(R.string.cannot_extract_page))
                    ));
        }
    }

    /**
     * Extracts the text of one page, found by its document index, and offers the output through
     * showGeneratedFile.
     */
    public void extractText(Uri imagePage) {
        int position = getPagePosition(pdfPageAdapter.getPages(), imagePage);
        if (position != -1) {
            final ProgressDialog ringProgressDialog = ProgressDialog.show(FileSelectActivity.this, getString(R.string.loading_text),
                    getString(R.string.extracting_text), true);
            compositeSubscription.add(pdfOperations.getPageText(this, pdfPreferences, originalFile, pdfPageAdapter.getPages().get(position).getPageIndex())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> ringProgressDialog.show())
                    .doOnTerminate(ringProgressDialog::cancel)
                    .subscribe(this::showGeneratedFile, throwable ->
                            DialogBuilder.showError(FileSelectActivity.this, getString(R.string.cannot_extract_page))
                    ));
        }
    }

    /**
     * Moves a page from fromPage to selectedPage in the list and records the target on the page
     * through setMovedPage. Both values are used directly as list positions, and an out-of-range
     * value throws and is swallowed here.
     */
    @Override
    public void onPageSelected(int fromPage, int selectedPage) {
        try {
            Page page = pdfPageAdapter.getPages().get(fromPage);
            // The recorded move lets pagesWereMoved detect on save that the order changed.
            page.setMovedPage(selectedPage);
            // Removing first and then inserting shifts the pages in between by one. For example,
            // moving position 0 to 2 in pages A,B,C gives B,C,A.
            pdfPageAdapter.getPages().remove(fromPage);
            pdfPageAdapter.getPages().add(selectedPage, page);
            pdfPageAdapter.notifyItemMoved(fromPage, selectedPage);
            pdfPageAdapter.notifyItemChanged(selectedPage);
        } catch (Exception e) {
            //Ignore array is not in bounds
        }
    }

    /**
     * In selection mode a tap toggles the cell. Otherwise it opens OpenPageActivity with the page
     * image, the document Uri, the page's document index and its render flag, and waits for a
     * DELETE_PAGE result.
     */
    @Override
    public void onItemClicked(int position) {
        if (actionMode != null) {
            toggleSelection(position);
        } else {
            // The page image becomes the intent's data, and the document travels in an extra.
            Uri imagePage = pdfPageAdapter.getPages().get(position).getPageImageUri();
            Intent intent = new Intent(this, OpenPageActivity.class);
            intent.setData(imagePage);
            intent.putExtra(OpenPageActivity.DOCUMENT_URL, originalFile);
            intent.putExtra(OpenPageActivity.PAGE_POSITION_SINGLE_FILE, pdfPageAdapter.getPages().get(position).getPageIndex());
            intent.putExtra(OpenPageActivity.REMOVE_PAGE, pdfPageAdapter.getPages().get(position).getRenderPage());
            startActivityForResult(intent, DELETE_PAGE);
        }
    }

    /**
     * The first long press starts selection mode on the toolbar. Each long press then toggles that
     * cell, and returning true consumes the event.
     */
    @Override
    public boolean onItemLongClicked(int position) {
        if (actionMode == null) {
            actionMode = toolbar.startActionMode(actionModeCallback);
        }
        toggleSelection(position);
        return true;
    }

    /**
     * Callers must ensure actionMode is non-null. Both callers do this: onItemClicked only in
     * selection mode, and onItemLongClicked after starting it.
     */
    private void toggleSelection(int position) {
        pdfPageAdapter.toggleSelection(position);
        int count = pdfPageAdapter.getSelectedItemCount();
        // Deselecting the last cell finishes the mode, which runs onDestroyActionMode and resets
        // the state. Otherwise the title shows the selected count.
        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count));
            actionMode.invalidate();
        }
    }

    /**
     * Batch size chosen in the split dialog, passed straight to the split save.
     */
    @Override
    public void onSplitPageSelected(int batchSize) {
        savePdfSplitFile(batchSize);
    }

    /**
     * Drives selection mode. Its menu marks every selected page kept or removed in one step, then
     * ends the mode.
     */
    public class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.selected_menu, menu);
            toolbar.setSubtitle(null);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_add:
                    // getSelectedItems holds grid positions, and each one has its render flag set
                    // so the page is kept.
                    for (Integer selectedItem : pdfPageAdapter.getSelectedItems()) {
                        pdfPageAdapter.getPages().get(selectedItem).setRenderPage(true);
                        pdfPageAdapter.notifyItemChanged(selectedItem);
                    }
                    mode.finish();
                    return true;
                case R.id.menu_remove:
                    // Same loop as menu_add, but it marks the selected pages as removed.
                    for (Integer selectedItem : pdfPageAdapter.getSelectedItems()) {
                        pdfPageAdapter.getPages().get(selectedItem).setRenderPage(false);
                        pdfPageAdapter.notifyItemChanged(selectedItem);
                    }
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Runs for every way the mode ends. It clears the selection, releases actionMode so taps
         * open pages again, and restores the document name that onCreateActionMode hid.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            pdfPageAdapter.clearSelection();
            actionMode = null;
            toolbar.setSubtitle(RxFile.getName(FileSelectActivity.this, originalFile));
        }
    }

    /**
     * Splits the document into pieces of pagesInPdf pages each and writes them in the save folder
     * from preferences. With no pages loaded it only shows the save error.
     */
    public void savePdfSplitFile(int pagesInPdf) {

        if (pdfPageAdapter != null && pdfPageAdapter.getPages().size() > 0) {
            // Assumes originalFile is a file-scheme Uri whose path names a readable file on disk.
            final File originFile = new File(originalFile.getPath());
            String saveFilesPath = pdfPreferences.getSavePdfFilePath(FileSelectActivity.this);

            final ProgressDialog ringProgressDialog = ProgressDialog.show(FileSelectActivity.this, getString(R.string.loading_text),
                    getString(R.string.saving_pdf_files), true);
            File saveFilePath = new File(saveFilesPath);
            // mkdir creates only the last directory level. If a parent is missing, it fails
            // without reporting it.
            if (!saveFilePath.exists()) {
                //noinspection ResultOfMethodCallIgnored
                saveFilePath.mkdir();
            }
            // Two output files are generated from the original file and folder, with 1 and 2 as
            // the last argument, and the split writes into both. The success dialog only offers to
            // open the save folder.
            compositeSubscription.add(pdfOperations.saveSplitFile(pdfPageAdapter.getPages(),
                    pagesInPdf, originFile, pdfOperations.generateFileForSplit(this, Uri.fromFile
                            (originFile), saveFilePath, 1), pdfOperations.generateFileForSplit(this, Uri.fromFile
                            (originFile), saveFilePath, 2))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> ringProgressDialog.show())
                    .doOnTerminate(ringProgressDialog::dismiss)
                    .subscribe(result -> {
                        ringProgressDialog.setProgress(1);
                        showSelectedFolder(pdfPreferences.getSavePdfFilePath(FileSelectActivity.this));
                    }, throwable -> DialogBuilder.showError(this, getString(R.string.cannot_save_file))));
        } else {
            DialogBuilder.showError(this, getString(R.string.cannot_save_file));
        }
    }

    /**
     * Dialog that scrolls the grid to a one-based page number typed by the user. The first and
     * last buttons fill in 1 or the page count.
     */
    public void scrollToPage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.scroll_to_page, null);
        EditText scrollToPage = view.findViewById(R.id.scroll_to_page);
        Button firstPage = view.findViewById(R.id.first_page);
        Button lastPage = view.findViewById(R.id.last_page);
        scrollToPage.setSelection(scrollToPage.getText().length());
        lastPage.setOnClickListener(v -> {
            String lastPageSize = String.valueOf(pdfPageAdapter.getPages().size());
            scrollToPage.setText(lastPageSize);
            scrollToPage.setSelection(scrollToPage.getText().length());
        });
        firstPage.setOnClickListener(v -> {
            scrollToPage.setText("1");
            scrollToPage.setSelection(scrollToPage.getText().length());
        });
        builder.setView(view)
                .setPositiveButton(R.string.ok_string, (dialog, i) -> {
                    // The check of under 8 characters keeps the value at most seven digits, well
                    // within int range, so Integer.valueOf does not overflow. Empty input does
                    // nothing.
                    if (!TextUtils.isEmpty(scrollToPage.getText().toString()) &&
                            scrollToPage.getText().length() < 8) {
                        Integer page = Integer.valueOf(scrollToPage.getText().toString());
                        if (page > 0 && page <= pdfPageAdapter.getPages().size()) {
                            gridLayoutManager.scrollToPosition(page - 1);
                        } else if (page == 0) {
                            gridLayoutManager.scrollToPosition(page);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel_label, (dialog, id) -> dialog.cancel());
        AlertDialog scrollDialog = builder.create();
        scrollDialog.show();
    }

    /**
     * Writes the edited page list into a new PDF in the save folder and finishes with its Uri.
     * With no pages it only shows the save error.
     */
    public void savePdfFile() {
        String fileName = RxFile.getName(FileSelectActivity.this, originalFile);
        // If no name can be read from originalFile, pdf_editor.pdf is used as the base name.
        if (fileName == null) {
            fileName = "pdf_editor" + ".pdf";
        }
        if (pdfPageAdapter != null && pdfPageAdapter.getPages().size() > 0) {
            String saveFilesPath = pdfPreferences.getSavePdfFilePath(FileSelectActivity.this);
            Observable<Uri> savedPDF;
            final ProgressDialog ringProgressDialog = ProgressDialog.show(FileSelectActivity.this, getString(R.string.loading_text),
                    getString(R.string.saving_pdf_files), true);
            File saveFilePath = new File(saveFilesPath);
            if (!saveFilePath.exists()) {
                //noinspection ResultOfMethodCallIgnored
                saveFilePath.mkdir();
            }
            // A random suffix from 0 to 999 follows the timestamp, so two saves in the same second
            // are less likely to share a name.
            Random rand = new Random();
            String pdfRandomInt = String.valueOf(rand.nextInt(1000));
            String formattedDate = android.text.format.DateFormat.format("_yyyy_MM_dd_HH_mm_ss", new java.util.Date()).toString() + pdfRandomInt;
            // The output name is the original base name without its extension, then the
            // underscore-separated timestamp, then the random number, then .pdf. For report.pdf
            // and a random value of 417, that is report, the timestamp, 417, then .pdf.
            File pdfFileDirectory = new File(saveFilePath, RxFile.removeExtension(fileName) + formattedDate + ".pdf");
            // The rearranging writer is chosen only when some page stands away from its own
            // index. Otherwise the pages are written in their current order.
            if (pdfOperations.pagesWereMoved(pdfPageAdapter.getPages())) {

                // Both writers get the full page list with each page's render flag and move
                // record, along with the original file and the output path.
                savedPDF = pdfOperations.saveEditedPDF(pdfPageAdapter.getPages(),
                        new File(originalFile.getPath()), pdfFileDirectory);
            } else {
                savedPDF = pdfOperations.saveEditedPDFWithoutRearrange(pdfPageAdapter.getPages(), new File(originalFile.getPath()), pdfFileDirectory);
            }
            compositeSubscription.add(savedPDF.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> ringProgressDialog.show())
                    .doOnTerminate(ringProgressDialog::dismiss)
                    .subscribe(this::finishActivityWithResult,
                            throwable -> DialogBuilder.showError(this, getString(R.string.cannot_save_file))));
        } else {
            DialogBuilder.showError(this, getString(R.string.cannot_save_file));
        }
    }

    /**
     * Asks whether to add a file with the in-app picker or the system picker, unless the popup has
     * been turned off in preferences. In that case addFile applies the stored choice.
     */
    public void showFilePickPopup() {
        if (pdfPreferences.showFilePickerDialog()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
            View dialogView = layoutInflaterAndroid.inflate(R.layout.dialog_file_select, null);
            final CheckBox skipSelect = dialogView.findViewById(R.id.skip_select);
            dialogBuilder.setTitle(R.string.add_file_using)
                    .setIcon(R.drawable.ic_folder_icon)
                    .setView(dialogView)
                    .setNegativeButton(getString(R.string.cancel), (dialog, id) ->
                            dialog.dismiss());
            final AlertDialog pickerChoiceDialog = dialogBuilder.create();
            pickerChoiceDialog.show();
            Button selectFileLibraryButton = dialogView.findViewById(R.id.custom_file_picker);
            selectFileLibraryButton.setOnClickListener(v -> {
                // With the checkbox ticked, the popup is turned off and the in-app picker is
                // stored. Later taps then go through addFile straight to selectFilesUsingLibrary.
                if (skipSelect.isChecked()) {
                    pdfPreferences.setShowPopupFilePicker(false);
                    pdfPreferences.setNativePicker(false);
                }
                selectFilesUsingLibrary();
                pickerChoiceDialog.dismiss();
            });
            Button selectNativeFileBrowser = dialogView.findViewById(R.id.native_file_picker);
            selectNativeFileBrowser.setOnClickListener(v -> {
                // The native button always writes the popup flag. When ticked, it also stores the
                // native picker, so later taps go straight to the system picker.
                pdfPreferences.setShowPopupFilePicker(!skipSelect.isChecked());
                if (skipSelect.isChecked()) {
                    pdfPreferences.setShowPopupFilePicker(false);
                    pdfPreferences.setNativePicker(true);
                }
                startFileSelectionIntent();
                pickerChoiceDialog.dismiss();
            });
        } else {
            addFile();
        }
    }

    /**
     * Same choice dialog as showFilePickPopup, with the same preference writes, but the chosen
     * file is merged instead of loaded.
     */
    public void showMergeFilePickPopup() {
        if (pdfPreferences.showFilePickerDialog()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
            View dialogView = layoutInflaterAndroid.inflate(R.layout.dialog_file_select, null);
            final CheckBox skipSelect = dialogView.findViewById(R.id.skip_select);
            dialogBuilder.setTitle(R.string.add_file_using)
                    .setIcon(R.drawable.ic_folder_icon)
                    .setView(dialogView)
                    .setNegativeButton(getString(R.string.cancel), (dialog, id) ->
                            dialog.dismiss());

            final AlertDialog pickerChoiceDialog = dialogBuilder.create();
            pickerChoiceDialog.show();
            Button selectFileLibraryButton = dialogView.findViewById(R.id.custom_file_picker);
            selectFileLibraryButton.setOnClickListener(v -> {
                if (skipSelect.isChecked()) {
                    pdfPreferences.setShowPopupFilePicker(false);
                    pdfPreferences.setNativePicker(false);
                }
                mergeFileUsingPicker();
                pickerChoiceDialog.dismiss();
            });
            Button selectNativeFileBrowser = dialogView.findViewById(R.id.native_file_picker);
            selectNativeFileBrowser.setOnClickListener(v -> {
                pdfPreferences.setShowPopupFilePicker(!skipSelect.isChecked());
                if (skipSelect.isChecked()) {
                    pdfPreferences.setShowPopupFilePicker(false);
                    pdfPreferences.setNativePicker(true);
                }
                mergeFilesUsingIntent();
                pickerChoiceDialog.dismiss();
            });

        } else {

            // With the popup turned off, mergeRequest picks the stored picker.
            mergeRequest();
        }
    }

    /**
     * Ends the screen with RESULT_OK. The result carries the file Uri and returns the FILE_INDEX
     * extra this activity was started with, or 0 if there was none.
     */
    public void finishActivityWithResult(Uri pathFile) {
        Intent result = new Intent();
        result.setData(pathFile);
        result.putExtra(SelectPdfActivity.FILE_INDEX, getIntent().getIntExtra(SelectPdfActivity.FILE_INDEX, 0));
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Success dialog for extraction. It can open the produced file or the save folder, and the
     * neutral button just closes it.
     */
    public void showGeneratedFile(Uri pathFile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.operation_was_successful)
                .setNeutralButton(getString(R.string.cancel_button_label), null)
                .setPositiveButton(getString(R.string.view_file), (dialog, id) -> {
                    showFile(pathFile);
                }).setNegativeButton(getString(R.string.view_folder), (dialog, id) -> {
                    showPath(pdfPreferences.getSavePdfFilePath(FileSelectActivity.this));
                }).setIcon(R.drawable.ic_done_black);
        AlertDialog dialogSaveFile = builder.create();
        dialogSaveFile.show();
    }

    /**
     * Opens the produced file by its extension: images in OpenImage, PDFs through the private
     * openPdfFile, and .txt in OpenTextFile. Any other extension does nothing.
     */
    public void showFile(Uri pathFile) {
        String ext = FilenameUtils.getExtension(pathFile.toString());
        String fileName = FilenameUtils.getName(pathFile.toString());
        if (Utility.isImageFile(ext)) {
            Intent intent = new Intent(FileSelectActivity.this, OpenImage.class);
            intent.setData(pathFile);
            Bundle bundle = new Bundle();
            bundle.putString("title", fileName);
            intent.putExtras(bundle);
            startActivity(intent);

        } else if (ext.equalsIgnoreCase("pdf")) {

            // Calls the one-argument overload, which opens a viewer and does not reload the editor
            // grid.
            openPdfFile(pathFile);

        } else if (ext.equalsIgnoreCase("txt")) {

            Intent intent = new Intent(FileSelectActivity.this, OpenTextFile.class);
            intent.setData(pathFile);
            Bundle bundle = new Bundle();
            bundle.putString("title", fileName);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * On Lollipop and later it opens the in-app OpenPdf viewer. Older versions offer a share
     * chooser with a content Uri instead.
     */
    private void openPdfFile(Uri pathFile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(FileSelectActivity.this, OpenPdf.class);
            intent.putExtra(OpenPdf.DOCUMENT_URL, pathFile);
            startActivity(intent);

        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // The authority must match the provider declared in the app manifest, or getUriForFile
            // cannot build the Uri.
            Uri uri = GenericFileProvider.getUriForFile(FileSelectActivity.this,
                    "velvovan.filemanagment.provider",
                    new File(pathFile.getPath()));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("application/pdf");
            startActivity(Intent.createChooser(intent, getResources().getText(R.string.share_functionality_to)));
        }
    }

    /**
     * Success dialog for split saves. It can only open the folder given in pathFile.
     */
    public void showSelectedFolder(String pathFile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.operation_was_successful)
                .setNeutralButton(getString(R.string.cancel_button_label), null)
                .setNegativeButton(getString(R.string.view_folder), (dialog, id) -> {
                    showPath(pathFile);
                }).setIcon(R.drawable.ic_done_black);
        AlertDialog dialogSaveFile = builder.create();
        dialogSaveFile.show();
    }

    /**
     * Opens the file explorer at the given folder, passed as a file-scheme Uri.
     */
    public void showPath(String pathFile) {
        Intent intent = new Intent(FileSelectActivity.this, FileExplorerActivity.class);
        intent.setData(Uri.fromFile(new File(pathFile)));
        startActivity(intent);
    }

    /**
     * Finishes the screen without setting a result, so a caller started for a result gets a
     * cancelled result.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
