/*
 * Shows a reorderable list of PDF documents picked by the user and starts merge and split jobs on
 * them. Files come in through an ACTION_VIEW launch intent, the library FilePickerDialog or the
 * system document picker, and each of these paths leads to addToPdfList, which wraps every Uri in
 * a PdfDocument inside the adapter's list. Swipes, the per-row popup menu, the move dialog
 * callback and editor results all change that same list in place and then notify the adapter.
 * Merge and split work runs as RxJava streams on the io scheduler and reports back on the main
 * thread behind a ProgressDialog. Those streams are kept in compositeSubscription, which is
 * cleared in onDestroy.
 */
package velvovan.multiplepdfmerger;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import velvovan.filemanagment.FileExplorerActivity;
import velvovan.filemanagment.OpenImage;
import velvovan.filemanagment.OpenPdf;
import velvovan.filemanagment.PdfOperations;
import velvovan.filemanagment.dialog.SetSplitMultiplePdfDocuments;
import velvovan.filemanagment.helpers.UtilFactory;
import velvovan.filemanagment.model.DialogProperties;
import velvovan.filemanagment.model.PdfDocument;
import velvovan.filemanagment.preferences.FileExplorerPreferences;
import velvovan.filemanagment.preferences.PdfPreferences;
import velvovan.filemanagment.utils.GenericFileProvider;
import velvovan.filemanagment.utils.Utility;
import velvovan.filemanagment.view.FilePickerDialog;
import velvovan.multiplepdfmerger.adapter.PdfListAdapter;
import velvovan.multiplepdfmerger.dialogs.MovePdfFileDialog;
import velvovan.multiplepdfmerger.dialogs.SetPDFSplitDialog;
import velvovan.multiplepdfmerger.editor.FileSelectActivity;
import velvovan.pdfpageeditor.DialogBuilder;
import velvovan.filemanagment.utils.RxFile;

import com.velvovan.android.purchase.PurchaseSyncActivity;
import com.velvovan.android.purchase.preferences.PurchasePreferences;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Implements the three dialog callbacks so the move, single-split and multi-split dialogs can hand
 * their choices back here. popupPurchase, goldSkuDetails and RESULT_CODE are not declared in this
 * class, so they are inherited from a supertype.
 */
public class SelectPdfActivity extends PurchaseSyncActivity
    implements
    MovePdfFileDialog.OnPositionSelected,
    SetPDFSplitDialog.OnSplitPageSelected,
    SetSplitMultiplePdfDocuments.OnMultipleSplitPageSelected {

  /**
   * Request code for FileSelectActivity; onActivityResult matches it to replace the edited row.
   */
  public static int EDIT_PDF_RESULT = 24;
  /**
   * Extra key that carries the row index to the editor and back, so the result lands in the row
   * that was edited.
   */
  public static String FILE_INDEX = "FILE_INDEX";
  private PdfListAdapter pdfListAdapter;
  private CompositeDisposable compositeSubscription;
  private View emptyView;
  private PdfPreferences pdfPreferences;
  private PurchasePreferences purchasePreferences;
  private FileExplorerPreferences fileExplorerPreferences;
  private Button mergeButton;
  private Button splitButton;
  /**
   * A vertical drag reorders rows, but only for gold users. A horizontal swipe in either direction
   * removes the row.
   */
  ItemTouchHelper.Callback itemTouchCallback = new ItemTouchHelper.Callback() {
    @Override
    public boolean isItemViewSwipeEnabled() {
      return true;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
        RecyclerView.ViewHolder target) {
      // Without the gold flag the purchase popup is shown and the list order stays unchanged.
      if (purchasePreferences.getGoldApp()) {
        pdfListAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
      } else {
        popupPurchase.show();
      }
      return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
      // When the last row is swiped away, setEmptyViewVisible(true) shows the placeholder and also
      // disables merge and split.
      pdfListAdapter.onItemDismiss(viewHolder.getAdapterPosition());
      if (pdfListAdapter.getListOfDocuments().size() == 0) {
        setEmptyViewVisible(true);
      }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,
        RecyclerView.ViewHolder viewHolder) {
      // Dragging is allowed UP and DOWN; swiping is allowed START and END, which mirrors correctly
      // for right-to-left layouts.
      final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
      final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
      return makeMovementFlags(dragFlags, swipeFlags);
    }
  };

  /**
   * The adapter has to exist before loadPdfFilesFromIntent runs, because addToPdfList writes into
   * the adapter's list. Merge and split start disabled and are enabled by the first successful
   * add.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_select_pdf);
    final Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setTitleTextColor(Color.WHITE);
    toolbar.setTitle(R.string.toolbar_app_name);
    toolbar.setSubtitleTextColor(Color.WHITE);
    setSupportActionBar(toolbar);
    // Initialises PDFBox resource loading with the application context before any PdfOperations
    // call can need it.
    PDFBoxResourceLoader.init(getApplicationContext());
    emptyView = findViewById(R.id.add_photo_label);
    pdfPreferences = PdfPreferences.newInstance(this);
    purchasePreferences = PurchasePreferences.newInstance(this);
    fileExplorerPreferences = FileExplorerPreferences.newInstance(this);
    Button addFileButton = findViewById(R.id.add_file);
    mergeButton = findViewById(R.id.merge_action);
    splitButton = findViewById(R.id.split_pdf);
    Button explorerButton = findViewById(R.id.explore_button);
    mergeButton.setEnabled(false);
    splitButton.setEnabled(false);
    compositeSubscription = new CompositeDisposable();
    ItemTouchHelper itemListTouchHelper = new ItemTouchHelper(itemTouchCallback);
    RecyclerView recyclerViewPdfList = findViewById(R.id.pdf_list);
    recyclerViewPdfList.setHasFixedSize(true);
    itemListTouchHelper.attachToRecyclerView(recyclerViewPdfList);
    pdfListAdapter = new PdfListAdapter(new ArrayList<>());
    recyclerViewPdfList.setLayoutManager(new LinearLayoutManager(this));
    recyclerViewPdfList.setAdapter(pdfListAdapter);
    invalidateOptionsMenu();
    Intent intent = getIntent();
    // When another app opens this activity with ACTION_VIEW, its data Uri or clip items are added
    // to the list right away.
    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
      loadPdfFilesFromIntent(intent);
    }
    addFileButton.setOnClickListener(view -> showFilePickPopup());

    mergeButton.setOnClickListener(view -> showMergeWarning());

    splitButton.setOnClickListener(view -> {
      showMultiplePdfSplitDialog();
    });
    explorerButton.setOnClickListener(view -> {
      startActivity(new Intent(this, FileExplorerActivity.class));
    });
    pdfListAdapter.setOnPdfFileClickListener(view -> {
      // Each row view carries its adapter position as an Integer tag, which is used as the index
      // into getListOfDocuments.
      Integer positionClicked = (Integer) view.getTag();
      PdfDocument pdfDocument = pdfListAdapter.getListOfDocuments().get(positionClicked);
      // From Lollipop on, the document opens in OpenPdf. Older versions treat the Uri path as a
      // local file, wrap it in a FileProvider content Uri and offer it through a share chooser.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        Intent showPdfIntent = new Intent(this, OpenPdf.class);
        showPdfIntent.putExtra(OpenPdf.DOCUMENT_URL, pdfDocument.getOriginalUri());
        startActivity(showPdfIntent);
      } else {
        Uri contentUri = GenericFileProvider.getUriForFile(this, "velvovan.filemanagment.provider",
            new File(pdfDocument.getOriginalUri().getPath()));
        Intent sendPdfIntent = new Intent();
        sendPdfIntent.setAction(Intent.ACTION_SEND);
        sendPdfIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        sendPdfIntent.setType("application/pdf");
        startActivity(Intent.createChooser(sendPdfIntent, getResources().getText(R.string.share_functionality_to)));
      }
    });
    // The editor is started for a result with the row index, so onActivityResult can swap the
    // edited document into the same position.
    pdfListAdapter.setEditPdfClickListener(view -> {
      Integer positionClicked = (Integer) view.getTag();
      PdfDocument pdfDocument = pdfListAdapter.getListOfDocuments().get(positionClicked);
      Intent editPdfIntent = new Intent(this, FileSelectActivity.class);
      editPdfIntent.setData(pdfDocument.getOriginalUri());
      editPdfIntent.putExtra(FILE_INDEX, positionClicked);
      editPdfIntent.setAction(Intent.ACTION_VIEW);
      startActivityForResult(editPdfIntent, EDIT_PDF_RESULT);
    });
    // Each row's overflow menu reads the row index from the clicked view's tag, the same way the
    // click listeners do.
    pdfListAdapter.setOnMoreClickListener(view -> {
      PopupMenu popup = new PopupMenu(SelectPdfActivity.this, view);
      Menu menu = popup.getMenu();
      MenuInflater inflater = popup.getMenuInflater();
      inflater.inflate(R.menu.main_menu_more_actions, menu);
      popup.setOnMenuItemClickListener(item -> {
        // Handled items fall through to return true. Unknown ids return false so the popup treats
        // them as unhandled.
        switch (item.getItemId()) {
          case R.id.action_move_to_position: {
            if (purchasePreferences.getGoldApp()) {
              moveToPosition((Integer) view.getTag());
            } else {
              popupPurchase.show();
            }
            break;
          }
          case R.id.action_remove: {
            removeFile((Integer) view.getTag());
            break;
          }
          case R.id.action_split_file: {
            Integer positionClicked = (Integer) view.getTag();
            PdfDocument pdfDocument = pdfListAdapter.getListOfDocuments().get(positionClicked);
            showFileSplitDialog(pdfDocument.getOriginalUri());
            break;
          }
          case R.id.edit_file: {
            Integer positionClicked = (Integer) view.getTag();
            PdfDocument pdfDocument = pdfListAdapter.getListOfDocuments().get(positionClicked);
            Intent editPdfIntent = new Intent(this, FileSelectActivity.class);
            editPdfIntent.setData(pdfDocument.getOriginalUri());
            editPdfIntent.putExtra(FILE_INDEX, positionClicked);
            editPdfIntent.setAction(Intent.ACTION_VIEW);
            startActivityForResult(editPdfIntent, EDIT_PDF_RESULT);
            break;
          }
          default: {
            return false;
          }
        }
        return true;
      });
      popup.show();
    });
    invalidateOptionsMenu();
    // Storage permission is requested at runtime only from Marshmallow on. The request code is
    // passed to the permission callback, not to onActivityResult.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if ((ContextCompat.checkSelfPermission(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          // If the user refused the permission before, only the explanation is shown here and no
          // request is made from this branch.
          UtilFactory.showPermissionExplanation(this);
        } else {
          ActivityCompat.requestPermissions(this,
              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
              FileSelectActivity.WRITE_HARD_DRIVE_PERMISSION);
        }
      }
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_select_pdf, menu);
    return true;
  }

  /**
   * Runs the base handling, then acts only on settings and clear_list. It returns true for every
   * item, so no item is passed on.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);
    if (item.getItemId() == R.id.action_settings) {
      showSettingsView();
    } else if (item.getItemId() == R.id.clear_list) {
      clearPdfList();
    }
    return true;
  }

  /**
   * Hands the whole current list to the multi-split dialog; its choice comes back through
   * onMultiSplitPageSelected.
   */
  public void showMultiplePdfSplitDialog() {
    SetSplitMultiplePdfDocuments splitDialog =
        SetSplitMultiplePdfDocuments.onNewIntent(pdfListAdapter.getListOfDocuments());
    splitDialog.show(getSupportFragmentManager(), SetSplitMultiplePdfDocuments.TAG);
  }

  /**
   * A move needs at least two rows, so a single-row list only shows a warning. Otherwise the
   * dialog gets position + 1, 1 and the list size, and its choice returns through
   * onPositionSelected.
   */
  public void moveToPosition(int position) {
    if (pdfListAdapter.getListOfDocuments().size() == 1) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(R.string.one_file_warining)
          .setPositiveButton(getString(R.string.ok_string), null);
      // Create the AlertDialog
      AlertDialog dialog = builder.create();
      dialog.show();
      return;
    }
    MovePdfFileDialog moveDialog = MovePdfFileDialog.onNewIntent(position + 1, 1, pdfListAdapter.getListOfDocuments().size());
    moveDialog.show(getSupportFragmentManager(), MovePdfFileDialog.TAG);
  }

  /**
   * Removes the item from the adapter's backing list and notifies only that row. If the list
   * becomes empty, it switches to the empty state.
   */
  public void removeFile(int position) {
    pdfListAdapter.getListOfDocuments().remove(position);
    pdfListAdapter.notifyItemRemoved(position);
    if (pdfListAdapter.getListOfDocuments().isEmpty()) {
      setEmptyViewVisible(true);
    }
  }

  /**
   * Single switch for the empty state: merge and split are enabled exactly when the placeholder is
   * hidden.
   */
  public void setEmptyViewVisible(boolean visible) {
    mergeButton.setEnabled(!visible);
    splitButton.setEnabled(!visible);
    emptyView.setVisibility((visible) ? View.VISIBLE : View.GONE);
  }

  /**
   * Clearing disposes any running merge or split streams, so their callbacks cannot reach a
   * destroyed activity.
   */
  @Override public void onDestroy() {
    super.onDestroy();
    compositeSubscription.clear();
  }

  /**
   * Asks which picker to use unless the user ticked skip earlier. In that case addFiles uses the
   * stored choice without asking.
   */
  public void showFilePickPopup() {
    if (pdfPreferences.showFilePickerDialog()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      LayoutInflater inflater = LayoutInflater.from(this);
      View view = inflater.inflate(R.layout.dialog_file_select, null);
      final CheckBox skipSelect = view.findViewById(R.id.skip_select);
      builder.setTitle(R.string.add_file_using)
          .setIcon(R.drawable.ic_folder_icon)
          .setView(view)
          .setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
      // Create the AlertDialog
      AlertDialog dialog = builder.create();
      dialog.show();
      Button selectFileLibraryButton = view.findViewById(R.id.custom_file_picker);
      selectFileLibraryButton.setOnClickListener(click -> {
        if (skipSelect.isChecked()) {
          // Ticking skip stores the library picker as the default and turns off the question.
          pdfPreferences.setShowPopupFilePicker(false);
          pdfPreferences.setNativePicker(false);
        }
        selectFilesUsingLibrary();
        dialog.dismiss();
      });
      Button selectNativeFileBrowser = view.findViewById(R.id.native_file_picker);
      selectNativeFileBrowser.setOnClickListener(click -> {
        // Choosing the native picker first sets the popup flag to the opposite of the checkbox. If
        // skip is ticked, the native picker is also saved as the default.
        pdfPreferences.setShowPopupFilePicker(!skipSelect.isChecked());
        if (skipSelect.isChecked()) {
          pdfPreferences.setShowPopupFilePicker(false);
          pdfPreferences.setNativePicker(true);
        }
        startFileSelectionIntent();
        dialog.dismiss();
      });
    } else {
      addFiles();
    }
  }

  /**
   * Uses the stored picker choice. ActivityNotFoundException is thrown when no app can handle the
   * document intent, and it is shown as an error dialog.
   */
  public void addFiles() {
    try {
      if (!pdfPreferences.showNativePicker()) {
        selectFilesUsingLibrary();
      } else {
        startFileSelectionIntent();
      }
    } catch (ActivityNotFoundException e) {
      DialogBuilder.showError(this, getString(R.string.file_explorer_error));
    }
  }

  /**
   * Opens the library picker limited to the pdf extension. Each chosen path becomes a file Uri,
   * and nothing is added when the selection is empty.
   */
  private void selectFilesUsingLibrary() {
    DialogProperties properties = new DialogProperties();
    // Multiple selection
    properties.selection_mode = 1;
    properties.extensions = new String[] { "pdf" };
    FilePickerDialog dialog = new FilePickerDialog(this, properties);
    dialog.setTitle(getString(R.string.select_a_file_label));
    dialog.show();
    dialog.setDialogSelectionListener(paths -> {
      List<Uri> uris = new ArrayList<>();
      for (String path : paths) {
        uris.add(Uri.fromFile(new File(path)));
      }
      if (uris.size() > 0) {
        addToPdfList(uris);
      }
    });
  }

  /**
   * From KitKat on, ACTION_OPEN_DOCUMENT is used with the persistable permission flag; before
   * that, ACTION_GET_CONTENT. Multiple selection is requested from Jelly Bean MR2 on, and such
   * picks come back as ClipData.
   */
  public void startFileSelectionIntent() {
    Intent fileSelector = new Intent(Intent.ACTION_GET_CONTENT);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      fileSelector.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
      fileSelector.setAction(Intent.ACTION_OPEN_DOCUMENT);
    } else {
      fileSelector.setAction(Intent.ACTION_GET_CONTENT);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      fileSelector.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    }
    fileSelector.setType("application/pdf");
    // RESULT_CODE is matched in onActivityResult to load the picked files.
    startActivityForResult(fileSelector, RESULT_CODE);
  }

  /**
   * Only RESULT_OK results are handled. For an edit result, a missing FILE_INDEX extra falls back
   * to row 0, and a new PdfDocument holding the returned Uri replaces the old entry.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == RESULT_CODE) {
        loadPdfFilesFromIntent(data);
      } else if (requestCode == EDIT_PDF_RESULT) {
        int positionEdited = data.getIntExtra(FILE_INDEX, 0);
        Uri editedFileUri = data.getData();
        PdfDocument pdfDocument = new PdfDocument();
        pdfDocument.setOriginalUri(editedFileUri);
        pdfListAdapter.getListOfDocuments().set(positionEdited, pdfDocument);
        pdfListAdapter.notifyItemChanged(positionEdited);
      }
    }
  }

  /**
   * A multi-select comes back as ClipData with one item per file: picking three files adds three
   * rows. A single pick may instead arrive as the intent's data Uri. A null Uri or an empty clip
   * adds nothing.
   */
  public void loadPdfFilesFromIntent(Intent data) {
    ClipData clip = data.getClipData();
    List<Uri> uriList = new ArrayList<>();
    if (clip != null) {
      for (int i = 0; i < clip.getItemCount(); i++) {
        uriList.add(clip.getItemAt(i).getUri());
      }
    } else {
      Uri uri = data.getData();
      if (uri != null) {
        uriList.add(uri);
      }
    }
    if (!uriList.isEmpty()) {
      addToPdfList(uriList);
    }
  }

  /**
   * Appends to the end and keeps the existing rows and their order. The empty check afterwards can
   * only be true when both the list and uriList were already empty.
   */
  public void addToPdfList(List<Uri> uriList) {
    setEmptyViewVisible(false);
    ArrayList<PdfDocument> pdfList = pdfListAdapter.getListOfDocuments();
    for (Uri uri : uriList) {
      PdfDocument pdfDocument = new PdfDocument();
      pdfDocument.setOriginalUri(uri);
      pdfList.add(pdfDocument);
    }
    pdfListAdapter.notifyDataSetChanged();
    if (pdfListAdapter.getListOfDocuments().isEmpty()) {
      setEmptyViewVisible(true);
      Toast.makeText(this, R.string.error_downloading_pdf_files, Toast.LENGTH_SHORT).show();
    }
  }

  public void showSettingsView() {
    startActivity(new Intent(this, SettingsActivity.class));
  }

  /**
   * Merging starts only from the positive button; cancel just closes the dialog.
   */
  public void showMergeWarning() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.merge_files_message)
        .setPositiveButton(getString(R.string.ok_string), (dialog, which) -> mergePdfFiles())
        .setNegativeButton(getString(R.string.cancel_string), (dialog, which) -> {
        })
        .setTitle(getString(R.string.merge_files));
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * The non-cancelable progress dialog closes in doOnTerminate, which runs on both success and
   * error. On success, the merged file's Uri and the store path go to showSelectedFile.
   */
  public void mergePdfFiles() {
    ProgressDialog progress =
        ProgressDialog.show(this, getString(R.string.loading_text), getString(R.string.merging_pdf_files),
            true);
    progress.setCancelable(false);
    compositeSubscription.add(PdfOperations.mergeFiles(this, pdfListAdapter.getListOfDocuments(),
        fileExplorerPreferences.getStorePath(this)).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(disposable -> progress.show())
        .doOnTerminate(progress::dismiss)
        .subscribe(uri -> {
          showSelectedFile(uri, fileExplorerPreferences.getStorePath(this));
        }, throwable -> DialogBuilder.showError(this, getString(R.string.merging_error))));
  }

  /**
   * Also clears the folder cached by RxFile, then switches to the empty state.
   */
  public void clearPdfList() {
    pdfListAdapter.getListOfDocuments().clear();
    pdfListAdapter.notifyDataSetChanged();
    RxFile.clearCachedFolder(this);
    setEmptyViewVisible(true);
  }

  /**
   * Both indices are 0-based and checked against the list size; an out-of-range pair is ignored.
   * Example: [A,B,C] from 0 to 2 removes A to give [B,C], then inserting at 2 gives [B,C,A].
   */
  @Override public void onPositionSelected(int fromPosition, int toPosition) {
    if (toPosition < pdfListAdapter.getListOfDocuments().size()
        && fromPosition < pdfListAdapter.getListOfDocuments().size()) {
      PdfDocument pdfDocument = pdfListAdapter.getListOfDocuments().get(fromPosition);
      pdfListAdapter.getListOfDocuments().remove(fromPosition);
      pdfListAdapter.getListOfDocuments().add(toPosition, pdfDocument);
      pdfListAdapter.notifyItemMoved(fromPosition, toPosition);
    }
  }

  /**
   * The first argument is forwarded unchanged as the split page of the dialog's file.
   */
  @Override public void onSplitPageSelected(int positionClicked, Uri fileUri) {
    savePdfSplitFile(this, positionClicked, fileUri, compositeSubscription);
  }

  /**
   * Opens the single-file split dialog with 1 and the file Uri; the answer returns through
   * onSplitPageSelected.
   */
  public void showFileSplitDialog(Uri fileUri) {
    SetPDFSplitDialog splitDialog = SetPDFSplitDialog.onNewIntent(1, fileUri);
    splitDialog.show(getSupportFragmentManager(), SetPDFSplitDialog.TAG);
  }

  /**
   * Creates the store folder if it is missing; mkdir makes only the last path level. Two output
   * files, numbered 1 and 2, are generated in that folder, and 0.0F is passed as the diff value.
   */
  public void savePdfSplitFile(Context context, int splitPage, Uri originalFile,
      CompositeDisposable compositeSubscription) {
    String path = fileExplorerPreferences.getStorePath(this);
    ProgressDialog progress = ProgressDialog.show(this, getString(R.string.loading_text),
        getString(R.string.saving_files), true);
    progress.setCancelable(false);
    File folder = new File(path);
    if (!folder.exists()) {
      folder.mkdir();
    }
    compositeSubscription.add(PdfOperations.saveSplitFile(this, splitPage, 0.0F, originalFile,
        PdfOperations.generateFileForSplit(context, originalFile, folder,
            1), PdfOperations.generateFileForSplit(context, originalFile,
            folder, 2)).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(disposable -> progress.show())
        .doOnError(throwable -> progress.dismiss())
        .doOnComplete(() -> {
          progress.dismiss();
          Toast.makeText(context, R.string.operation_status, Toast.LENGTH_LONG).show();
          showFolder(fileExplorerPreferences.getStorePath(this));
        })
        .subscribe(integer -> {
          progress.setProgress(1);
        }, throwable -> DialogBuilder.showError(context, context.getString(R.string.cannot_save_file))));
  }

  /**
   * Same flow as the single-file split, but runs over a whole list with the given diffValue.
   * PdfOperations names the outputs under the store path.
   */
  public void savePdfSplitFiles(Context context, int splitPage,
      List<PdfDocument> listOfDocuments, float diffValue, CompositeDisposable compositeSubscription) {
    String path = fileExplorerPreferences.getStorePath(this);
    ProgressDialog progress = ProgressDialog.show(this, getString(R.string.loading_text),
        getString(R.string.saving_files), true);
    progress.setCancelable(false);
    File folder = new File(path);
    if (!folder.exists()) {
      folder.mkdir();
    }
    compositeSubscription.add(PdfOperations.saveSplitFiles(context, diffValue, splitPage,
        listOfDocuments, fileExplorerPreferences.getStorePath(this)).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(disposable -> progress.show())
        .doOnError(throwable -> progress.dismiss())
        .doOnComplete(() -> {
          progress.dismiss();
          Toast.makeText(context, R.string.operation_status, Toast.LENGTH_LONG).show();
          showFolder(fileExplorerPreferences.getStorePath(this));
        })
        .subscribe(integer -> {
          progress.setProgress(1);
        }, throwable -> DialogBuilder.showError(context, context.getString(R.string.cannot_save_file))));
  }

  /**
   * Splits the adapter's current list using the chosen page number and diff value.
   */
  @Override public void onMultiSplitPageSelected(List<PdfDocument> listOfDocuments, int pageNumber,
      float diffValue) {
    savePdfSplitFiles(this, pageNumber, pdfListAdapter.getListOfDocuments(), diffValue,
        compositeSubscription);
  }

  /**
   * Starts the purchase flow for the gold SKU details held by the superclass.
   */
  @Override public void startPurchaseFlow() {
    onStartPurchase(goldSkuDetails);
  }

  /**
   * Success dialog after a split, with a button that opens the output folder in the file explorer.
   */
  public void showFolder(String path) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.operation_was_successful)
        .setNegativeButton(getString(R.string.view_folder), (dialog, which) -> showPath(path))
        .setPositiveButton(getString(R.string.ok_message), null)
        .setIcon(R.drawable.ic_done_black);
    // Create the AlertDialog
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Opens FileExplorerActivity with the folder given as a file Uri.
   */
  public void showPath(String path) {
    Intent fileExplorerIntent = new Intent(this, FileExplorerActivity.class);
    fileExplorerIntent.setData(Uri.fromFile(new File(path)));
    startActivity(fileExplorerIntent);
  }

  /**
   * Same two paths as a row click: OpenPdf from Lollipop on, otherwise a share chooser with a
   * FileProvider Uri built from the Uri path.
   */
  private void openPdfFile(Uri uri) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Intent showPdfIntent = new Intent(this, OpenPdf.class);
      showPdfIntent.putExtra(OpenPdf.DOCUMENT_URL, uri);
      startActivity(showPdfIntent);
    } else {
      Uri contentUri = GenericFileProvider.getUriForFile(this, "velvovan.filemanagment.provider",
          new File(uri.getPath()));
      Intent sendPdfIntent = new Intent();
      sendPdfIntent.setAction(Intent.ACTION_SEND);
      sendPdfIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
      sendPdfIntent.setType("application/pdf");
      startActivity(Intent.createChooser(sendPdfIntent, getResources().getText(R.string.share_functionality_to)));
    }
  }

  /**
   * Success dialog after a merge, offering to view the folder, cancel, or open the merged file.
   */
  public void showSelectedFile(Uri uri, String path) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.operation_was_successful)
        .setNegativeButton(getString(R.string.view_folder), (dialog, which) -> showPath(path))
        .setNeutralButton(getString(R.string.cancel_button_label), null)
        .setPositiveButton(getString(R.string.view_file), (dialog, which) -> showFile(uri))
        .setIcon(R.drawable.ic_done_black);
    // Create the AlertDialog
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * The extension taken from the Uri string decides the viewer. For example, a Uri ending
   * "merged.PDF" gives "PDF", which matches case-insensitively and opens the PDF. Images go to
   * OpenImage titled with the last path segment, and any other extension does nothing.
   */
  public void showFile(Uri uri) {
    String ext = FilenameUtils.getExtension(uri.toString());
    String name = FilenameUtils.getName(uri.toString());
    if (Utility.isImageFile(ext)) {
      Intent showImageIntent = new Intent(this, OpenImage.class);
      showImageIntent.setData(uri);
      Bundle bundle = new Bundle();
      bundle.putString("title", name);
      showImageIntent.putExtras(bundle);
      startActivity(showImageIntent);
    } else if (ext.equalsIgnoreCase("pdf")) {
      openPdfFile(uri);
    }
  }
}
