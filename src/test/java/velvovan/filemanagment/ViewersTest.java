/*
 * Robolectric tests for the image viewer and the text viewer. The image viewer opens from the
 * explorer on a 30 x 20 red PNG written into an empty "docs" folder. The text viewer is reached
 * through the PDF merger: a one-page PDF is opened in the page editor, its text is extracted into
 * docs, and the result dialog's confirm button opens OpenTextFile. viewText stores the extracted
 * file in the textFile field, and the text tests later compare against it on disk.
 */
package velvovan.filemanagment;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import velvovan.filemanagment.preferences.FileExplorerPreferences;
import velvovan.filemanagment.utils.Utility;
import velvovan.multiplepdfmerger.SelectPdfActivity;
import velvovan.multiplepdfmerger.editor.FileSelectActivity;
import velvovan.testing.TestPdfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velvovan.testing.TestPdfs.dialog;
import static velvovan.testing.TestPdfs.message;
import static velvovan.testing.TestPdfs.ok;
import static velvovan.testing.TestPdfs.typeName;

@RunWith(RobolectricTestRunner.class)
public class ViewersTest {
  private Application app;
  private File dir;

  @Before public void setUp() throws Exception {
    app = TestPdfs.device();
    dir = new File(Utility.getPrimaryMemoryRootPath(app), "docs");
    // The folder starts empty, so viewText can take the single entry it finds there as the
    // extracted text file.
    dir.mkdirs();
  }

  @Test public void imageViewerShowsImageAndPixelSize() throws Exception {
    OpenImage viewer = openImage();
    TextView size = viewer.findViewById(R.id.file_info);
    // The dimensions shown come from the bitmap that openImage creates at 30 x 20.
    TestPdfs.waitFor(() -> size.getText().toString().equals("Size: 30 x 20 px"));
    ImageView image = viewer.findViewById(R.id.photo_view);
    TestPdfs.waitFor(() -> image.getDrawable() != null);
  }

  @Test public void imageShareSendsProviderUri() throws Exception {
    OpenImage viewer = openImage();
    shadowOf(viewer).clickMenuItem(R.id.share_functionality);
    // The share goes through a chooser, with the ACTION_SEND intent inside it as EXTRA_INTENT. The
    // read-grant flag must be set so the receiving app can open the provider URI.
    Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("velvovan.filemanagment.provider", uri.getAuthority());
    try (InputStream in = app.getContentResolver().openInputStream(uri)) {
      assertArrayEquals(FileUtils.readFileToByteArray(new File(dir, "pic.png")), IOUtils.toByteArray(in));
    }
  }

  @Test public void imageFileInfoShowsNameAndSize() throws Exception {
    OpenImage viewer = openImage();
    shadowOf(viewer).clickMenuItem(R.id.file_info);
    Dialog info = dialog();
    assertEquals("Name: pic.png", TestPdfs.text(info, R.id.file_name));
    // The expected size is formatted by commons-io from the PNG's real length, so the compression
    // result does not need to be known.
    assertEquals("Size: " + FileUtils.byteCountToDisplaySize(new File(dir, "pic.png").length()),
        TestPdfs.text(info, R.id.file_Size));
  }

  @Test public void textViewerShowsTextAndWordCount() throws Exception {
    OpenTextFile viewer = openText();
    assertEquals(TEXT, text(viewer, R.id.text_view));
    // TEXT holds three words amid extra spaces and a newline. The view must show it unchanged, and
    // the count must ignore the blank runs.
    assertEquals("Words: 3", text(viewer, R.id.file_info));
  }

  @Test public void textViewerReportsAFileItCannotRead() throws Exception {
    // Passing null deletes the extracted file before the viewer opens, so the viewer has nothing
    // to read.
    OpenTextFile viewer = viewText(null);
    assertEquals(app.getString(R.string.cannot_open_file), message(dialog()));
    // When the file cannot be read, the word count shows a dash instead of a number.
    assertEquals("Words: -", text(viewer, R.id.file_info));
  }

  @Test public void textShareCopiesTextToClipboard() throws Exception {
    OpenTextFile viewer = openText();
    shadowOf(viewer).clickMenuItem(R.id.share_functionality);
    ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals(TEXT, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals(app.getString(R.string.text_was_copied_label), ShadowToast.getTextOfLatestToast());
  }

  @Test public void textFileInfoShowsNameAndSize() throws Exception {
    OpenTextFile viewer = openText();
    shadowOf(viewer).clickMenuItem(R.id.file_info);
    Dialog info = dialog();
    assertEquals("Name: " + textFile.getName(), TestPdfs.text(info, R.id.file_name));
    // TEXT is plain ASCII, so its 16 characters are also its 16 bytes in UTF-8.
    assertEquals("Size: " + TEXT.length() + " bytes", TestPdfs.text(info, R.id.file_Size));
  }

  @Test public void textRenameRenamesTheFile() throws Exception {
    OpenTextFile viewer = openText();
    ok(rename(viewer, "renamed.txt"));
    assertFalse(textFile.exists());
    assertEquals(TEXT, FileUtils.readFileToString(new File(dir, "renamed.txt"), "UTF-8"));
    // The info dialog has to report the new name, so the viewer must have switched to the renamed
    // file.
    shadowOf(viewer).clickMenuItem(R.id.file_info); // the viewer follows the file
    assertEquals("Name: renamed.txt", TestPdfs.text(dialog(), R.id.file_name));
    viewer.onBackPressed();
    assertEquals(926, shadowOf(viewer).getResultCode());
  }

  @Test public void textRenameRefusesEmptyNameAndWarnsOnExistingOne() throws Exception {
    OpenTextFile viewer = openText();
    File other = new File(dir, "other.txt");
    FileUtils.writeStringToFile(other, "x", "UTF-8");
    ok(rename(viewer, ""));
    assertEquals(app.getString(R.string.file_title_error), ShadowToast.getTextOfLatestToast());

    // "other" is checked as other.txt, because the viewer adds the file's extension before looking
    // for a clash.
    ok(rename(viewer, "other")); // the name checked is other.txt, the one the rename writes
    AlertDialog warning = dialog();
    assertEquals("A file named other.txt already exists.", TestPdfs.text(warning, R.id.file_rename_label));
    // Keeping leaves the existing other.txt with its "x" content.
    ok(warning); // "keep" is preselected
    assertEquals("x", FileUtils.readFileToString(other, "UTF-8"));

    ok(rename(viewer, "other.txt"));
    warning = dialog();
    // Choosing overwrite replaces other.txt with the viewed text and removes the original file.
    warning.findViewById(R.id.radio_rename_file).performClick();
    ok(warning);
    assertFalse(textFile.exists());
    assertEquals(TEXT, FileUtils.readFileToString(other, "UTF-8"));
  }

  /**
   * Leading and trailing blanks and the inner newline test that the viewer shows the text exactly
   * and counts only the three words.
   */
  private static final String TEXT = "  one two\nthree ";

  private File textFile;

  private OpenTextFile openText() throws Exception {
    return viewText(TEXT);
  }

  /**
   * "View file" of the page editor's result dialog after "extract page text" into dir; the
   * extracted file then holds the text, or is gone when it is null.
   */
  private OpenTextFile viewText(String content) throws Exception {
    // Pointing the save path at docs makes the extracted text land in the folder this test
    // watches.
    FileExplorerPreferences.newInstance(app).setSaveFilePath(dir.getPath());
    // The source PDF is made in the cache folder so it never counts toward the docs folder's
    // single file.
    SelectPdfActivity list = TestPdfs.openWith(TestPdfs.make(app.getCacheDir(), "notes", 1));
    ((RecyclerView) list.findViewById(R.id.pdf_list)).getChildAt(0)
        .findViewById(R.id.edit_button).performClick();
    FileSelectActivity editor = TestPdfs.next(list, FileSelectActivity.class);
    RecyclerView pages = editor.findViewById(R.id.image_list);
    // The page row is added asynchronously, so its menu button can be clicked only after the one
    // thumbnail appears.
    TestPdfs.waitFor(() -> pages.getChildCount() == 1);
    pages.getChildAt(0).findViewById(R.id.more_button).performClick();
    TestPdfs.pick(R.id.extract_text_only);
    // Both conditions must hold: the extracted file exists and the result dialog is showing.
    // Otherwise the file could be edited before the extraction finishes writing it.
    TestPdfs.waitFor(() -> dir.list().length == 1 && dialog() instanceof AlertDialog);
    textFile = dir.listFiles()[0];
    if (content == null) {
      assertTrue(textFile.delete());
    } else {
      // The extracted text is replaced with known content, so the assertions do not depend on what
      // the PDF text extraction produced.
      FileUtils.writeStringToFile(textFile, content, "UTF-8");
    }
    // Confirming the result dialog starts the text viewer on the file as it now stands.
    ok(dialog());
    return TestPdfs.next(editor, OpenTextFile.class);
  }

  private static AlertDialog rename(Activity viewer, String name) {
    viewer.findViewById(R.id.rename_file).performClick();
    return typeName(name);
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private OpenImage openImage() throws Exception {
    // The 30 x 20 size is what the viewer's pixel-size label is expected to report.
    Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    try (FileOutputStream out = new FileOutputStream(new File(dir, "pic.png"))) {
      // PNG is lossless, so the quality argument of 100 has no effect on the bytes written.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // Without show-all, the explorer would not list a non-PDF file, and the PNG would have no row.
    FileExplorerPreferences.newInstance(app).setShowAllFilesValue(true);
    FileExplorerActivity explorer = TestPdfs.explore(dir);
    RecyclerView list = explorer.findViewById(R.id.folders_list);
    // docs holds only the PNG, so the first child is the image row.
    TestPdfs.waitFor(() -> list.getChildCount() == 1);
    list.getChildAt(0).performClick();
    return TestPdfs.next(explorer, OpenImage.class);
  }
}
