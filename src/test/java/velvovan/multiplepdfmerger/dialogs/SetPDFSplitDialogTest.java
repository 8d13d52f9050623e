package velvovan.multiplepdfmerger.dialogs;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import velvovan.multiplepdfmerger.R;
import velvovan.multiplepdfmerger.SelectPdfActivity;
import velvovan.testing.TestPdfs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetPDFSplitDialogTest {
  private Application app;

  @Before public void setUp() {
    app = RuntimeEnvironment.getApplication();
    PDFBoxResourceLoader.init(app);
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  @Test public void splitDialogShowsPageCountAndFlagsPageAboveIt() throws Exception {
    Uri pdf = Uri.fromFile(TestPdfs.make(new File(app.getCacheDir(), "in"), "doc", 3));
    Intent view = new Intent(Intent.ACTION_VIEW);
    view.setClipData(ClipData.newRawUri("pdfs", pdf));
    SelectPdfActivity list = Robolectric.buildActivity(SelectPdfActivity.class, view).setup().get();
    RecyclerView pdfs = list.findViewById(R.id.pdf_list);
    TestPdfs.waitFor(() -> pdfs.getChildCount() == 1);
    pdfs.getChildAt(0).findViewById(R.id.moreButton).performClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    shadowOf(popup).getOnMenuItemClickListener()
        .onMenuItemClick(popup.getMenu().findItem(R.id.action_split_file));
    String count = app.getString(R.string.split_pdf_document_starting_from_page, "3");
    TestPdfs.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
        && count.equals(((TextView) ShadowDialog.getLatestDialog()
            .findViewById(R.id.pdf_page_info)).getText().toString()));
    EditText page = ShadowDialog.getLatestDialog().findViewById(R.id.pdf_page);
    page.setText("4");
    assertNotNull(page.getError());
    page.setText("3");
    assertNull(page.getError());
  }
}
