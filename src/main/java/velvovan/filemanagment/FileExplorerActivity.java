package velvovan.filemanagment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import velvovan.filemanagment.dialog.SetSplitMultiplePdfDocuments;
import velvovan.filemanagment.helpers.UtilFactory;
import velvovan.filemanagment.model.PdfDocument;
import velvovan.filemanagment.preferences.FileExplorerPreferences;
import velvovan.filemanagment.utils.Utility;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * File explorer screen. Each folder is shown by its own OpenedPathFragment; opening a folder puts
 * a new fragment on the back stack, so back returns to the previous folder and, from the first
 * one, leaves the screen. Started without data it shows the primary storage root, started with
 * Uri.fromFile(folder) as data it shows that folder. PDFs selected in the list are merged into
 * the store path or split through SetSplitMultiplePdfDocuments.
 */
public class FileExplorerActivity extends BaseActivity
    implements
    OpenedPathFragment.OnPathSelectedListener,
    SetSplitMultiplePdfDocuments.OnMultipleSplitPageSelected {

  /**
   * Same request code as UtilFactory.showPermissionExplanation uses, so both requests come back
   * to onRequestPermissionsResult alike.
   */
  public static final int WRITE_STORAGE_PERMISSION = 24;

  /**
   * Sort menu items, indexed by the arrangement value getFileArrangeComparator reads: 0/1 date
   * (newest/oldest first), 2/3 name (A-Z/Z-A), 4/5 size (smallest/largest first).
   */
  private static final int[] SORT_ORDER_ITEMS = {
      R.id.sort_date_newest_first,
      R.id.sort_date_oldest_first,
      R.id.sort_name_ascending,
      R.id.sort_name_descending,
      R.id.sort_size_ascending,
      R.id.sort_size_descending
  };

  private FileExplorerPreferences fileExplorerPreferences;
  private CompositeDisposable compositeSubscription;
  private Toolbar toolbar;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_file_explorer);
    // PDFBox resources are initialised before any merge or split started from this screen.
    PDFBoxResourceLoader.init(getApplicationContext());
    fileExplorerPreferences = FileExplorerPreferences.newInstance(this);
    compositeSubscription = new CompositeDisposable();

    toolbar = findViewById(R.id.toolbar);
    toolbar.setTitleTextColor(Color.WHITE);
    toolbar.setSubtitleTextColor(Color.WHITE);
    toolbar.setTitle(R.string.explorer_title);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left);
    }

    // The subtitle follows the folder on top: every push and pop of the back stack updates it.
    getSupportFragmentManager().addOnBackStackChangedListener(this::showCurrentPath);

    // After recreation the framework restores the fragments and their back stack itself.
    if (savedInstanceState == null) {
      Uri folderUri = getIntent().getData();
      OpenedPathFragment openedPathFragment;
      String path;
      if (folderUri != null && folderUri.getPath() != null) {
        path = new File(folderUri.getPath()).getAbsolutePath();
        openedPathFragment = OpenedPathFragment.newIntent(path);
      } else {
        // Without a path argument the fragment opens the primary storage root itself.
        path = Utility.getPrimaryMemoryRootPath(this).getAbsoluteFile().getAbsolutePath();
        openedPathFragment = new OpenedPathFragment();
      }
      // The folder path is the fragment's tag, which showPath and the subtitle read back.
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.fragment_container, openedPathFragment, path)
          .commit();
      toolbar.setSubtitle(path);
      requestStoragePermission();
    } else {
      showCurrentPath();
    }
  }

  /**
   * From Marshmallow on the listing needs the runtime storage grant. The answer comes back with
   * request code 24, and a grant reloads the folder shown.
   */
  private void requestStoragePermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (ContextCompat.checkSelfPermission(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          UtilFactory.showPermissionExplanation(this);
        } else {
          ActivityCompat.requestPermissions(this,
              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
              WRITE_STORAGE_PERMISSION);
        }
      }
    }
  }

  @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == WRITE_STORAGE_PERMISSION && grantResults.length > 0
        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      refreshCurrentFolder();
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_file_explorer, menu);
    return true;
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    // Same icon rule as the picker dialog: the grid icon while the grid is shown.
    MenuItem gridListItem = menu.findItem(R.id.action_grid_list);
    if (gridListItem != null) {
      gridListItem.setIcon(fileExplorerPreferences.getGridLayout()
          ? R.drawable.ic_view_grid : R.drawable.ic_view_list);
    }
    MenuItem sortItem = menu.findItem(getSortOrderItemId());
    if (sortItem != null) {
      sortItem.setChecked(true);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    OpenedPathFragment openedPathFragment = getCurrentFragment();
    if (itemId == android.R.id.home) {
      finish();
    } else if (itemId == R.id.action_grid_list) {
      if (openedPathFragment != null) {
        openedPathFragment.setGridOrListView();
      } else {
        fileExplorerPreferences.setGridListView(!fileExplorerPreferences.getGridLayout());
      }
      invalidateOptionsMenu();
    } else if (itemId == R.id.action_select_all) {
      // selectAll shows the fragment's edit menu, which exists only once its view is created.
      if (openedPathFragment != null && openedPathFragment.getView() != null) {
        openedPathFragment.selectAll();
      }
    } else if (itemId == R.id.action_refresh) {
      refreshCurrentFolder();
    } else if (itemId == R.id.action_settings) {
      // The settings screen answers FILE_SETTINGS_RESULT only when the settings were saved.
      startActivityForResult(new Intent(this, FileExplorerSettingsActivity.class),
          OpenedPathFragment.REFRESH_FILES);
    } else if (itemId == R.id.sort_default) {
      // The default order is the one the listing comes in; the stored value is kept.
      fileExplorerPreferences.setDefaultArrangeStatus(true);
      onSortOrderChanged();
    } else {
      int sortOrder = getSortOrder(itemId);
      if (sortOrder < 0) {
        return super.onOptionsItemSelected(item);
      }
      fileExplorerPreferences.setFileArrangeValue(sortOrder);
      fileExplorerPreferences.setDefaultArrangeStatus(false);
      onSortOrderChanged();
    }
    return true;
  }

  private void onSortOrderChanged() {
    invalidateOptionsMenu();
    refreshCurrentFolder();
  }

  /**
   * The arrangement value of a sort item, or -1 when the id is no sort item.
   */
  private int getSortOrder(int itemId) {
    for (int i = 0; i < SORT_ORDER_ITEMS.length; i++) {
      if (SORT_ORDER_ITEMS[i] == itemId) {
        return i;
      }
    }
    return -1;
  }

  /**
   * The item of the stored order. A stored value outside 0 to 5 sorts like 0, so it checks the
   * first item.
   */
  private int getSortOrderItemId() {
    if (fileExplorerPreferences.getDefaultFileArrangeStatus()) {
      return R.id.sort_default;
    }
    int sortOrder = fileExplorerPreferences.getFileArrangeValue();
    if (sortOrder < 0 || sortOrder >= SORT_ORDER_ITEMS.length) {
      sortOrder = 0;
    }
    return SORT_ORDER_ITEMS[sortOrder];
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Leaving the settings through home sets no result, so nothing is reloaded then.
    if (requestCode == OpenedPathFragment.REFRESH_FILES
        && resultCode == FileExplorerSettingsActivity.FILE_SETTINGS_RESULT) {
      refreshCurrentFolder();
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Disposes pending merges and splits so their callbacks do not show dialogs on a destroyed
    // activity.
    compositeSubscription.clear();
  }

  /**
   * The folder fragment on top, or null before the first one is added.
   */
  private OpenedPathFragment getCurrentFragment() {
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    if (fragment instanceof OpenedPathFragment) {
      return (OpenedPathFragment) fragment;
    }
    return null;
  }

  private void showCurrentPath() {
    OpenedPathFragment openedPathFragment = getCurrentFragment();
    if (openedPathFragment != null) {
      toolbar.setSubtitle(openedPathFragment.getTag());
    }
  }

  /**
   * Reloads the folder on top; the list is emptied first.
   */
  private void refreshCurrentFolder() {
    OpenedPathFragment openedPathFragment = getCurrentFragment();
    if (openedPathFragment != null) {
      openedPathFragment.onRefresh(true);
    }
  }

  /**
   * Called after files were written. The selection is dropped, since the reloaded list no longer
   * matches its positions, and the folder is read again so the new files show.
   */
  @Override public void refreshFolderData() {
    OpenedPathFragment openedPathFragment = getCurrentFragment();
    if (openedPathFragment != null) {
      openedPathFragment.hideFileEditMenu();
      openedPathFragment.onRefresh(true);
    }
  }

  /**
   * Opens the folder in a new fragment on the back stack, so back returns to the folder shown
   * before.
   */
  @Override public void openSelectedPath(String filePath) {
    String path = new File(filePath).getAbsolutePath();
    OpenedPathFragment openedPathFragment = OpenedPathFragment.newIntent(path);
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.fragment_container, openedPathFragment, path)
        .addToBackStack(path)
        .commit();
  }

  /**
   * "View folder" of the result dialogs. When that folder is already shown it is only reloaded.
   */
  @Override public void showPath(String filePath) {
    OpenedPathFragment openedPathFragment = getCurrentFragment();
    String path = new File(filePath).getAbsolutePath();
    if (openedPathFragment != null && path.equals(openedPathFragment.getTag())) {
      refreshFolderData();
    } else {
      openSelectedPath(path);
    }
  }

  /**
   * Extension and name are taken from the URI string. Images open in the image viewer, PDFs in
   * the PDF viewer and text files in the text viewer; any other extension does nothing.
   */
  @Override public void showFile(Uri documentUri) {
    String ext = FilenameUtils.getExtension(documentUri.toString());
    String name = FilenameUtils.getName(documentUri.toString());
    if (Utility.isImageFile(ext)) {
      Intent showImageIntent = new Intent(this, OpenImage.class);
      showImageIntent.setData(documentUri);
      Bundle bundle = new Bundle();
      bundle.putString(OpenedPathFragment.FILE_TITLE, name);
      showImageIntent.putExtras(bundle);
      startActivity(showImageIntent);
    } else if (ext.equalsIgnoreCase("pdf")) {
      openPdfFile(documentUri);
    }
  }

  private void openPdfFile(Uri uri) {
    Intent showPdfIntent = new Intent(this, OpenPdf.class);
    showPdfIntent.putExtra(OpenPdf.DOCUMENT_URL, uri);
    startActivity(showPdfIntent);
  }

  @Override public void onPathSelected(String filePath) {
    openSelectedPath(filePath);
  }

  /**
   * The fragment passes only the selected PDFs, in list order.
   */
  @Override public void onMergeFilesSelected(List<Uri> uris) {
    showMergeWarning(toPdfDocuments(uris));
  }

  @Override public void onSplitFilesSelected(List<Uri> uris) {
    SetSplitMultiplePdfDocuments splitDialog =
        SetSplitMultiplePdfDocuments.onNewIntent(toPdfDocuments(uris));
    splitDialog.show(getSupportFragmentManager(), SetSplitMultiplePdfDocuments.TAG);
  }

  /**
   * The dialog hands back the documents it was opened with; they are split into the store path.
   */
  @Override public void onMultiSplitPageSelected(List<PdfDocument> pdfDocuments, int position,
      float splitPercentage) {
    savePdfSplitFiles(this, position, pdfDocuments, splitPercentage, compositeSubscription);
  }

  @Override public void startPurchaseFlow() {
    onStartPurchase(goldSkuDetails);
  }

  private ArrayList<PdfDocument> toPdfDocuments(List<Uri> uris) {
    ArrayList<PdfDocument> pdfDocuments = new ArrayList<>();
    for (Uri uri : uris) {
      PdfDocument pdfDocument = new PdfDocument();
      pdfDocument.setOriginalUri(uri);
      pdfDocuments.add(pdfDocument);
    }
    return pdfDocuments;
  }

  public void showMergeWarning(List<PdfDocument> pdfDocuments) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.merge_files_message)
        .setPositiveButton(getString(R.string.ok_string), (dialog, which) -> mergePdfFiles(pdfDocuments))
        .setNegativeButton(getString(R.string.cancel_string), (dialog, which) -> {
        })
        .setTitle(getString(R.string.merge_files));
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Merges in list order into a new file in the store path. Merging runs on the io scheduler and
   * the result is delivered on the main thread; the progress dialog closes on success and on
   * error.
   */
  public void mergePdfFiles(List<PdfDocument> pdfDocuments) {
    ProgressDialog progress =
        ProgressDialog.show(this, getString(R.string.loading_text), getString(R.string.merging_pdf_files),
            true);
    progress.setCancelable(false);
    compositeSubscription.add(PdfOperations.mergeFiles(this, pdfDocuments,
        fileExplorerPreferences.getStorePath(this)).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(disposable -> progress.show())
        .doOnTerminate(progress::dismiss)
        .subscribe(uri -> {
          refreshFolderData();
          showSelectedFile(uri, fileExplorerPreferences.getStorePath(this));
        }, throwable -> showError(getString(R.string.merging_error))));
  }
}
