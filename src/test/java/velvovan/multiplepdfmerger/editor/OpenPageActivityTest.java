package velvovan.multiplepdfmerger.editor;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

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

import velvovan.multiplepdfmerger.R;
import velvovan.pdfpageeditor.preferences.PdfPreferences;
import velvovan.testing.TestPdfs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenPageActivityTest {
  private Application app;

  @Before public void setUp() {
    app = RuntimeEnvironment.getApplication();
    PDFBoxResourceLoader.init(app);
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  @Test public void pageIsRenderedShownAndSavedAsPng() throws Exception {
    Uri pdf = Uri.fromFile(TestPdfs.make(new File(app.getCacheDir(), "in"), "doc", 3));
    Intent intent = new Intent(app, OpenPageActivity.class);
    intent.putExtra("document_url", pdf);
    intent.putExtra("page_position_single_file", 2);
    intent.putExtra("removed_document", true);
    OpenPageActivity activity =
        Robolectric.buildActivity(OpenPageActivity.class, intent).setup().get();
    ImageView page = activity.findViewById(R.id.page_view);
    TestPdfs.waitFor(() -> page.getDrawable() != null && activity.getIntent().getData() != null
        && image(new File(activity.getIntent().getData().getPath())) != null);
    assertSize(image(new File(activity.getIntent().getData().getPath())));

    File store = new File(PdfPreferences.newInstance(app).getSavePdfFilePath(app));
    FileUtils.cleanDirectory(store);
    activity.findViewById(R.id.save_action).performClick();
    TestPdfs.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
        .performClick();
    TestPdfs.waitFor(() -> png(store) != null);
    assertSize(png(store));
  }

  private static void assertSize(BufferedImage image) {
    assertEquals(300, image.getWidth());
    assertEquals(500, image.getHeight());
  }

  /** The one PNG in the folder once it is whole, else null. */
  private static BufferedImage png(File folder) {
    File[] files = folder.listFiles((dir, name) -> name.endsWith(".png"));
    return files == null || files.length != 1 ? null : image(files[0]);
  }

  private static BufferedImage image(File file) {
    try {
      return ImageIO.read(file);
    } catch (IOException e) {
      return null;
    }
  }
}
