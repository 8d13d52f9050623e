/*
 * Robolectric tests of page rendering on three screens: the PDF viewer opened from the list's
 * image, the editor's page grid opened by "edit", and the single page screen started directly with
 * an intent. Rendering finishes asynchronously, so each step polls with TestPdfs.waitFor before it
 * asserts. Rendered pages and exported PNGs are read back from disk with ImageIO, and their sizes
 * are checked. The PNG dialogs are driven both as a free user and as a golden user. The helpers
 * below wait for dialogs, read images, and find which strip position is marked as current.
 */
package velvovan.multiplepdfmerger;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvovan.android.purchase.preferences.PurchasePreferences;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import velvovan.filemanagment.OpenPdf;
import velvovan.filemanagment.adapters.PageAdapter;
import velvovan.filemanagment.model.Page;
import velvovan.filemanagment.preferences.FileExplorerPreferences;
import velvovan.multiplepdfmerger.editor.FileSelectActivity;
import velvovan.multiplepdfmerger.editor.OpenPageActivity;
import velvovan.pdfpageeditor.adapters.PdfPageAdapter;
import velvovan.pdfpageeditor.preferences.PdfPreferences;
import velvovan.testing.TestPdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Pages rendered: the PDF viewer, the editor's grid and the page screen. */
@RunWith(RobolectricTestRunner.class)
public class PageRenderingTest {
  private Application app;
  private File in;

  /**
   * Each test gets the device application, and an input folder in its cache where TestPdfs writes
   * the generated PDFs.
   */
  @Before public void setUp() {
    app = TestPdfs.device();
    in = new File(app.getCacheDir(), "in");
  }

  @Test public void pagesStepAndCurrentPageExportsAsPng() throws Exception {
    SelectPdfActivity list = TestPdfs.openWith(TestPdfs.make(in, "doc", 3));
    RecyclerView pdfs = list.findViewById(R.id.pdf_list);
    // Clicking the first row's image, not its edit button, opens the OpenPdf viewer.
    pdfs.getChildAt(0).findViewById(R.id.image_container).performClick();
    OpenPdf activity = TestPdfs.next(list, OpenPdf.class);
    RecyclerView strip = activity.findViewById(R.id.page_list);
    // The strip must both hold all three pages and mark position 0 before the viewer counts as
    // ready.
    TestPdfs.waitFor(() -> strip.getChildCount() == 3 && shown(strip) == 0);
    assertEquals(3, strip.getAdapter().getItemCount());
    ImageView page = activity.findViewById(R.id.page_view);
    TestPdfs.waitFor(() -> page.getDrawable() != null);
    // Back before page 2's render arrives: page 1 stays shown, and the progress bar goes.
    activity.findViewById(R.id.next).performClick();
    activity.findViewById(R.id.previous).performClick();
    List<Page> pages = ((PageAdapter) strip.getAdapter()).getListOfPages();
    // Page 2's image URI is set only once its render has arrived, so the checks below run after
    // that late result. Page 2 exports below as 400 x 300, which is wider than tall, so a
    // taller-than-wide drawable here can only be page 1.
    TestPdfs.waitFor(() -> pages.get(1).getPageImageUri() != null);
    assertTrue(page.getDrawable().getIntrinsicHeight() > page.getDrawable().getIntrinsicWidth());
    assertEquals(View.GONE, activity.findViewById(R.id.render_image_progress).getVisibility());
    // Trace: previous on position 0 stays at 0, then four nexts give 1, 2, 2, 2, so the current
    // page clamps at both ends.
    activity.findViewById(R.id.previous).performClick();
    for (int i = 0; i < 4; i++) {
      activity.findViewById(R.id.next).performClick();
    }
    TestPdfs.waitFor(() -> shown(strip) == 2);
    activity.findViewById(R.id.previous).performClick();
    TestPdfs.waitFor(() -> shown(strip) == 1);
    TestPdfs.waitFor(() -> page.getDrawable() != null);

    // The export folder is deleted first, so the single PNG that png() finds must come from this
    // export.
    File store = new File(FileExplorerPreferences.newInstance(app).getStorePath(app));
    FileUtils.deleteQuietly(store);
    activity.findViewById(R.id.png_generation).performClick();
    // As a free user, the 2x preset and the quality field are disabled and the purchase view is
    // shown.
    AlertDialog dialog = alert();
    assertFalse(dialog.findViewById(R.id.preselected_2x).isEnabled());
    assertFalse(dialog.findViewById(R.id.render_quality).isEnabled());
    assertEquals(View.VISIBLE, dialog.findViewById(R.id.purchase_view).getVisibility());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // png() returns null until exactly one readable PNG exists, so this wait also covers a file
    // that is still being written.
    TestPdfs.waitFor(() -> png(store) != null);
    assertEquals(1, store.list().length);
    BufferedImage png = png(store);
    assertEquals(400, png.getWidth());
    assertEquals(300, png.getHeight());
    // As a golden user, a scale of "-" is accepted by OK, yet the folder still holds only the
    // earlier PNG.
    PurchasePreferences.newInstance(app).setGoldenApp(true);
    activity.findViewById(R.id.png_generation).performClick();
    okWithScale("-");
    assertEquals(1, store.list().length);
  }

  @Test public void editButtonShowsEveryPageAndScrollSkipsPagesOutOfRange() throws Exception {
    SelectPdfActivity list = TestPdfs.openWith(TestPdfs.make(in, "doc", 7));
    RecyclerView pdfs = list.findViewById(R.id.pdf_list);
    // The edit button opens FileSelectActivity with the file's pages as a grid.
    pdfs.getChildAt(0).findViewById(R.id.edit_button).performClick();
    FileSelectActivity activity = TestPdfs.next(list, FileSelectActivity.class);
    RecyclerView grid = activity.findViewById(R.id.image_list);
    TestPdfs.waitFor(() -> grid.getChildCount() > 0);
    List<Page> pages = ((PdfPageAdapter) grid.getAdapter()).getPages();
    assertEquals(7, grid.getAdapter().getItemCount());
    // Only laid-out cells are checked; each label is its adapter position plus one, so position 0
    // shows "1".
    for (int i = 0; i < grid.getChildCount(); i++) {
      TextView label = grid.getChildAt(i).findViewById(R.id.page_number);
      assertEquals(String.valueOf(grid.getChildAdapterPosition(grid.getChildAt(i)) + 1),
          label.getText().toString());
    }
    // Every page's thumbnail is read from its image URI, not just the visible ones. Sizes cycle
    // through TestPdfs.SIZES by i % 3, so page index 3 matches index 0.
    for (int i = 0; i < 7; i++) {
      BufferedImage thumbnail = ImageIO.read(new File(pages.get(i).getPageImageUri().getPath()));
      assertEquals(TestPdfs.SIZES[i % 3][0], thumbnail.getWidth());
      assertEquals(TestPdfs.SIZES[i % 3][1], thumbnail.getHeight());
    }

    GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
    // "8" is past the seven pages, so the grid stays at the top. "7" then brings the last page,
    // index 6, into view.
    scrollTo(activity, "8");
    assertEquals(0, layout.findFirstVisibleItemPosition());
    scrollTo(activity, "7");
    assertEquals(6, layout.findLastVisibleItemPosition());
  }

  @Test public void pageIsRenderedShownAndSavedAsPng() throws Exception {
    Uri pdf = Uri.fromFile(TestPdfs.make(in, "doc", 3));
    Intent intent = new Intent(app, OpenPageActivity.class);
    // The page screen is started directly with the document, page position 2 and the removed flag
    // set.
    intent.putExtra("document_url", pdf);
    intent.putExtra("page_position_single_file", 2);
    intent.putExtra("removed_document", true);
    OpenPageActivity activity =
        Robolectric.buildActivity(OpenPageActivity.class, intent).setup().get();
    ImageView page = activity.findViewById(R.id.page_view);
    // The rendered page's file URI shows up as the activity intent's data. The wait lasts until
    // that file reads as an image.
    TestPdfs.waitFor(() -> page.getDrawable() != null && activity.getIntent().getData() != null
        && image(new File(activity.getIntent().getData().getPath())) != null);
    assertSize(image(new File(activity.getIntent().getData().getPath())));

    // The save folder is emptied first, so png() below sees only this save.
    File store = new File(PdfPreferences.newInstance(app).getSavePdfFilePath(app));
    FileUtils.cleanDirectory(store);
    PurchasePreferences.newInstance(app).setGoldenApp(true);
    activity.findViewById(R.id.save_action).performClick();
    // With scale "-" the dialog closes without writing a PNG.
    okWithScale("-");
    assertEquals(0, store.list().length);
    activity.findViewById(R.id.save_action).performClick();
    // Plain OK writes one PNG, at the same size as the shown render.
    alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestPdfs.waitFor(() -> png(store) != null);
    assertSize(png(store));
  }

  /**
   * Drives the go-to-page dialog, then waits for it to close so the caller reads the grid after
   * the scroll.
   */
  private static void scrollTo(FileSelectActivity activity, String page) {
    activity.findViewById(R.id.go_to_page).performClick();
    AlertDialog dialog = alert();
    ((EditText) dialog.findViewById(R.id.scroll_to_page)).setText(page);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestPdfs.waitFor(() -> !dialog.isShowing());
  }

  /** Enters the scale in the PNG dialog that opens (TestPdfs.enter) and presses its OK. */
  private static void okWithScale(String scale) {
    AlertDialog dialog = alert();
    TestPdfs.enter(dialog.findViewById(R.id.render_quality), scale);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Waiting for the dismissal lets callers check the folder only after OK has been handled.
    TestPdfs.waitFor(() -> !dialog.isShowing());
  }

  /** The AlertDialog shown last, once one is showing. */
  private static AlertDialog alert() {
    // ShadowDialog keeps the latest dialog even after it is dismissed, so isShowing excludes a
    // stale one.
    TestPdfs.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
        && ShadowDialog.getLatestDialog().isShowing());
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /**
   * 300 x 500 is the size expected for page index 2 of the generated document.
   */
  private static void assertSize(BufferedImage image) {
    assertEquals(300, image.getWidth());
    assertEquals(500, image.getHeight());
  }

  /** The one PNG in the folder once it is whole, else null. */
  private static BufferedImage png(File folder) {
    // listFiles returns null when the folder does not exist. That case, and a count other than
    // one, both give null.
    File[] files = folder.listFiles((dir, name) -> name.endsWith(".png"));
    return files == null || files.length != 1 ? null : image(files[0]);
  }

  private static BufferedImage image(File file) {
    try {
      // ImageIO.read returns null when no reader recognises the file, and a read error also maps
      // to null. Either way the caller's wait keeps polling.
      return ImageIO.read(file);
    } catch (IOException e) {
      return null;
    }
  }

  /** The strip position whose selection mark is shown, or -1. */
  private static int shown(RecyclerView strip) {
    // Only attached children are scanned, so a marked page that is scrolled out of view gives -1.
    for (int i = 0; i < strip.getChildCount(); i++) {
      View item = strip.getChildAt(i);
      if (item.findViewById(R.id.image_selected_background).getVisibility() == View.VISIBLE) {
        return strip.getChildAdapterPosition(item);
      }
    }
    return -1;
  }
}
