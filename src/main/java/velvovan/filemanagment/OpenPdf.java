/*
 * Shows a PDF from the intent extra as a horizontal strip of page thumbnails and one large page
 * view, with previous and next buttons, and a tap on a thumbnail to pick the page.
 * createPdfPagesList streams Page objects from PdfRenderOperations on an io thread into the
 * adapter's list, then shows page 0 once the stream ends. showPage either loads a page's cached
 * image URI with Glide or asks renderImage to render it first. currentItemPosition is the cursor
 * shared by navigation, selection marking and the PNG export, and every subscription goes into one
 * CompositeDisposable that onDestroy clears. The PNG button opens GeneratePngFileDialog, whose
 * chosen scale comes back through scaleFactorSelected to render the current page into the storage
 * path.
 */
package velvovan.filemanagment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import velvovan.filemanagment.adapters.PageAdapter;
import velvovan.filemanagment.dialog.GeneratePngFileDialog;
import velvovan.filemanagment.helpers.PdfRenderOperations;
import velvovan.filemanagment.model.Page;
import velvovan.filemanagment.preferences.FileExplorerPreferences;

import com.bumptech.glide.Glide;
import com.velvovan.android.purchase.PurchaseSyncActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

/**
 * Implements OnScaleFactorSelected so that GeneratePngFileDialog can report the chosen scale back
 * to this activity through scaleFactorSelected.
 */
public class OpenPdf extends PurchaseSyncActivity implements GeneratePngFileDialog.OnScaleFactorSelected {

  /**
   * Intent extra key for a Parcelable Uri of the PDF. The value is not stored in a field; showPage
   * and scaleFactorSelected read it again from the intent each time.
   */
  public final static String DOCUMENT_URL = "document_url";
  private PdfRenderOperations pdfRenderOperations;
  /**
   * Holds the page list, page render and PNG export subscriptions, so onDestroy can drop all of
   * them at once.
   */
  private CompositeDisposable compositeSubscription;
  private PageAdapter pageAdapter;
  private LinearLayoutManager layoutManager;
  private ImageView pageView;
  private View progressBar;
  private FileExplorerPreferences fileExplorerPreferences;
  /**
   * Index of the shown page in the adapter's list. The navigation methods keep it between 0 and
   * size - 1, and it is reset to 0 when the page list finishes loading.
   */
  private int currentItemPosition;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    pdfRenderOperations = new PdfRenderOperations();
    fileExplorerPreferences = FileExplorerPreferences.newInstance(this);
    currentItemPosition = 0;
    setContentView(R.layout.pdf_preview_file);
    compositeSubscription = new CompositeDisposable();
    progressBar = findViewById(R.id.render_image_progress);
    pageAdapter = new PageAdapter(new ArrayList<Page>());

    pageView = findViewById(R.id.page_view);
    RecyclerView recyclerView = findViewById(R.id.page_list);
    recyclerView.setAdapter(pageAdapter);
    layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    recyclerView.setLayoutManager(layoutManager);
    Button previous = findViewById(R.id.previous);
    Button next = findViewById(R.id.next);
    Button cancel = findViewById(R.id.cancel);
    Button pngGeneration = findViewById(R.id.png_generation);

    // Without the extra no pages load, so the list stays empty and the size guards in navigation
    // and export turn every button except cancel into a no-op.
    Uri uri = getIntent().getParcelableExtra(DOCUMENT_URL);
    if (uri != null) {
      createPdfPagesList(uri);
    }

    pngGeneration.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showGeneratePngDialog();
      }
    });

    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });

    previous.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        moveToPreviousPage();
      }
    });

    next.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        moveToNextPage();
      }
    });

    pageAdapter.setOnClickImageListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The view's tag is read as the thumbnail's adapter position. The size check ignores a tag
        // that points past the loaded pages.
        Integer position = (Integer) v.getTag();
        if (position < pageAdapter.getListOfPages().size()) {
          currentItemPosition = position;
          // The old selection is cleared before showPage marks the new page, so at most one page
          // carries mIsSelected.
          unSelectCurrentItem();
          showPage(position);
        }
      }
    });
  }

  /**
   * Exports only the page at the cursor and does nothing while the list is empty. The page's
   * cached image URI is passed as it stands, and it may still be null if that page was never
   * shown.
   */
  public void showGeneratePngDialog() {
    ArrayList<Page> pageArrayList = pageAdapter.getListOfPages();
    if (currentItemPosition < pageArrayList.size()) {
      Page page = pageArrayList.get(currentItemPosition);
      GeneratePngFileDialog pngFileDialog = GeneratePngFileDialog.onNewIntent(page.getPageImageUri());
      pngFileDialog.show(getSupportFragmentManager(), GeneratePngFileDialog.TAG);
    }
  }

  public void moveToNextPage() {
    // Stops at the last index. With 3 pages and the cursor at 2, the test 2 < 2 fails and nothing
    // changes.
    if (currentItemPosition < pageAdapter.getListOfPages().size() - 1) {
      currentItemPosition++;
      unSelectCurrentItem();
      // Scrolls the strip so the new page's thumbnail is in view before the large view updates.
      layoutManager.scrollToPosition(currentItemPosition);
      showPage(currentItemPosition);
    }
  }


  public void moveToPreviousPage() {
    // Stops at index 0. The cursor never goes negative, so showPage never gets a negative index
    // from here.
    if (currentItemPosition > 0) {
      currentItemPosition--;
      unSelectCurrentItem();
      layoutManager.scrollToPosition(currentItemPosition);
      showPage(currentItemPosition);
    }
  }

  /**
   * Clears the flag on the first selected page it finds, then stops. This depends on at most one
   * page being selected, which holds because every path to showPage calls this first.
   */
  public void unSelectCurrentItem() {
    for (int i = 0; i < pageAdapter.getListOfPages().size(); i++) {
      Page page = pageAdapter.getListOfPages().get(i);
      if (page.mIsSelected) {
        page.mIsSelected = false;
        pageAdapter.notifyItemChanged(i);
        break;
      }
    }
  }

  public void createPdfPagesList(Uri uri) {
    // Pages are added to this list as they arrive without any notify call, and the adapter
    // refreshes once in doOnTerminate.
    pageAdapter.getListOfPages().clear();
    final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.loading_pages),
        getString(R.string.please_wait_text), true);
    // The dialog cannot be cancelled by the user; it closes when the page stream terminates, or
    // when onDestroy drops the stream.
    dialog.setCancelable(false);
    // The pages are produced on an io thread but delivered on the main thread, so onNext and the
    // terminate action change the adapter's list only on the UI thread. The scale passed is 1f.
    Disposable disposable = pdfRenderOperations.getPageList(this, fileExplorerPreferences.renderPdfFile(), uri, 1f)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(new Consumer<Disposable>() {
          @Override
          public void accept(Disposable disposable) throws Exception {
            dialog.show();
          }
        })
        .doOnDispose(new Action() {
          @Override
          public void run() throws Exception {
            dialog.dismiss();
          }
        })
        .doOnTerminate(new Action() {
          @Override
          public void run() throws Exception {
            dialog.dismiss();
            pageAdapter.notifyDataSetChanged();
            currentItemPosition = 0;
            if (pageAdapter.getListOfPages().size() > 0) {
              showPage(0);
            }
          }
        })
        .subscribeWith(new DisposableObserver<Page>() {
          @Override
          public void onNext(Page page) {
            pageAdapter.getListOfPages().add(page);
          }

          @Override
          public void onError(Throwable e) {
            showError(getString(R.string.error_render_pdf_files));
          }

          @Override
          public void onComplete() {
          }
        });
    compositeSubscription.add(disposable);
  }

  /**
   * Marks the page selected, then loads its cached image if there is one, or renders it. On the
   * render path the thumbnail is refreshed later, in renderImage's onNext.
   */
  public void showPage(int position) {
    if (position < pageAdapter.getListOfPages().size()) {
      Page page = pageAdapter.getListOfPages().get(position);
      page.mIsSelected = true;
      if (page.getPageImageUri() != null) {
        Uri imageUri = page.getPageImageUri();
        pageAdapter.notifyItemChanged(position);
        // A render still running is for a page no longer shown.
        progressBar.setVisibility(View.GONE);
        Glide.with(this)
            .load(imageUri)
            .into(pageView);
      } else {
        // An uncached page needs the document URI. If the extra is missing, the page stays
        // selected but nothing is drawn.
        Uri uri = getIntent().getParcelableExtra(DOCUMENT_URL);
        if (uri != null) {
          renderImage(uri, position);
        }
      }
    }
  }

  /**
   * Renders one page off the main thread and stores the resulting image URI on the page, so a
   * later visit to that page skips rendering. The result is written back by index, so position
   * must still refer to the same page when it arrives. Several renders can run at once when the
   * user steps on quickly; only the one for the page shown fills the page view and hides the
   * progress bar.
   */
  public void renderImage(Uri uri, final int position) {
    Disposable disposable = pdfRenderOperations.renderPage(this, uri, position)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(new Consumer<Disposable>() {
          @Override
          public void accept(Disposable disposable) throws Exception {
            // The progress bar appears for every render, including one started for a page the user
            // has already left.
            progressBar.setVisibility(View.VISIBLE);
          }
        })
        .doOnTerminate(new Action() {
          @Override
          public void run() throws Exception {
            // Compares against the cursor as it is when the render ends. This stops a slow render
            // for an earlier page from hiding the bar while the current page is still rendering.
            if (position == currentItemPosition) {
              progressBar.setVisibility(View.GONE);
            }
          }
        })
        .subscribeWith(new DisposableObserver<Uri>() {
          @Override
          public void onNext(Uri imageUri) {
            // Caches the image URI on the page, so the next showPage for it takes the Glide branch
            // and skips rendering.
            pageAdapter.getListOfPages().get(position).setPageImageUri(imageUri);
            pageAdapter.notifyItemChanged(position);
            // The image goes into the large view only if the user is still on this page. Otherwise
            // only the thumbnail updates.
            if (position == currentItemPosition) {
              Glide.with(OpenPdf.this)
                  .load(imageUri)
                  .into(pageView);
            }
          }

          @Override
          public void onError(Throwable e) {
            showError(getString(R.string.error_render_pdf_files));
          }

          @Override
          public void onComplete() {

          }
        });
    compositeSubscription.add(disposable);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Clearing disposes every pending subscription. Their doOnDispose actions close any open
    // progress dialog, and their callbacks stop touching views of a destroyed activity.
    compositeSubscription.clear();
  }

  @Override
  public void scaleFactorSelected(float scaleFactor) {
    Uri uri = getIntent().getParcelableExtra(DOCUMENT_URL);
    // Needs both the document URI and a valid cursor. The page is re-rendered from the PDF at the
    // chosen scale, not copied from its cached preview image.
    if (uri != null && currentItemPosition < pageAdapter.getListOfPages().size()) {
      final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.loading_text),
          getString(R.string.please_wait_text), true);
      dialog.setCancelable(false);
      // This overload also takes the storage path from preferences and the scale factor. Its Uri
      // result is the written image, which onNext offers to open.
      Disposable disposable = pdfRenderOperations.renderPage(this,
          fileExplorerPreferences.getStorePath(this), uri,
          currentItemPosition,
          scaleFactor)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .doOnSubscribe(new Consumer<Disposable>() {
            @Override
            public void accept(Disposable disposable) throws Exception {
              dialog.show();
            }
          })
          .doOnDispose(new Action() {
            @Override
            public void run() throws Exception {
              dialog.dismiss();
            }
          })
          .doOnTerminate(new Action() {
            @Override
            public void run() throws Exception {
              dialog.dismiss();
            }
          })
          .subscribeWith(new DisposableObserver<Uri>() {
            @Override
            public void onNext(Uri imageUri) {
              // Success is reported twice: a short toast, then a dialog that offers to open the
              // file.
              Toast.makeText(OpenPdf.this, R.string.operation_done_label, Toast.LENGTH_SHORT).show();
              showSelectedFile(imageUri);
            }

            @Override
            public void onError(Throwable e) {
              showError(getString(R.string.error_render_pdf_files));
            }

            @Override
            public void onComplete() {

            }
          });
      compositeSubscription.add(disposable);
    }
  }

  public void showSelectedFile(final Uri imageUri) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // Cancel has a null listener, so it only closes the dialog. View file passes the written
    // image's URI to showImage.
    builder.setMessage(R.string.operation_was_successful)
        .setNegativeButton(getString(R.string.cancel_button_label), null)
        .setPositiveButton(getString(R.string.view_file), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            showImage(imageUri);
          }
        }).setIcon(R.drawable.ic_done_black);
    builder.create().show();
  }

  public void showImage(Uri uri) {
    // The title is the last path segment of the URI string. For example, ".../out/page_1.png"
    // gives "page_1.png".
    String imageName = FilenameUtils.getName(uri.toString());
    Intent intent = new Intent(OpenPdf.this, OpenImage.class);
    intent.setData(uri);
    Bundle bundle = new Bundle();
    bundle.putString("title", imageName);
    intent.putExtras(bundle);
    startActivity(intent);
  }

  @Override
  public void startPurchaseFlow() {
    // Starts the purchase with goldSkuDetails, which this class does not declare and so comes from
    // PurchaseSyncActivity.
    onStartPurchase(goldSkuDetails);
  }

  public void showError(String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // The OK listener is empty because tapping the button already closes the dialog. The error has
    // no other effect, and the activity stays open.
    builder.setMessage(message)
        .setPositiveButton(getString(R.string.ok_message),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int i) {
              }
            });
    builder.setIcon(R.drawable.ic_close);
    builder.setTitle(getString(R.string.error_dialog));
    AlertDialog alert = builder.create();
    alert.show();
  }

}
