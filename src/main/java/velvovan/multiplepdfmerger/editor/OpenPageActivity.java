/*
 * Shows one PDF page as an image and offers three actions on it: save it as a PNG at a chosen
 * scale, extract it into its own file, or return it to the caller for removal or restore. The page
 * comes either as the intent's data Uri or is rendered from the DOCUMENT_URL extra at
 * PAGE_POSITION_SINGLE_FILE into a temporary file, whose Uri is then stored back as the intent
 * data. PdfOperations does the work on the io scheduler, and results arrive on the main thread.
 * Every subscription sits in one CompositeDisposable, which is cleared in onDestroy. Success
 * dialogs open the generated file in an image viewer or PDF viewer, or open its folder in the file
 * explorer.
 */
package velvovan.multiplepdfmerger.editor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import velvovan.filemanagment.FileExplorerActivity;
import velvovan.filemanagment.OpenImage;
import velvovan.filemanagment.OpenPdf;
import velvovan.filemanagment.utils.GenericFileProvider;
import velvovan.filemanagment.utils.Utility;
import velvovan.multiplepdfmerger.R;
import velvovan.pdfpageeditor.DialogBuilder;
import velvovan.pdfpageeditor.PdfOperations;
import velvovan.pdfpageeditor.preferences.PdfPreferences;

import com.bumptech.glide.Glide;
import com.velvovan.android.purchase.PurchaseSyncActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

/**
 * Implements GeneratePngFileDialog.OnScaleFactorSelected so that scaleFactorSelected can start the
 * PNG render once a scale is chosen.
 */
public class OpenPageActivity extends PurchaseSyncActivity implements GeneratePngFileDialog.OnScaleFactorSelected {

	public static final String DOCUMENT_URL = "document_url";
	public static final String PAGE_POSITION_SINGLE_FILE = "page_position_single_file";
	/**
	 * Boolean extra that only picks the button label: true, or a missing extra, shows "remove",
	 * false shows "restore".
	 */
	public static final String REMOVE_PAGE = "removed_document";
	/**
	 * Holds every render and extract subscription, so one clear in onDestroy stops them all and
	 * their doOnDispose hooks close the progress dialogs.
	 */
	private CompositeDisposable compositeSubscription;
	private PdfOperations pdfOperations;
	private ImageView imageView;
	private PdfPreferences pdfPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		invalidateOptionsMenu();
		setContentView(R.layout.show_page);
		compositeSubscription = new CompositeDisposable();
		pdfPreferences = PdfPreferences.newInstance(this);
		pdfOperations = new PdfOperations();
		Toolbar toolbar = findViewById(R.id.toolbar);
		View saveAction;
		TextView removePageView;
		imageView = findViewById(R.id.page_view);
		toolbar.setTitleTextColor(Color.WHITE);
		// -1 means no page position was passed; the title is 1-based, so position 0 shows as page
		// 1.
		int pagePosition = getIntent().getIntExtra(PAGE_POSITION_SINGLE_FILE, -1);
		if(pagePosition != -1)
		{
			toolbar.setTitle(getString(R.string.pdf_page, String.valueOf(pagePosition + 1)));
		}else
		{
			toolbar.setTitle(getString(R.string.pdf_page, ""));
		}
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left);
		}
		boolean removePage = getIntent().getBooleanExtra(REMOVE_PAGE, true);
		if(getIntent() != null)
		{
			// A data Uri means a page image is already available; otherwise the page is rendered
			// from DOCUMENT_URL and position.
			Uri uri = getIntent().getData();
			if(uri != null)
			{
				showPdfPageData(uri);
			}else
			{
				loadPageFromDocument();
			}
		}
		saveAction = findViewById(R.id.save_action);
		View pageExtract = findViewById(R.id.page_extract);
		removePageView =  findViewById(R.id.remove_page);
		removePageView.setText(removePage ? R.string.remove_page_label:R.string.restore_page_label);
		saveAction.setOnClickListener(v -> showGeneratePngDialog());
		pageExtract.setOnClickListener(v -> extractPageDialog());
		removePageView.setOnClickListener(v -> removePage());
	}

	public void loadPageFromDocument()
	{
		Uri documentUri = getIntent().getParcelableExtra(DOCUMENT_URL);
		int position = getIntent().getIntExtra(PAGE_POSITION_SINGLE_FILE, -1);
		// Both extras are required; without them nothing is rendered and the view stays empty.
		if (documentUri != null && position != -1) {
			ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.loading_text),
					getString(R.string.please_wait_text), true);
			dialog.setCancelable(false);
			// Renders on the io scheduler and delivers on the main thread. doOnTerminate closes
			// the non-cancelable dialog on success and on error, doOnDispose when onDestroy
			// disposes the render.
			compositeSubscription.add(pdfOperations.renderPageInTemporaryFile(this, pdfPreferences.getSavePdfFilePath(this),
					documentUri, position)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.doOnSubscribe(subscription -> dialog.show())
					.doOnTerminate(dialog::dismiss)
					.doOnDispose(dialog::dismiss)
					.subscribe(uri -> {
								// Storing the rendered Uri as the intent data lets
								// showGeneratePngDialog hand this image to GeneratePngFileDialog
								// later.
								getIntent().setData(uri);
								showPdfPageData(uri);
							},
							throwable -> DialogBuilder.showError(this, getString(R.string.error_render_pdf_files))));
		}
	}

	public void showPdfPageData(Uri uri)
	{
		if(imageView != null)
		{
			// Glide loads asynchronously and shows ic_pdf_error if the Uri cannot be decoded.
			Glide.with(this)
					.load(uri)
					.error(R.drawable.ic_pdf_error)
					.into(imageView);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.open_image_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The toolbar's up arrow takes the same path as Back, which finishes without a
				// result.
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void showGeneratePngDialog()
	{
		if(getIntent() != null)
		{
			// Passes the intent's data Uri, which is the rendered page image once
			// loadPageFromDocument has succeeded.
			GeneratePngFileDialog pngFileDialog = GeneratePngFileDialog.onNewIntent(getIntent().getData());
			pngFileDialog.show(getSupportFragmentManager(), GeneratePngFileDialog.TAG);
		}
	}

	@Override
	public void onBackPressed()
	{
		// No setResult call is made here, so the caller receives RESULT_CANCELED and the page
		// stays as it was.
		finish();
	}

	@Override
	public void scaleFactorSelected(float scaleFactor)
	{
		// Renders again from the original document at the chosen scale instead of scaling the
		// preview image, then offers the file through showGeneratedImage.
		Uri documentUri = getIntent().getParcelableExtra(DOCUMENT_URL);
		int position = getIntent().getIntExtra(PAGE_POSITION_SINGLE_FILE, -1);
		if (documentUri != null && position != -1)
		{
			ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.loading_text),
					getString(R.string.please_wait_text), true);
			dialog.setCancelable(false);
			compositeSubscription.add(pdfOperations.renderPage(this, pdfPreferences.getSavePdfFilePath(this),
					documentUri, position, scaleFactor)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.doOnSubscribe(subscription -> dialog.show())
					.doOnTerminate(dialog::dismiss)
					.doOnDispose(dialog::dismiss)
					.subscribe(
							this::showGeneratedImage,
							throwable -> DialogBuilder.showError(this, getString(R.string.error_render_pdf_files))));
		}
	}

	/**
	 * Hands the page back with RESULT_OK and leaves any remove or restore decision to the caller.
	 * When the activity was started with only a data Uri, the result carries null data and
	 * position -1.
	 */
	public void removePage()
	{
		Uri documentUri = getIntent().getParcelableExtra(DOCUMENT_URL);
		int position = getIntent().getIntExtra(PAGE_POSITION_SINGLE_FILE, -1);
		Intent intent = new Intent();
		intent.setData(documentUri);
		intent.putExtra(PAGE_POSITION_SINGLE_FILE, position);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	public void extractPageDialog()
	{
		Uri documentUri = getIntent().getParcelableExtra(DOCUMENT_URL);
		int position = getIntent().getIntExtra(PAGE_POSITION_SINGLE_FILE, -1);
		// The confirmation dialog appears only when both the document Uri and the page position
		// are known.
		if (documentUri != null && position != -1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.save_page_message)
					.setPositiveButton(R.string.ok_string,
							(dialog, id) -> extractPage(documentUri, position))
					.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	public void extractPage(Uri uri, int position)
	{
		ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.loading_text),
				getString(R.string.extracting_page), true);
		// The Uri of the extracted file goes to showGeneratedFile, whose dialog can also open the
		// save folder.
		compositeSubscription.add(pdfOperations.extractPage(this, position, uri, pdfPreferences)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSubscribe(subscription -> dialog.show())
				.doOnTerminate(dialog::cancel)
				.doOnDispose(dialog::cancel)

				.subscribe(
						this::showGeneratedFile,
						throwable -> DialogBuilder.showError(this, getString(R.string.cannot_extract_page))));

	}

	/**
	 * The neutral button has a null listener and only closes the dialog. "View folder" opens the
	 * configured save directory in FileExplorerActivity.
	 */
	public void showGeneratedFile(final Uri fileUri) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.operation_was_successful)
				.setNeutralButton(getString(R.string.cancel_button_label),
						null)
				.setPositiveButton(getString(R.string.view_file), (dialog, which) -> showFile(fileUri))
				.setNegativeButton(getString(R.string.view_folder), ((dialog, which) -> showPath(pdfPreferences.getSavePdfFilePath(this))))

				.setIcon(R.drawable.ic_done_black);
		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * Same as showGeneratedFile but without the folder button; it is used for the PNG export.
	 */
	public void showGeneratedImage(final Uri fileUri) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.operation_was_successful)
				.setNeutralButton(getString(R.string.cancel_button_label),
						null)
				.setPositiveButton(getString(R.string.view_file), (dialog, which) -> showFile(fileUri))
				.setIcon(R.drawable.ic_done_black);
		AlertDialog dialog = builder.create();
		dialog.show();

	}

	public void showPath(String directoryPath)
	{
		Intent intent = new Intent(this, FileExplorerActivity.class);
		intent.setData(Uri.fromFile(new File(directoryPath)));
		startActivity(intent);
	}

	public void showFile(final Uri fileUri) {

		// The extension and name are read from the Uri string: ".../page_3.png" gives "png" and
		// "page_3.png". Any extension that is neither an image nor "pdf" does nothing.
		String extension = FilenameUtils.getExtension(fileUri.toString());
		String fileName = FilenameUtils.getName(fileUri.toString());
		if (Utility.isImageFile(extension)) {
			Intent intent = new Intent(this, OpenImage.class);
			intent.setData(fileUri);
			Bundle extras = new Bundle();
			extras.putString("title", fileName);
			intent.putExtras(extras);
			startActivity(intent);
		}else if ("pdf".equalsIgnoreCase(extension)) {
			openPdfFile(fileUri);
		}
	}

	private void openPdfFile(final Uri fileUri)
	{
		// Lollipop and newer use the in-app OpenPdf viewer. Older versions share the file through
		// a chooser with a provider Uri built from fileUri.getPath(), so the Uri must point to a
		// local file.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Intent pdfIntent = new Intent(this, OpenPdf.class);
			pdfIntent.putExtra(OpenPdf.DOCUMENT_URL, fileUri);
			startActivity(pdfIntent);
		}else
		{
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, GenericFileProvider.getUriForFile(this,
					"velvovan.filemanagment.provider", new File(fileUri.getPath())));
			intent.setType("application/pdf");
			startActivity(Intent.createChooser(intent, getResources().getText(R.string.share_functionality_to)));

		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// clear() disposes all pending work but keeps the container usable, and doOnDispose closes
		// each open progress dialog.
		compositeSubscription.clear();
	}

	@Override
	public void startPurchaseFlow() {
		// goldSkuDetails is inherited from PurchaseSyncActivity.
		onStartPurchase(goldSkuDetails);
	}
}
