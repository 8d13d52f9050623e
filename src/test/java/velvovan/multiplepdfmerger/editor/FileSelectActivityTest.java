package velvovan.multiplepdfmerger.editor;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import velvovan.filemanagment.model.Page;
import velvovan.multiplepdfmerger.R;
import velvovan.multiplepdfmerger.SelectPdfActivity;
import velvovan.pdfpageeditor.adapters.PdfPageAdapter;
import velvovan.testing.TestPdfs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileSelectActivityTest {
  private Application app;

  @Before public void setUp() {
    app = RuntimeEnvironment.getApplication();
    PDFBoxResourceLoader.init(app);
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  @Test public void editButtonShowsEveryPageAndScrollSkipsPagesOutOfRange() throws Exception {
    Uri pdf = Uri.fromFile(TestPdfs.make(new File(app.getCacheDir(), "in"), "doc", 7));
    Intent view = new Intent(Intent.ACTION_VIEW);
    view.setClipData(ClipData.newRawUri("pdfs", pdf));
    SelectPdfActivity list = Robolectric.buildActivity(SelectPdfActivity.class, view).setup().get();
    RecyclerView pdfs = list.findViewById(R.id.pdf_list);
    TestPdfs.waitFor(() -> pdfs.getChildCount() == 1);
    pdfs.getChildAt(0).findViewById(R.id.edit_button).performClick();
    FileSelectActivity activity = Robolectric.buildActivity(FileSelectActivity.class,
        shadowOf(list).getNextStartedActivity()).setup().get();
    RecyclerView grid = activity.findViewById(R.id.image_list);
    TestPdfs.waitFor(() -> grid.getChildCount() > 0);
    List<Page> pages = ((PdfPageAdapter) grid.getAdapter()).getPages();
    assertEquals(7, grid.getAdapter().getItemCount());
    for (int i = 0; i < grid.getChildCount(); i++) {
      TextView label = grid.getChildAt(i).findViewById(R.id.page_number);
      assertEquals(String.valueOf(grid.getChildAdapterPosition(grid.getChildAt(i)) + 1),
          label.getText().toString());
    }
    for (int i = 0; i < 7; i++) {
      BufferedImage thumbnail = ImageIO.read(new File(pages.get(i).getPageImageUri().getPath()));
      assertEquals(TestPdfs.SIZES[i % 3][0], thumbnail.getWidth());
      assertEquals(TestPdfs.SIZES[i % 3][1], thumbnail.getHeight());
    }

    GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
    scrollTo(activity, "8");
    assertEquals(0, layout.findFirstVisibleItemPosition());
    scrollTo(activity, "7");
    assertEquals(6, layout.findLastVisibleItemPosition());
  }

  private static void scrollTo(FileSelectActivity activity, String page) {
    activity.findViewById(R.id.go_to_page).performClick();
    TestPdfs.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.scroll_to_page)).setText(page);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestPdfs.waitFor(() -> !dialog.isShowing());
  }
}
