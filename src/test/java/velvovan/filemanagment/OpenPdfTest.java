package velvovan.filemanagment;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import velvovan.filemanagment.preferences.FileExplorerPreferences;
import velvovan.multiplepdfmerger.SelectPdfActivity;
import velvovan.testing.TestPdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenPdfTest {
  private Application app;

  @Before public void setUp() {
    app = RuntimeEnvironment.getApplication();
    PDFBoxResourceLoader.init(app);
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  @Test public void pagesStepAndCurrentPageExportsAsPng() throws Exception {
    Uri pdf = Uri.fromFile(TestPdfs.make(new File(app.getCacheDir(), "in"), "doc", 3));
    Intent view = new Intent(Intent.ACTION_VIEW);
    view.setClipData(ClipData.newRawUri("pdfs", pdf));
    SelectPdfActivity list = Robolectric.buildActivity(SelectPdfActivity.class, view).setup().get();
    RecyclerView pdfs = list.findViewById(R.id.pdf_list);
    TestPdfs.waitFor(() -> pdfs.getChildCount() == 1);
    pdfs.getChildAt(0).findViewById(R.id.image_container).performClick();
    OpenPdf activity = Robolectric.buildActivity(OpenPdf.class,
        shadowOf(list).getNextStartedActivity()).setup().get();
    RecyclerView strip = activity.findViewById(R.id.page_list);
    TestPdfs.waitFor(() -> strip.getChildCount() == 3 && shown(strip) == 0);
    assertEquals(3, strip.getAdapter().getItemCount());
    activity.findViewById(R.id.previous).performClick();
    for (int i = 0; i < 4; i++) {
      activity.findViewById(R.id.next).performClick();
    }
    TestPdfs.waitFor(() -> shown(strip) == 2);
    activity.findViewById(R.id.previous).performClick();
    TestPdfs.waitFor(() -> shown(strip) == 1);
    ImageView page = activity.findViewById(R.id.page_view);
    TestPdfs.waitFor(() -> page.getDrawable() != null);

    File store = new File(FileExplorerPreferences.newInstance(app).getStorePath(app));
    FileUtils.deleteQuietly(store);
    activity.findViewById(R.id.png_generation).performClick();
    TestPdfs.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertFalse(dialog.findViewById(R.id.preselected_2x).isEnabled());
    assertFalse(dialog.findViewById(R.id.render_quality).isEnabled());
    assertEquals(View.VISIBLE, dialog.findViewById(R.id.purchase_view).getVisibility());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestPdfs.waitFor(() -> png(store) != null);
    assertEquals(1, store.list().length);
    BufferedImage png = png(store);
    assertEquals(400, png.getWidth());
    assertEquals(300, png.getHeight());
  }

  /** The one PNG in the folder once it is whole, else null. */
  private static BufferedImage png(File folder) {
    File[] files = folder.listFiles((dir, name) -> name.endsWith(".png"));
    try {
      return files == null || files.length != 1 ? null : ImageIO.read(files[0]);
    } catch (IOException e) {
      return null;
    }
  }

  /** The strip position whose selection mark is shown, or -1. */
  private static int shown(RecyclerView strip) {
    for (int i = 0; i < strip.getChildCount(); i++) {
      View item = strip.getChildAt(i);
      if (item.findViewById(R.id.image_selected_background).getVisibility() == View.VISIBLE) {
        return strip.getChildAdapterPosition(item);
      }
    }
    return -1;
  }
}
