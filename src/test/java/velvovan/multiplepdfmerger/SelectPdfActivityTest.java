package velvovan.multiplepdfmerger;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velvovan.testing.TestPdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectPdfActivityTest {
  private Application application;

  @Before public void setUp() {
    application = RuntimeEnvironment.getApplication();
    PDFBoxResourceLoader.init(application);
    shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  @Test public void firstScreenIsEmptyWithMergeAndSplitDisabled() {
    SelectPdfActivity activity = Robolectric.buildActivity(SelectPdfActivity.class).setup().get();
    Toolbar toolbar = activity.findViewById(R.id.toolbar);
    assertEquals(activity.getString(R.string.toolbar_app_name), toolbar.getTitle().toString());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.add_photo_label).getVisibility());
    assertFalse(((Button) activity.findViewById(R.id.merge_action)).isEnabled());
    assertFalse(((Button) activity.findViewById(R.id.split_pdf)).isEnabled());
  }

  @Test public void openWithListsEveryPdf() throws Exception {
    File folder = new File(application.getCacheDir(), "in");
    Uri first = Uri.fromFile(TestPdfs.make(folder, "first", 2));
    Uri second = Uri.fromFile(TestPdfs.make(folder, "second", 3));
    Intent intent = new Intent(Intent.ACTION_VIEW);
    ClipData clipData = ClipData.newRawUri("pdfs", first);
    clipData.addItem(new ClipData.Item(second));
    intent.setClipData(clipData);
    SelectPdfActivity activity =
        Robolectric.buildActivity(SelectPdfActivity.class, intent).setup().get();
    RecyclerView list = activity.findViewById(R.id.pdf_list);
    TestPdfs.waitFor(() -> list.getChildCount() == 2);
    assertEquals(2, list.getAdapter().getItemCount());
    assertEquals(View.GONE, activity.findViewById(R.id.add_photo_label).getVisibility());
    assertTrue(((Button) activity.findViewById(R.id.merge_action)).isEnabled());
  }
}
