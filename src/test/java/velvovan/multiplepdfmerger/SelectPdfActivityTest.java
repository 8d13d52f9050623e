package velvovan.multiplepdfmerger;

import android.app.Application;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import velvovan.testing.TestPdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SelectPdfActivityTest {
  private Application application;

  @Before public void setUp() {
    application = TestPdfs.device();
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
    SelectPdfActivity activity =
        TestPdfs.openWith(TestPdfs.make(folder, "first", 2), TestPdfs.make(folder, "second", 3));
    RecyclerView list = activity.findViewById(R.id.pdf_list);
    assertEquals(2, list.getAdapter().getItemCount());
    assertEquals(View.GONE, activity.findViewById(R.id.add_photo_label).getVisibility());
    assertTrue(((Button) activity.findViewById(R.id.merge_action)).isEnabled());
  }
}
