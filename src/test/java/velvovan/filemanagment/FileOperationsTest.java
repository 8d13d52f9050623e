/*
 * Robolectric tests for the file explorer's operations on a "docs" folder under primary storage,
 * which setUp seeds with a.pdf (one page, text "a page 1") and b.pdf (two pages). Each test calls
 * open() first, because the helpers work on the explorer field it sets. select marks rows, and
 * popup opens the overflow menu and clicks one item in it. The assertions then check the toast,
 * any dialog, the files on disk and the rows the list still shows.
 */
package velvovan.filemanagment;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import velvovan.filemanagment.preferences.FileExplorerPreferences;
import velvovan.filemanagment.utils.Utility;
import velvovan.testing.TestPdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velvovan.testing.TestPdfs.dialog;
import static velvovan.testing.TestPdfs.ok;
import static velvovan.testing.TestPdfs.text;
import static velvovan.testing.TestPdfs.typeName;

@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {
  private Application app;
  private File dir;
  private FileExplorerActivity explorer;

  /**
   * Every test starts with both PDFs present, so the rename and delete tests can count on exactly
   * two entries before they add their own.
   */
  @Before public void setUp() throws Exception {
    app = TestPdfs.device();
    dir = new File(Utility.getPrimaryMemoryRootPath(app), "docs");
    TestPdfs.make(dir, "a", 1);
    TestPdfs.make(dir, "b", 2);
  }

  @Test public void renameOneFile() throws Exception {
    open();
    select("a.pdf");
    ok(rename("c.pdf"));
    row("c.pdf");
    assertFalse(new File(dir, "a.pdf").exists());
    assertEquals("[a page 1]", TestPdfs.pageTexts(new File(dir, "c.pdf")).toString());
  }

  /**
   * A batch rename gives each file the typed base plus "_" and its position in the selection,
   * keeping each file's own extension. A doc_2.pdf with three pages already exists, so renaming to
   * doc_1.pdf and doc_2.pdf collides on the second name.
   */
  @Test public void renameSeveralFilesNumbersThemAndWarnsOnATakenNumber() throws Exception {
    TestPdfs.make(dir, "doc_2", 3);
    open();
    select("a.pdf", "b.pdf");
    ok(rename("doc")); // numbered with each file's extension: doc_1.pdf, doc_2.pdf
    AlertDialog warning = dialog();
    assertEquals("A file named doc_2.pdf already exists.", text(warning, R.id.file_rename_label));
    // Keeping aborts the whole batch, not just the clashing file. a.pdf and b.pdf both keep their
    // names, which is why the folder still holds three entries and the next select can find them.
    ok(warning); // "keep" is preselected
    assertEquals(3, TestPdfs.pageTexts(new File(dir, "doc_2.pdf")).size());
    assertEquals(3, dir.list().length);

    select("a.pdf", "b.pdf");
    // A typed ".pdf" suffix must not double the extension: the outcome is still doc_1.pdf and
    // doc_2.pdf. Choosing overwrite replaces the three-page doc_2.pdf with b's two pages and
    // leaves two files.
    ok(rename("doc.pdf"));
    warning = dialog();
    assertEquals("A file named doc_2.pdf already exists.", text(warning, R.id.file_rename_label));
    warning.findViewById(R.id.radio_rename_file).performClick();
    ok(warning);
    row("doc_1.pdf");
    assertEquals("[a page 1]", TestPdfs.pageTexts(new File(dir, "doc_1.pdf")).toString());
    assertEquals(2, TestPdfs.pageTexts(new File(dir, "doc_2.pdf")).size());
    assertEquals(2, dir.list().length);
  }

  @Test public void renameToExistingNameAsksOverwriteOrKeep() throws Exception {
    open();
    select("a.pdf");
    // A conflict is detected against the final name with the extension added, so typing "b"
    // collides with b.pdf.
    ok(rename("b")); // the name checked is b.pdf, the one the rename writes
    AlertDialog warning = dialog();
    assertEquals("A file named b.pdf already exists.", text(warning, R.id.file_rename_label));
    ok(warning); // "keep" is preselected
    assertTrue(new File(dir, "a.pdf").exists());
    assertEquals(2, TestPdfs.pageTexts(new File(dir, "b.pdf")).size());

    select("a.pdf");
    ok(rename("b.pdf"));
    warning = dialog();
    warning.findViewById(R.id.radio_rename_file).performClick();
    ok(warning);
    assertFalse(new File(dir, "a.pdf").exists());
    assertEquals("[a page 1]", TestPdfs.pageTexts(new File(dir, "b.pdf")).toString());
  }

  @Test public void renameRefusesEmptyNameAndKeepsTheExtension() throws Exception {
    open();
    select("a.pdf");
    ok(rename(""));
    assertEquals(app.getString(R.string.file_title_error), ShadowToast.getTextOfLatestToast());
    assertTrue(new File(dir, "a.pdf").exists());

    // No new select is made here, so the test relies on a.pdf still being selected after the
    // refused rename.
    ok(rename("c"));
    row("c.pdf");
    assertFalse(new File(dir, "a.pdf").exists());

    select("b.pdf", "c.pdf");
    // b.pdf and c.pdf become pack_1.pdf and pack_2.pdf in selection order, so the folder holds
    // only those two files.
    ok(rename("pack"));
    row("pack_1.pdf");
    assertTrue(new File(dir, "pack_2.pdf").exists());
    assertEquals(2, dir.list().length);
  }

  @Test public void deleteFilesAndFolderWithContent() throws Exception {
    // The folder holds a PDF, so the delete has to remove a folder that is not empty.
    TestPdfs.make(new File(dir, "sub"), "inner", 1);
    open();
    select("sub", "a.pdf");
    popup(R.id.delete_action);
    ok(dialog());
    assertEquals(app.getString(R.string.file_deleted), ShadowToast.getTextOfLatestToast());
    assertEquals("[b.pdf]", Arrays.toString(dir.list()));
    // The files are already gone on disk, but the list refreshes later, so the test waits for both
    // rows to vanish.
    TestPdfs.waitFor(() -> find("a.pdf") == null && find("sub") == null);
    row("b.pdf");
  }

  @Test public void deleteOfAFileGoneMeanwhileReportsAnError() {
    open();
    select("a.pdf");
    // Deleting the file after it is selected but before the action runs makes the delete fail, and
    // that failure must surface as the error toast.
    assertTrue(new File(dir, "a.pdf").delete());
    popup(R.id.delete_action);
    ok(dialog());
    assertEquals(app.getString(R.string.error_delete), ShadowToast.getTextOfLatestToast());
  }

  @Test public void moveIntoPickedFolder() throws Exception {
    // dest sits next to docs, not inside it, so the picker must list it from the storage root.
    File dest = new File(dir.getParentFile(), "dest");
    dest.mkdirs();
    open();
    select("a.pdf");
    popup(R.id.move_action);
    Dialog picker = dialog();
    RecyclerView list = picker.findViewById(R.id.fileList);
    TestPdfs.waitFor(() -> TestPdfs.find(list, "dest") != null);
    TestPdfs.find(list, "dest").performClick();
    // Clicking a folder in the picker opens it, and the path label must then show dest before
    // Select is pressed.
    assertEquals(dest.getPath(), ((TextView) picker.findViewById(R.id.dir_path)).getText().toString());
    picker.findViewById(R.id.select).performClick();
    assertEquals(app.getString(R.string.file_were_moved_label), ShadowToast.getTextOfLatestToast());
    assertEquals("[a page 1]", TestPdfs.pageTexts(new File(dest, "a.pdf")).toString());
    assertFalse(new File(dir, "a.pdf").exists());
    TestPdfs.waitFor(() -> find("a.pdf") == null);
  }

  @Test public void moreInfoCountsSizeAndTypes() throws Exception {
    // With show-all on, the list includes non-PDF files, so x.txt and y.dat get rows at all.
    FileExplorerPreferences.newInstance(app).setShowAllFilesValue(true);
    FileUtils.writeByteArrayToFile(new File(dir, "x.txt"), new byte[3072]);
    FileUtils.writeByteArrayToFile(new File(dir, "y.dat"), new byte[1024]);
    open();
    select("x.txt", "y.dat");
    popup(R.id.more_info);
    AlertDialog info = dialog();
    assertEquals("Files selected: 2", text(info, R.id.number_of_files));
    // The sizes add up to 3072 + 1024 = 4096 bytes, which the dialog shows as 4 KB. The types
    // follow the order of the selection.
    assertEquals("Total size: 4 KB", text(info, R.id.file_sizes));
    assertEquals("Types: txt, dat", text(info, R.id.file_type));
  }

  @Test public void shareSendsEveryListedFile() throws Exception {
    open();
    select("a.pdf");
    // Only a.pdf is selected, yet the assertions below expect both a.pdf and b.pdf to be sent.
    popup(R.id.share_functionality);
    // The started activity is a chooser, and the real ACTION_SEND_MULTIPLE intent travels inside
    // it as EXTRA_INTENT.
    Intent send = shadowOf(explorer).getNextStartedActivity()
        .getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
    List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    List<String> names = new ArrayList<>();
    for (Uri uri : uris) {
      assertEquals("velvovan.filemanagment.provider", uri.getAuthority());
      names.add(uri.getLastPathSegment());
      try (InputStream in = app.getContentResolver().openInputStream(uri)) {
        // Reading each URI back through the content resolver must give as many bytes as the file
        // on disk has.
        assertEquals(new File(dir, names.get(names.size() - 1)).length(), IOUtils.toByteArray(in).length);
      }
    }
    assertEquals("[a.pdf, b.pdf]", names.toString());
  }

  private void open() {
    explorer = TestPdfs.explore(dir);
  }

  /**
   * Returns null while no row shows that name, which waitFor and the delete and move checks rely
   * on.
   */
  private View find(String name) {
    return TestPdfs.find(explorer.findViewById(R.id.folders_list), name);
  }

  private View row(String name) {
    TestPdfs.waitFor(() -> find(name) != null);
    return find(name);
  }

  /**
   * A long click on the first name starts selection mode, and plain clicks then add the rest. At
   * least one name is required.
   */
  private void select(String... names) {
    row(names[0]).performLongClick();
    for (int i = 1; i < names.length; i++) {
      row(names[i]).performClick();
    }
  }

  /**
   * The overflow menu opens in its own window, so idling the main looper lets it attach.
   * WindowManagerGlobal's private mViews list is read by reflection, and its last entry is the
   * newest window. The item whose id matches is clicked, nothing is clicked if none matches, and a
   * second idle runs the work the click posts.
   */
  private void popup(int id) {
    explorer.findViewById(R.id.more_operations).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
    ListView menu = findList(views.get(views.size() - 1));
    for (int i = 0; i < menu.getAdapter().getCount(); i++) {
      if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == id) {
        menu.performItemClick(null, i, id);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Depth-first search that returns the first ListView at or under the view, or null if there is
   * none.
   */
  private static ListView findList(View view) {
    if (view instanceof ListView) {
      return (ListView) view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        ListView found = findList(group.getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private AlertDialog rename(String name) {
    popup(R.id.rename_action);
    return typeName(name);
  }
}
