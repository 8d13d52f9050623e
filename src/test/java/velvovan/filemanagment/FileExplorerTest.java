/*
 * Robolectric tests that drive FileExplorerActivity, FileExplorerSettingsActivity and
 * FilePickerDialog through their views and menus, then check what they list, start, write or save.
 * setUp builds a docs folder under the primary storage root with two generated PDFs, an empty sub
 * folder, a text file and a hidden PDF. The helpers idle the main looper before they read the
 * list, the toolbar subtitle or the latest dialog, so that posted updates are applied first. Merge
 * and split tests poll with TestPdfs.waitFor until the Download folder under the root holds the
 * expected files and a result AlertDialog is showing. Values saved through FileExplorerPreferences
 * last from one activity to the next within a test, and several tests rely on that to check that
 * choices are remembered.
 */
package velvovan.filemanagment;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import velvovan.filemanagment.model.DialogProperties;
import velvovan.filemanagment.preferences.FileExplorerPreferences;
import velvovan.filemanagment.utils.Utility;
import velvovan.filemanagment.view.FilePickerDialog;
import velvovan.multiplepdfmerger.SelectPdfActivity;
import velvovan.testing.TestPdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velvovan.testing.TestPdfs.click;
import static velvovan.testing.TestPdfs.explore;
import static velvovan.testing.TestPdfs.message;

/** The file explorer: browsing, opening files, merge and split of the selection, its settings. */
@RunWith(RobolectricTestRunner.class)
public class FileExplorerTest {
  /**
   * The application from TestPdfs.device; preferences, permissions and the content resolver are
   * all reached through it.
   */
  private Application app;
  private File root;
  private File docs;

  /**
   * Every test starts from this tree. The counts passed to make are page counts, as the page texts
   * read back in the merge test show: "a page 1" and "a page 2" for a.pdf.
   */
  @Before public void setUp() throws Exception {
    app = TestPdfs.device();
    root = Utility.getPrimaryMemoryRootPath(app);
    docs = new File(root, "docs");
    TestPdfs.make(docs, "a", 2);
    TestPdfs.make(docs, "b", 3);
    new File(docs, "sub").mkdirs();
    // notes.txt holds "hi", which tappedFilesOpenByType reads back through the shared content Uri.
    Files.write(new File(docs, "notes.txt").toPath(), "hi".getBytes(StandardCharsets.UTF_8));
    // Becomes .hidden.pdf, which is listed only once hidden files are switched on in
    // settingsAreSavedAndListed.
    TestPdfs.make(docs, ".hidden", 1);
  }

  /**
   * Enters the explorer through the main screen's explore button, the way the app reaches it,
   * rather than through the explore helper.
   */
  @Test public void browseOpensFoldersAndBackReturns() {
    SelectPdfActivity main = Robolectric.buildActivity(SelectPdfActivity.class).setup().get();
    main.findViewById(velvovan.multiplepdfmerger.R.id.explore_button).performClick();
    FileExplorerActivity explorer = TestPdfs.next(main, FileExplorerActivity.class);
    assertTrue(names(explorer).contains("docs"));
    row(explorer, "docs").performClick();
    // Folders first; the text file and the hidden PDF are left out by the default settings.
    assertEquals(Arrays.asList("sub", "a.pdf", "b.pdf"), names(explorer));
    assertEquals(docs.getPath(), subtitle(explorer));
    row(explorer, "sub").performClick();
    assertEquals(new File(docs, "sub").getPath(), subtitle(explorer));
    // sub is empty, so the empty-list view shows; after going back to docs it is hidden again.
    assertEquals(View.VISIBLE, explorer.findViewById(R.id.empty_file_list).getVisibility());
    explorer.onBackPressed();
    assertEquals(docs.getPath(), subtitle(explorer));
    assertEquals(Arrays.asList("sub", "a.pdf", "b.pdf"), names(explorer));
    assertEquals(View.GONE, explorer.findViewById(R.id.empty_file_list).getVisibility());
    // Back walks up one folder at a time: sub, then docs, then the starting listing; a third back
    // finishes the activity.
    explorer.onBackPressed();
    assertTrue(names(explorer).contains("docs"));
    explorer.onBackPressed();
    assertTrue(explorer.isFinishing());
  }

  /**
   * Grid is the default, and grid rows hide the type label while list rows show it. The second
   * explorer reads the layout from the saved preference, so it opens as a list.
   */
  @Test public void gridOrListIsSwitchedAndRemembered() {
    FileExplorerActivity explorer = explore(docs);
    assertTrue(list(explorer).getLayoutManager() instanceof GridLayoutManager);
    assertEquals(View.GONE, row(explorer, "a.pdf").findViewById(R.id.ftype).getVisibility());
    shadowOf(explorer).clickMenuItem(R.id.action_grid_list);
    assertFalse(list(explorer).getLayoutManager() instanceof GridLayoutManager);
    assertEquals(View.VISIBLE, row(explorer, "a.pdf").findViewById(R.id.ftype).getVisibility());
    FileExplorerActivity again = explore(docs);
    assertFalse(list(again).getLayoutManager() instanceof GridLayoutManager);
  }

  /**
   * A file added on disk does not appear by itself; only the refresh item rereads the folder.
   * Afterwards the order is folder first, then names ascending.
   */
  @Test public void refreshShowsNewFiles() throws Exception {
    FileExplorerActivity explorer = explore(docs);
    TestPdfs.make(docs, "c", 1);
    assertFalse(names(explorer).contains("c.pdf"));
    shadowOf(explorer).clickMenuItem(R.id.action_refresh);
    assertEquals(Arrays.asList("sub", "a.pdf", "b.pdf", "c.pdf"), names(explorer));
  }

  @Test public void sortOrderFromMenu() throws Exception {
    TestPdfs.make(docs, "c", 1);
    // Sizes grow with the page count: c < a < b. Dates: sub newest, then c, b, a.
    String[] order = { "a.pdf", "b.pdf", "c.pdf", "sub" };
    // Times are 1000000 ms apart in the order a, b, c, sub, so a.pdf is oldest at 1000000 and sub
    // is newest at 4000000.
    for (int i = 0; i < order.length; i++) {
      assertTrue(new File(docs, order[i]).setLastModified(1000000L * (i + 1)));
    }
    FileExplorerActivity explorer = explore(docs);
    shadowOf(explorer).clickMenuItem(R.id.sort_date_newest_first);
    assertEquals(Arrays.asList("sub", "c.pdf", "b.pdf", "a.pdf"), names(explorer));
    shadowOf(explorer).clickMenuItem(R.id.sort_date_oldest_first);
    assertEquals(Arrays.asList("a.pdf", "b.pdf", "c.pdf", "sub"), names(explorer));
    // Name descending puts sub first because "s" sorts after "c".
    shadowOf(explorer).clickMenuItem(R.id.sort_name_descending);
    assertEquals(Arrays.asList("sub", "c.pdf", "b.pdf", "a.pdf"), names(explorer));
    shadowOf(explorer).clickMenuItem(R.id.sort_name_ascending);
    assertEquals(Arrays.asList("a.pdf", "b.pdf", "c.pdf", "sub"), names(explorer));
    // The size orders are compared with sub removed by files(), since where a folder goes under a
    // size sort is not asserted.
    shadowOf(explorer).clickMenuItem(R.id.sort_size_ascending);
    assertEquals(Arrays.asList("c.pdf", "a.pdf", "b.pdf"), files(names(explorer)));
    shadowOf(explorer).clickMenuItem(R.id.sort_size_descending);
    assertEquals(Arrays.asList("b.pdf", "a.pdf", "c.pdf"), files(names(explorer)));
    // The order chosen is kept for the next visit and shown checked in the menu.
    FileExplorerActivity again = explore(docs);
    assertEquals(Arrays.asList("b.pdf", "a.pdf", "c.pdf"), files(names(again)));
    Toolbar toolbar = again.findViewById(R.id.toolbar);
    assertTrue(toolbar.getMenu().findItem(R.id.sort_size_descending).isChecked());
    // The default order puts folders first, then names ascending.
    shadowOf(again).clickMenuItem(R.id.sort_default);
    assertEquals(Arrays.asList("sub", "a.pdf", "b.pdf", "c.pdf"), names(again));
  }

  /**
   * Both storage permissions are denied before the explorer starts, so nothing is listed until a
   * grant arrives.
   */
  @Test public void listingWaitsForStoragePermission() {
    shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    FileExplorerActivity explorer = explore(docs);
    assertTrue(names(explorer).isEmpty());
    ShadowActivity.PermissionsRequest request = shadowOf(explorer).getLastRequestedPermission();
    // The request uses code 24 and names the write permission first; the grant is delivered by
    // calling onRequestPermissionsResult directly with that same code.
    assertEquals(24, request.requestCode);
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    explorer.onRequestPermissionsResult(24, request.requestedPermissions,
        new int[] { PackageManager.PERMISSION_GRANTED });
    assertEquals(Arrays.asList("sub", "a.pdf", "b.pdf"), names(explorer));
  }

  /**
   * Show all files is switched on so that pic.png and notes.txt are listed at all.
   */
  @Test public void tappedFilesOpenByType() throws Exception {
    Files.write(new File(docs, "pic.png").toPath(), new byte[] { 1, 2 });
    FileExplorerPreferences.newInstance(app).setShowAllFilesValue(true);
    FileExplorerActivity explorer = explore(docs);
    row(explorer, "pic.png").performClick();
    Intent image = shadowOf(explorer).getNextStartedActivity();
    assertEquals(OpenImage.class.getName(), image.getComponent().getClassName());
    assertEquals(Uri.fromFile(new File(docs, "pic.png")), image.getData());
    // A PDF opens OpenPdf with the file Uri in the DOCUMENT_URL extra, whereas the image carried
    // its Uri as the intent data.
    row(explorer, "a.pdf").performClick();
    Intent pdf = shadowOf(explorer).getNextStartedActivity();
    assertEquals(OpenPdf.class.getName(), pdf.getComponent().getClassName());
    assertEquals(Uri.fromFile(new File(docs, "a.pdf")), pdf.getParcelableExtra(OpenPdf.DOCUMENT_URL));
    // Any other type goes to a chooser wrapping a send intent whose stream is a content Uri from
    // the app's provider; reading it back yields the file's "hi".
    row(explorer, "notes.txt").performClick();
    Intent chooser = shadowOf(explorer).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("velvovan.filemanagment.provider", stream.getAuthority());
    try (InputStream in = app.getContentResolver().openInputStream(stream)) {
      assertEquals("hi", IOUtils.toString(in, StandardCharsets.UTF_8));
    }
  }

  /**
   * The row view for a.pdf is captured before the refresh. "0.pdf" then sorts ahead of a.pdf, so
   * the stale row's old position now names another file; the click may open nothing or a.pdf, but
   * never 0.pdf.
   */
  @Test public void tapRightAfterARefreshOpensNoOtherFile() throws Exception {
    FileExplorerActivity explorer = explore(docs);
    View a = row(explorer, "a.pdf");
    TestPdfs.make(docs, "0", 1); // listed before a.pdf
    shadowOf(explorer).clickMenuItem(R.id.action_refresh);
    a.performClick(); // before the list is laid out again
    Intent opened = shadowOf(explorer).getNextStartedActivity();
    assertTrue(opened == null || Uri.fromFile(new File(docs, "a.pdf"))
        .equals(opened.getParcelableExtra(OpenPdf.DOCUMENT_URL)));
  }

  /**
   * The photo size is filled in asynchronously, so the test waits for "10 x 20 px" before checking
   * that a later refresh still lists new files.
   */
  @Test public void listFollowsChangesAfterAPhotoSizeIsShown() throws Exception {
    png(new File(docs, "p.png"), 10, 20);
    FileExplorerPreferences.newInstance(app).setShowAllFilesValue(true);
    FileExplorerActivity explorer = explore(docs);
    TestPdfs.waitFor(() -> "10 x 20 px".equals(size(row(explorer, "p.png"))));
    TestPdfs.make(docs, "c", 1);
    shadowOf(explorer).clickMenuItem(R.id.action_refresh);
    assertTrue(names(explorer).contains("c.pdf"));
  }

  /**
   * A long click enters selection mode and shows the edit bar. After that, plain clicks toggle
   * selection, so b.pdf clicked twice ends unselected and a third click selects it again.
   */
  @Test public void mergeOfSelectedPdfs() throws Exception {
    FileExplorerActivity explorer = explore(docs);
    View editBar = explorer.findViewById(R.id.file_edit_menu);
    assertEquals(View.GONE, editBar.getVisibility());
    assertTrue(row(explorer, "a.pdf").performLongClick());
    assertEquals(View.VISIBLE, editBar.getVisibility());
    row(explorer, "sub").performClick();
    row(explorer, "b.pdf").performClick();
    row(explorer, "b.pdf").performClick();
    assertFalse(selected(explorer, "b.pdf"));
    row(explorer, "b.pdf").performClick();
    // The folder can be selected too, yet the merged file holds only the PDFs' pages, a before b
    // in listing order: 2 + 3 = 5 pages.
    assertTrue(selected(explorer, "a.pdf") && selected(explorer, "sub") && selected(explorer, "b.pdf"));
    explorer.findViewById(R.id.merge_action).performClick();
    // The positive button of the confirm dialog starts the merge. Its output goes to Download
    // under the root, and the wait ends at one file plus the result dialog.
    click(alert(), AlertDialog.BUTTON_POSITIVE);
    File store = new File(root, "Download");
    TestPdfs.waitFor(() -> store.list() != null && store.list().length == 1
        && ShadowDialog.getLatestDialog() instanceof AlertDialog);
    File merged = store.listFiles()[0];
    assertEquals(Arrays.asList("a page 1", "a page 2", "b page 1", "b page 2", "b page 3"),
        TestPdfs.pageTexts(merged));
    assertEquals(View.GONE, editBar.getVisibility());
    // The result dialog offers the merged file.
    click(alert(), AlertDialog.BUTTON_POSITIVE);
    Intent view = shadowOf(explorer).getNextStartedActivity();
    assertEquals(Uri.fromFile(merged), view.getParcelableExtra(OpenPdf.DOCUMENT_URL));
  }

  /**
   * With only a folder selected, merge shows no dialog at all. Once bad.pdf, a text file with a
   * .pdf name, is added, the merge starts and ends with the merging_error message.
   */
  @Test public void mergeNeedsReadablePdfs() throws Exception {
    Files.write(new File(docs, "bad.pdf").toPath(), "no pdf".getBytes(StandardCharsets.UTF_8));
    FileExplorerActivity explorer = explore(docs);
    row(explorer, "sub").performLongClick();
    explorer.findViewById(R.id.merge_action).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(null, ShadowDialog.getLatestDialog());
    row(explorer, "bad.pdf").performClick();
    explorer.findViewById(R.id.merge_action).performClick();
    click(alert(), AlertDialog.BUTTON_POSITIVE);
    TestPdfs.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
        && ShadowDialog.getLatestDialog().isShowing());
    assertEquals(explorer.getString(R.string.merging_error), message(alert()));
  }

  /**
   * Select all from the menu opens selection mode with the folder and both PDFs selected.
   */
  @Test public void splitOfAllSelectedPdfs() throws Exception {
    FileExplorerActivity explorer = explore(docs);
    shadowOf(explorer).clickMenuItem(R.id.action_select_all);
    assertEquals(View.VISIBLE, explorer.findViewById(R.id.file_edit_menu).getVisibility());
    assertTrue(selected(explorer, "sub") && selected(explorer, "a.pdf") && selected(explorer, "b.pdf"));
    explorer.findViewById(R.id.split_action).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Dialog split = ShadowDialog.getLatestDialog();
    ((EditText) split.findViewById(R.id.pdf_page)).setText("2");
    split.findViewById(R.id.split_by_page).performClick();
    File store = new File(root, "Download");
    TestPdfs.waitFor(() -> store.list() != null && store.list().length == 4
        && ShadowDialog.getLatestDialog() instanceof AlertDialog);
    List<List<String>> parts = new ArrayList<>();
    File[] files = store.listFiles();
    // Sorted by path, so the parts are compared in file-name order.
    Arrays.sort(files);
    for (File part : files) {
      parts.add(TestPdfs.pageTexts(part));
    }
    assertEquals(Arrays.asList(Arrays.asList("a page 1"), Arrays.asList("a page 2"),
        Arrays.asList("b page 1"), Arrays.asList("b page 2", "b page 3")), parts);
    // "View folder" of the result dialog opens the store folder in the explorer.
    click(alert(), AlertDialog.BUTTON_NEGATIVE);
    assertEquals(store.getPath(), subtitle(explorer));
    assertEquals(4, names(explorer).size());
  }

  /**
   * For an unreadable PDF the split ends in the cannot_save_file dialog, and no toast is shown.
   */
  @Test public void splitOfAnUnreadablePdfShowsOnlyTheError() throws Exception {
    Files.write(new File(docs, "bad.pdf").toPath(), "no pdf".getBytes(StandardCharsets.UTF_8));
    FileExplorerActivity explorer = explore(docs);
    row(explorer, "bad.pdf").performLongClick();
    explorer.findViewById(R.id.split_action).performClick();
    alert().findViewById(R.id.split_by_page).performClick();
    String error = explorer.getString(R.string.cannot_save_file);
    TestPdfs.waitFor(() -> message(ShadowDialog.getLatestDialog()).equals(error));
    assertEquals(0, ShadowToast.shownToastCount()); // no "done"
  }

  /**
   * The store folder is set to docs itself, so the merged file lands in the folder on screen and
   * the listing grows from three to four entries.
   */
  @Test public void viewFolderOfTheShownFolderReloadsIt() throws Exception {
    FileExplorerPreferences.newInstance(app).setSaveFilePath(docs.getPath());
    FileExplorerActivity explorer = explore(docs);
    row(explorer, "a.pdf").performLongClick();
    explorer.findViewById(R.id.merge_action).performClick();
    click(alert(), AlertDialog.BUTTON_POSITIVE);
    TestPdfs.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    assertEquals(4, names(explorer).size());
    // View folder on the folder already shown keeps the four entries, and a single back still
    // finishes the activity, so no extra history step is added.
    click(alert(), AlertDialog.BUTTON_NEGATIVE);
    assertEquals(4, names(explorer).size());
    explorer.onBackPressed();
    assertTrue(explorer.isFinishing());
  }

  /**
   * Each checkbox is toggled from its default: all files and hidden files turn on, file size turns
   * off.
   */
  @Test public void settingsAreSavedAndListed() throws Exception {
    FileExplorerActivity explorer = explore(docs);
    FileExplorerSettingsActivity settings = openSettings(explorer);
    ((CheckBox) settings.findViewById(R.id.show_all_files)).performClick();
    ((CheckBox) settings.findViewById(R.id.show_hidden_files)).performClick();
    ((CheckBox) settings.findViewById(R.id.show_file_size)).performClick();
    // The picker walks from the root into docs and then sub, and select writes that path into
    // path_info.
    settings.findViewById(R.id.path_chooser).performClick();
    Dialog picker = ShadowDialog.getLatestDialog();
    RecyclerView folders = picker.findViewById(R.id.fileList);
    TestPdfs.find(folders, "docs").performClick();
    TestPdfs.find(folders, "sub").performClick();
    picker.findViewById(R.id.select).performClick();
    String sub = new File(docs, "sub").getPath();
    assertEquals(sub, ((TextView) settings.findViewById(R.id.path_info)).getText().toString());
    shadowOf(settings).clickMenuItem(R.id.action_save_settings);
    assertTrue(settings.isFinishing());
    // The explorer started settings for a result; the test hands the settings' result code and
    // intent back to it by hand.
    shadowOf(explorer).receiveResult(shadowOf(explorer).getNextStartedActivity(),
        shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    // Hidden and non-PDF files now appear after the folder; ".hidden.pdf" sorts before "a.pdf"
    // because "." comes before letters.
    assertEquals(Arrays.asList("sub", ".hidden.pdf", "a.pdf", "b.pdf", "notes.txt"), names(explorer));
    assertEquals(View.GONE, row(explorer, "a.pdf").findViewById(R.id.file_size).getVisibility());
    // Reopened, the screen shows what was saved; saving it again keeps the store folder.
    settings = openSettings(explorer);
    assertTrue(((CheckBox) settings.findViewById(R.id.show_all_files)).isChecked());
    assertTrue(((CheckBox) settings.findViewById(R.id.show_hidden_files)).isChecked());
    assertFalse(((CheckBox) settings.findViewById(R.id.show_file_size)).isChecked());
    shadowOf(settings).clickMenuItem(R.id.action_save_settings);
    settings = openSettings(explorer);
    assertEquals(sub, ((TextView) settings.findViewById(R.id.path_info)).getText().toString());
  }

  /**
   * Leaving by home finishes with RESULT_CANCELED, and the checkbox change is not stored, as the
   * reopened screen shows.
   */
  @Test public void settingsLeftByHomeAreNotSaved() {
    FileExplorerActivity explorer = explore(docs);
    FileExplorerSettingsActivity settings = openSettings(explorer);
    ((CheckBox) settings.findViewById(R.id.show_all_files)).performClick();
    shadowOf(settings).clickMenuItem(android.R.id.home);
    assertTrue(settings.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
    assertFalse(((CheckBox) openSettings(explorer).findViewById(R.id.show_all_files)).isChecked());
  }

  /**
   * The picked folder must survive activity recreation before saving; saving then stores it as the
   * store path.
   */
  @Test public void settingsKeepThePickedFolderWhenRecreated() {
    ActivityController<FileExplorerSettingsActivity> controller =
        Robolectric.buildActivity(FileExplorerSettingsActivity.class).setup();
    Dialog picker = picker(controller.get());
    TestPdfs.find(picker.findViewById(R.id.fileList), "docs").performClick();
    picker.findViewById(R.id.select).performClick();
    FileExplorerSettingsActivity settings = controller.recreate().get();
    assertEquals(docs.getPath(), ((TextView) settings.findViewById(R.id.path_info)).getText().toString());
    shadowOf(settings).clickMenuItem(R.id.action_save_settings);
    assertEquals(docs.getPath(), FileExplorerPreferences.newInstance(app).getStorePath(app));
  }

  /**
   * A preselected path makes the picker open at that folder.
   */
  @Test public void pickerOpensTheStorageKeptAsDefault() {
    FileExplorerPreferences.newInstance(app).setPreselectedFilePath(docs.getPath());
    FileExplorerSettingsActivity settings =
        Robolectric.buildActivity(FileExplorerSettingsActivity.class).setup().get();
    Dialog picker = picker(settings);
    assertEquals(docs.getPath(), TestPdfs.text(picker, R.id.dir_path));
    // Phone memory picked without "use as default path": the next picker opens the root.
    picker.findViewById(R.id.memory_card_select).performClick();
    AlertDialog storage = alert();
    ((CheckBox) storage.findViewById(R.id.use_as_default_path)).setChecked(false);
    click(storage, AlertDialog.BUTTON_POSITIVE);
    picker.findViewById(R.id.cancel).performClick();
    assertEquals(root.getPath(), TestPdfs.text(picker(settings), R.id.dir_path));
  }

  /**
   * On a dialog that was never shown, switching the layout only flips the saved grid preference.
   */
  @Test public void pickerLayoutSwitchedBeforeShowingOnlyChangesThePreference() {
    FileExplorerPreferences preferences = FileExplorerPreferences.newInstance(app);
    boolean grid = preferences.getSelectFileGridLayout();
    new FilePickerDialog(app, new DialogProperties(), false).setGridOrListView();
    assertEquals(!grid, preferences.getSelectFileGridLayout());
  }

  /**
   * Rows are reused after going up and into another folder. With Glide paused, b.png's size is not
   * read yet, so its row must show empty text rather than a.png's "10 x 20 px".
   */
  @Test public void pickerRowShowsNoSizeOfTheImageItShowedBefore() throws Exception {
    assertTrue(new File(root, "x").mkdir() && new File(root, "y").mkdir());
    png(new File(root, "x/a.png"), 10, 20);
    png(new File(root, "y/b.png"), 30, 40);
    FileExplorerSettingsActivity settings =
        Robolectric.buildActivity(FileExplorerSettingsActivity.class).setup().get();
    Dialog picker = picker(settings);
    RecyclerView list = picker.findViewById(R.id.fileList);
    TestPdfs.find(list, "x").performClick();
    TestPdfs.waitFor(() -> "10 x 20 px".equals(size(TestPdfs.find(list, "a.png"))));
    Glide.with(settings).pauseRequests(); // as a scroll holds them: b.png's size is not read yet
    picker.findViewById(R.id.up_action).performClick();
    TestPdfs.find(list, "y").performClick();
    assertEquals("", size(TestPdfs.find(list, "b.png")));
  }

  /**
   * With the storage state unknown there is no primary root, and the storage list is empty.
   */
  @Test public void noSharedStorageGivesNoRoot() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
    assertNull(Utility.getPrimaryMemoryRootPath(app));
    assertTrue(Utility.getExternalStorageList(app).isEmpty());
  }

  /**
   * Writes a PNG of the given pixel size; only its dimensions matter to the size checks.
   */
  private static void png(File file, int width, int height) throws IOException {
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
  }

  /** The photo size a row shows. */
  private static String size(View row) {
    return ((TextView) row.findViewById(R.id.picture_size)).getText().toString();
  }

  /**
   * Opens the path chooser of the settings screen and returns the dialog it shows.
   */
  private static Dialog picker(FileExplorerSettingsActivity settings) {
    settings.findViewById(R.id.path_chooser).performClick();
    return TestPdfs.dialog();
  }

  /**
   * Builds the settings activity from the intent the explorer started for a result, since that
   * activity is not launched here on its own.
   */
  private FileExplorerSettingsActivity openSettings(FileExplorerActivity explorer) {
    shadowOf(explorer).clickMenuItem(R.id.action_settings);
    ShadowActivity.IntentForResult started = shadowOf(explorer).peekNextStartedActivityForResult();
    return Robolectric.buildActivity(FileExplorerSettingsActivity.class, started.intent).setup().get();
  }

  /**
   * Idles first so pending adapter changes are laid out before the list is read.
   */
  private RecyclerView list(FileExplorerActivity explorer) {
    shadowOf(Looper.getMainLooper()).idle();
    return explorer.findViewById(R.id.folders_list);
  }

  /** The names shown, in screen order. */
  private List<String> names(FileExplorerActivity explorer) {
    RecyclerView list = list(explorer);
    List<String> names = new ArrayList<>();
    // Reads only the child views currently attached, so it reports what is on screen, not the
    // whole adapter.
    for (int i = 0; i < list.getChildCount(); i++) {
      names.add(((TextView) list.getChildAt(i).findViewById(R.id.fname)).getText().toString());
    }
    return names;
  }

  /**
   * Changes the list it is given and returns that same list.
   */
  private static List<String> files(List<String> names) {
    names.remove("sub");
    return names;
  }

  private View row(FileExplorerActivity explorer, String name) {
    return TestPdfs.find(list(explorer), name);
  }

  /**
   * A row counts as selected when its file_selected mark is visible.
   */
  private boolean selected(FileExplorerActivity explorer, String name) {
    return row(explorer, name).findViewById(R.id.file_selected).getVisibility() == View.VISIBLE;
  }

  private static String subtitle(FileExplorerActivity explorer) {
    shadowOf(Looper.getMainLooper()).idle();
    return ((Toolbar) explorer.findViewById(R.id.toolbar)).getSubtitle().toString();
  }

  /**
   * Idles so a dialog posted by the last action is showing; the cast fails if the latest dialog is
   * not an AlertDialog.
   */
  private static AlertDialog alert() {
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertNotNull(dialog);
    return dialog;
  }
}
