/*
 * Saves split PDF documents in the background and reports the result through dialogs, with empty
 * hook methods that subclasses override to refresh listings and open files or folders. The store
 * path comes from preferences created in onCreate, so savePdfSplitFiles needs onCreate to have run
 * first. The save runs on an IO thread and delivers its events on the main thread. On success it
 * shows a dialog whose "view folder" button calls the showPath hook; on failure it shows an error
 * dialog.
 */
package velvovan.filemanagment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import velvovan.filemanagment.model.PdfDocument;
import velvovan.filemanagment.preferences.FileExplorerPreferences;

import com.velvovan.android.purchase.PurchaseSyncActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;

public class BaseActivity extends PurchaseSyncActivity {
  /**
   * Assigned in onCreate; until then it is null and any save call would throw a
   * NullPointerException.
   */
  private FileExplorerPreferences fileExplorerPreferences;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    fileExplorerPreferences = FileExplorerPreferences.newInstance(this);
  }

  /**
   * The caller owns pdfSubscription. Adding the observer to it lets the caller cancel the save,
   * for example when tearing down, which fires doOnDispose and closes the progress dialog.
   */
  public void savePdfSplitFiles(Context context, int fileOptionSelected,
      List<PdfDocument> pdfDocuments, float calculatedFileSize, CompositeDisposable pdfSubscription){
    final String filePath = fileExplorerPreferences.getStorePath(this);
    ProgressDialog progressDialogRender =
        ProgressDialog.show(this, getString(R.string.loading_text),
            getString(R.string.saving_files), true);
    // Not cancelable, so the user cannot dismiss it while files are still being written. Only
    // doOnTerminate closes it, or doOnDispose when the caller drops the save.
    progressDialogRender.setCancelable(false);
    File file = new File(filePath);
    // Creates only the final folder of the path. mkdir does not create missing parent folders, and
    // its result is not checked.
    if (!file.exists()) {
      file.mkdir();
    }

    pdfSubscription.add(
        PdfOperations.saveSplitFiles(context, calculatedFileSize, fileOptionSelected, pdfDocuments,
                fileExplorerPreferences.getStorePath(this))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(new Consumer<Disposable>() {
              @Override public void accept(Disposable disposable) throws Exception {
                progressDialogRender.show();
              }
            })
            .doOnDispose(new Action() {
              @Override public void run() throws Exception {
                progressDialogRender.dismiss();
              }
            })
            .doOnTerminate(new Action() {
              // doOnTerminate runs on both completion and error, before the observer's own
              // callbacks. The folder dialog and the "done" toast wait for onComplete, so a
              // failure shows only showError's dialog.
              @Override public void run() throws Exception {
                progressDialogRender.dismiss();
                refreshFolderData();
              }
            })
            .subscribeWith(new DisposableObserver<Boolean>() {

              // The emitted Boolean values are ignored; only completion and error change what the
              // user sees.
              @Override public void onNext(Boolean aBoolean) {

              }

              @Override public void onError(Throwable e) {
                // Uses the passed context for the string, and this activity as the dialog host.
                showError(context.getString(R.string.cannot_save_file));
              }

              @Override public void onComplete() {
                // Passes the path captured before the save, so "view folder" opens the folder the
                // files were written to.
                showFolder(filePath);
                Toast.makeText(context, R.string.done, Toast.LENGTH_LONG).show();
              }
            }));
  }

  // Hooks for subclasses; no-op by default.
  public void refreshFolderData() {

  }

  /**
   * Called from showSelectedFile's "view file" button with the uri it was given.
   */
  public void showFile(Uri documentUri) {

  }

  public void showPath(String filePath) {

  }

  public void openSelectedPath(String filePath) {

  }

  /**
   * The OK listener is empty, and AlertDialog buttons dismiss the dialog by default, so tapping OK
   * simply closes it.
   */
  public void showError(String messageContent) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(messageContent).setPositiveButton(getString(R.string.ok_message),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {

          }
        }).setIcon(R.drawable.ic_close).setTitle(getString(R.string.error_dialog));
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  public void showFolder(String filePath) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.operation_was_successful)
        .setNegativeButton(getString(R.string.view_folder), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            showPath(filePath);
          }
        })
        .setPositiveButton(getString(R.string.ok_dialog), null)
        .setIcon(R.drawable.ic_done_black);
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  /**
   * Shows the success dialog with three choices. "View folder" routes to showPath, "view file"
   * routes to showFile, and cancel only closes the dialog.
   */
  public void showSelectedFile(final Uri uri, final String filePath) {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.operation_was_successful)
        .setNegativeButton(getString(R.string.view_folder), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            showPath(filePath);
          }
        })
        .setNeutralButton(getString(R.string.cancel_button_label), null)
        .setPositiveButton(getString(R.string.view_file), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            showFile(uri);
          }
        })
        .setIcon(R.drawable.ic_done_black);
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }
}
