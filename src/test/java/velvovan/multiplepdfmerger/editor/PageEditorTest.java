/*
 * Robolectric tests of the page editor, reached from the list's "edit" or its row menu. They leave
 * pages out and restore them, select several pages, move them, extract pages or text, split, and
 * merge. Then they check page texts of the saved PDFs, grid labels, toasts, dialogs and files in
 * the save folder. Robolectric does not launch activities by itself, so started() takes the
 * for-result intent, builds the target on a copy, and keeps the intent in request. back() and the
 * tests' receiveResult calls reuse request, so each result must follow the started() call for its
 * screen. Moving pages needs the golden purchase state.
 */
package velvovan.multiplepdfmerger.editor;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velvovan.testing.TestPdfs.message;
import static velvovan.testing.TestPdfs.openWith;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ActionMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.velvovan.android.purchase.preferences.PurchasePreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import velvovan.filemanagment.FileExplorerActivity;
import velvovan.filemanagment.OpenPdf;
import velvovan.filemanagment.OpenTextFile;
import velvovan.multiplepdfmerger.R;
import velvovan.multiplepdfmerger.SelectPdfActivity;
import velvovan.pdfpageeditor.preferences.PdfPreferences;
import velvovan.testing.TestPdfs;

/** The page editor, started from the list's "edit" as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class PageEditorTest {
  private Application app;
  private File dir;
  /**
   * The latest for-result intent taken by started(), replayed when a result is handed back to its
   * caller.
   */
  private Intent request;

  @Before public void setUp() {
    app = TestPdfs.device();
    dir = new File(app.getCacheDir(), "in");
  }

  /** Starts the screen the activity asked for with a result, as a device would: on a copy. */
  private <T extends Activity> T started(Activity from, Class<T> type) {
    // Takes the for-result launch, then also consumes the next plain started intent. That way a
    // later getNextStartedActivity, as in viewFile, returns a launch made after this one.
    request = shadowOf(from).getNextStartedActivityForResult().intent;
    shadowOf(from).getNextStartedActivity();
    assertEquals(type.getName(), request.getComponent().getClassName());
    // The target is built on a copy of the request, so the kept request is not the intent object
    // the new activity holds.
    return Robolectric.buildActivity(type, new Intent(request)).setup().get();
  }

  /** Clicks "edit" on row i and waits for the editor's pages. */
  private FileSelectActivity edit(SelectPdfActivity list, int i, int pages) {
    row(list.findViewById(R.id.pdf_list), i).findViewById(R.id.edit_button).performClick();
    return loaded(started(list, FileSelectActivity.class), pages);
  }

  /**
   * One generated file, named "d", with the given page count, edited from row 0.
   */
  private FileSelectActivity edit(int pages) throws Exception {
    return edit(openWith(TestPdfs.make(dir, "d", pages)), 0, pages);
  }

  private static FileSelectActivity loaded(FileSelectActivity editor, int pages) {
    RecyclerView grid = editor.findViewById(R.id.image_list);
    // With zero pages, as for an unreadable file, an empty grid already meets the wait.
    TestPdfs.waitFor(() -> grid.getChildCount() == pages);
    return editor;
  }

  private static View row(RecyclerView list, int i) {
    // Row i must be laid out; otherwise findViewHolderForAdapterPosition gives no holder.
    return list.findViewHolderForAdapterPosition(i).itemView;
  }

  /** The file name the list shows in row i. */
  private static String name(SelectPdfActivity list, int i) {
    // The condition is always true, so only waitFor's single pass runs before the row is read.
    TestPdfs.waitFor(() -> true);
    View row = row(list.findViewById(R.id.pdf_list), i);
    return ((TextView) row.findViewById(R.id.pdf_name_label)).getText().toString();
  }

  private static View page(Activity editor, int i) {
    TestPdfs.waitFor(() -> true);
    return row(editor.findViewById(R.id.image_list), i);
  }

  private static boolean out(Activity editor, int i) {
    // A page counts as left out while its removed mark is visible.
    return page(editor, i).findViewById(R.id.page_removed).getVisibility() == View.VISIBLE;
  }

  /** Picks an item of page i's "more" menu. */
  private static void more(Activity editor, int i, int item) {
    page(editor, i).findViewById(R.id.more_button).performClick();
    TestPdfs.pick(item);
  }

  /** The dialog on screen, once it shows. */
  private static AlertDialog dialog() {
    TestPdfs.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
        && ShadowDialog.getLatestDialog().isShowing());
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /** Types into the page dialog on screen (TestPdfs.enter) and presses its OK. */
  private static void enter(String page) {
    AlertDialog dialog = dialog();
    TestPdfs.enter(dialog.findViewById(R.id.pdf_page), page);
    dialog.getButton(BUTTON_POSITIVE).performClick();
    TestPdfs.waitFor(() -> !dialog.isShowing());
  }

  /** Feeds the finished editor's result back to the list; returns the file it names. */
  private File back(SelectPdfActivity list, Activity editor) {
    // The editor must finish with result data. The list receives it under the kept request, as the
    // platform would deliver it.
    TestPdfs.waitFor(editor::isFinishing);
    Intent result = shadowOf(editor).getResultIntent();
    shadowOf(list).receiveResult(request, shadowOf(editor).getResultCode(), result);
    return new File(result.getData().getPath());
  }

  private List<String> save(FileSelectActivity editor) throws Exception {
    editor.findViewById(R.id.save_action).performClick();
    TestPdfs.waitFor(editor::isFinishing);
    // Unlike back(), the result is not delivered to the list; only the saved file's page texts are
    // returned.
    return TestPdfs.pageTexts(new File(shadowOf(editor).getResultIntent().getData().getPath()));
  }

  /** Presses "view file" on the result dialog; returns the intent of the viewer it opens. */
  private static Intent viewFile(Activity editor) {
    dialog().getButton(BUTTON_POSITIVE).performClick();
    TestPdfs.waitFor(() -> true);
    return shadowOf(editor).getNextStartedActivity();
  }

  private File[] saved(String part) {
    // Returns null when the save folder does not exist, which the split test relies on.
    return new File(PdfPreferences.newInstance(app).getSavePdfFilePath(app))
        .listFiles((d, name) -> name.contains(part));
  }

  private static ActionMode mode(FileSelectActivity editor) {
    // A private field, read by reflection; it is null whenever multi-select is not active.
    return ReflectionHelpers.getField(editor, "actionMode");
  }

  private static String shownText(Intent intent) throws Exception {
    assertEquals(OpenTextFile.class.getName(), intent.getComponent().getClassName());
    OpenTextFile viewer = Robolectric.buildActivity(OpenTextFile.class, intent).setup().get();
    String shown = ((TextView) viewer.findViewById(R.id.text_view)).getText().toString();
    // The viewer must show the file's exact contents. The trimmed text is returned for the
    // caller's own check.
    assertEquals(new String(Files.readAllBytes(new File(intent.getData().getPath()).toPath())),
        shown);
    return shown;
  }

  private static List<String> labels(Activity editor, int pages) {
    List<String> labels = new ArrayList<>();
    for (int i = 0; i < pages; i++) {
      labels.add(((TextView) page(editor, i).findViewById(R.id.page_number)).getText().toString());
    }
    return labels;
  }

  @Test public void editSavesIncludedPagesAndReplacesListEntry() throws Exception {
    SelectPdfActivity list = openWith(TestPdfs.make(dir, "a", 1), TestPdfs.make(dir, "b", 3));
    // Row 1 is "b" with three pages. Leaving page 2 out, saving and going back must give pages 1
    // and 3, under the list's row 1.
    FileSelectActivity editor = edit(list, 1, 3);
    page(editor, 1).findViewById(R.id.remove_page).performClick();
    editor.findViewById(R.id.save_action).performClick();
    File saved = back(list, editor);
    assertEquals(asList("b page 1", "b page 3"), TestPdfs.pageTexts(saved));
    assertEquals(saved.getName(), name(list, 1));
  }

  @Test public void unreadableFileShowsErrorAndBackKeepsListEntry() throws Exception {
    File broken = new File(dir, "broken.pdf");
    dir.mkdirs();
    Files.write(broken.toPath(), "not a pdf".getBytes());
    SelectPdfActivity list = openWith(broken);
    // An unreadable file loads zero pages, shows the rendering error dialog, and disables save.
    FileSelectActivity editor = edit(list, 0, 0);
    assertEquals(app.getString(R.string.error_in_rendering_files), message(dialog()));
    assertEquals(View.VISIBLE, editor.findViewById(R.id.add_photo_label).getVisibility());
    assertFalse(editor.findViewById(R.id.save_action).isEnabled());
    editor.onBackPressed();
    // Back yields no result data, yet the list keeps the original entry.
    shadowOf(list).receiveResult(request, shadowOf(editor).getResultCode(), null);
    assertEquals("broken.pdf", name(list, 0));
  }

  @Test public void pagesAreLeftOutAndRestoredByButtonMenuAndPageScreen() throws Exception {
    FileSelectActivity editor = edit(4);
    // The remove button toggles: a second press brings page index 0 back in.
    page(editor, 0).findViewById(R.id.remove_page).performClick();
    assertTrue(out(editor, 0));
    page(editor, 0).findViewById(R.id.remove_page).performClick();
    assertFalse(out(editor, 0));
    more(editor, 1, R.id.action_remove_page);
    assertTrue(out(editor, 1));
    page(editor, 2).performClick();
    OpenPageActivity screen = started(editor, OpenPageActivity.class);
    TextView remove = screen.findViewById(R.id.remove_page);
    assertEquals(screen.getString(R.string.remove_page_label), remove.getText().toString());
    // Removing on the page screen reaches the grid only through the result handed back to the
    // editor.
    remove.performClick();
    shadowOf(editor).receiveResult(request, shadowOf(screen).getResultCode(),
        shadowOf(screen).getResultIntent());
    assertTrue(out(editor, 2));
    PurchasePreferences.newInstance(app).setGoldenApp(true);
    // Trace: out marks are index 1 (page 2) and index 2 (page 3). Moving index 3 to position 1
    // gives the order 4, 1, 2, 3, so the page screen below opens page 4.
    more(editor, 3, R.id.action_move_to_page);
    enter("1");
    page(editor, 0).performClick();
    screen = started(editor, OpenPageActivity.class);
    assertEquals(app.getString(R.string.pdf_page, "4"),
        screen.getSupportActionBar().getTitle().toString());
    screen.findViewById(R.id.save_action).performClick();
    // OK on the save dialog leads to a second dialog. Waiting for it makes sure the save finished
    // before the folder is listed.
    dialog().getButton(BUTTON_POSITIVE).performClick();
    dialog();
    assertEquals(1, saved("_page_3__").length);
    screen.findViewById(R.id.page_extract).performClick();
    dialog().getButton(BUTTON_POSITIVE).performClick();
    Uri extracted = viewFile(screen).getParcelableExtra(OpenPdf.DOCUMENT_URL);
    assertEquals(asList("d page 4"), TestPdfs.pageTexts(new File(extracted.getPath())));
    // Removing page 4 here gives out marks at index 0 (page 4), 2 (page 2) and 3 (page 3), so only
    // page 1 is saved.
    screen.findViewById(R.id.remove_page).performClick();
    shadowOf(editor).receiveResult(request, shadowOf(screen).getResultCode(),
        shadowOf(screen).getResultIntent());
    assertTrue(out(editor, 0) && !out(editor, 1) && out(editor, 3));
    assertEquals(asList("d page 1"), save(editor));
  }

  @Test public void longPressSelectsAndMenuActsOnAllSelected() throws Exception {
    FileSelectActivity editor = edit(4);
    // After a long press, plain clicks add pages to the selection instead of opening the page
    // screen.
    page(editor, 0).performLongClick();
    page(editor, 1).performClick();
    page(editor, 2).performClick();
    assertNull(shadowOf(editor).getNextStartedActivity());
    assertEquals(View.VISIBLE, page(editor, 2).findViewById(R.id.page_selected).getVisibility());
    mode(editor).getMenu().performIdentifierAction(R.id.menu_remove, 0);
    assertTrue(out(editor, 0) && out(editor, 1) && out(editor, 2) && !out(editor, 3));
    // A left-out page can start a new selection. menu_add brings pages 2 and 4 back in and ends
    // multi-select, so the save has pages 2 and 4 while pages 1 and 3 stay out.
    page(editor, 1).performLongClick();
    page(editor, 3).performClick();
    mode(editor).getMenu().performIdentifierAction(R.id.menu_add, 0);
    assertNull(mode(editor));
    assertEquals(asList("d page 2", "d page 4"), save(editor));
  }

  @Test public void emptySelectionEndsMultiSelect() throws Exception {
    FileSelectActivity editor = edit(2);
    page(editor, 1).performLongClick();
    // Deselecting the only selected page ends multi-select, so the next click opens the page
    // screen again.
    page(editor, 1).performClick();
    assertNull(mode(editor));
    page(editor, 1).performClick();
    started(editor, OpenPageActivity.class);
  }

  @Test public void goldUserMovesPagesAndSaveKeepsOrder() throws Exception {
    PurchasePreferences.newInstance(app).setGoldenApp(true);
    FileSelectActivity editor = edit(4);
    // Trace: moving index 3 to 1 gives 4, 1, 2, 3, then moving index 1 to 4 gives 4, 2, 3, 1. The
    // labels keep the original page numbers.
    more(editor, 3, R.id.action_move_to_page);
    enter("1");
    more(editor, 1, R.id.action_move_to_page);
    enter("4");
    assertEquals(asList("4", "2", "3", "1"), labels(editor, 4));
    assertEquals(asList("d page 4", "d page 2", "d page 3", "d page 1"), save(editor));
    editor = edit(4);
    // Trace: 1, 2, 3, 4 becomes 2, 3, 1, 4, then 3, 2, 1, 4, then 1, 3, 2, 4. Leaving out index 1
    // (page 3) saves pages 1, 2 and 4.
    more(editor, 0, R.id.action_move_to_page);
    enter("3");
    more(editor, 0, R.id.action_move_to_page);
    enter("2");
    more(editor, 2, R.id.action_move_to_page);
    enter("1");
    assertEquals(asList("1", "3", "2", "4"), labels(editor, 4));
    page(editor, 1).findViewById(R.id.remove_page).performClick();
    assertEquals(asList("d page 1", "d page 2", "d page 4"), save(editor));
  }

  @Test public void moveIsRefusedForFreeUserAndPageOutOfRange() throws Exception {
    FileSelectActivity editor = edit(3);
    more(editor, 0, R.id.action_move_to_page);
    // For a free user, move opens the purchase popup, which the test dismisses before the golden
    // attempts.
    assertTrue(editor.popupPurchase.isShowing());
    editor.popupPurchase.dismiss();
    PurchasePreferences.newInstance(app).setGoldenApp(true);
    more(editor, 0, R.id.action_move_to_page);
    // Position 4 is past the three pages, so it is refused with a toast.
    enter("4");
    assertEquals(app.getString(R.string.invalid_data), ShadowToast.getTextOfLatestToast());
    // The number keyboard's "-" leaves the text as it is, and Android then hides its error.
    more(editor, 0, R.id.action_move_to_page);
    enter("4-");
    more(editor, 0, R.id.action_move_to_page);
    enter("-");
    assertEquals(asList("1", "2", "3"), labels(editor, 3));
  }

  @Test public void extractsPageAndTextsAndOpensEach() throws Exception {
    FileSelectActivity editor = edit(3);
    // Extraction writes a one-page PDF and its result dialog offers to open it in OpenPdf.
    more(editor, 1, R.id.action_extract_page);
    Intent pdf = viewFile(editor);
    assertEquals(OpenPdf.class.getName(), pdf.getComponent().getClassName());
    Uri extracted = pdf.getParcelableExtra(OpenPdf.DOCUMENT_URL);
    assertEquals(asList("d page 2"), TestPdfs.pageTexts(new File(extracted.getPath())));
    // Extracting one page's text, or copying the whole document's text, opens the text viewer on a
    // new file.
    more(editor, 2, R.id.extract_text_only);
    assertEquals("d page 3", shownText(viewFile(editor)).trim());
    shadowOf(editor).clickMenuItem(R.id.copy_pdf_text);
    assertEquals("d page 1\nd page 2\nd page 3", shownText(viewFile(editor)).trim());
    PurchasePreferences.newInstance(app).setGoldenApp(true);
    more(editor, 2, R.id.action_move_to_page);
    enter("1");
    // After page 3 moves to the front, index 0 extracts page 3, so extraction follows the grid's
    // current order.
    more(editor, 0, R.id.action_extract_page);
    extracted = viewFile(editor).getParcelableExtra(OpenPdf.DOCUMENT_URL);
    assertEquals(asList("d page 3"), TestPdfs.pageTexts(new File(extracted.getPath())));
    more(editor, 0, R.id.extract_text_only);
    assertEquals("d page 3", shownText(viewFile(editor)).trim());
    assertEquals(asList(), TestPdfs.openCopies());
  }

  @Test public void extractResultOffersTheSaveFolder() throws Exception {
    FileSelectActivity editor = edit(2);
    more(editor, 0, R.id.action_extract_page);
    // The negative button opens the file explorer on the folder that holds the extracted file.
    dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    TestPdfs.waitFor(() -> true);
    Intent folder = shadowOf(editor).getNextStartedActivity();
    assertEquals(FileExplorerActivity.class.getName(), folder.getComponent().getClassName());
    assertEquals(saved("_page_0")[0].getParent(), folder.getData().getPath());
  }

  @Test public void splitWritesTwoPartsDividedAtTheChosenPage() throws Exception {
    FileSelectActivity editor = edit(5);
    editor.findViewById(R.id.split_document).performClick();
    // Splitting five pages at 3 gives a first part with pages 1-3 and a second with pages 4 and 5.
    // The result dialog must show before the files are read.
    enter("3");
    dialog();
    assertEquals(asList("d page 1", "d page 2", "d page 3"),
        TestPdfs.pageTexts(saved("_part_1")[0]));
    assertEquals(asList("d page 4", "d page 5"),
        TestPdfs.pageTexts(saved("_part_2")[0]));
    assertEquals(asList(), TestPdfs.openCopies());
  }

  @Test public void splitIsRefusedForOnePageAndPageOutOfRange() throws Exception {
    SelectPdfActivity list = openWith(TestPdfs.make(dir, "one", 1), TestPdfs.make(dir, "d", 3));
    FileSelectActivity editor = edit(list, 0, 1);
    // A one-page file cannot be split; the menu item only shows a warning toast.
    shadowOf(editor).clickMenuItem(R.id.action_file_split);
    assertEquals(app.getString(R.string.only_one_page_warning), ShadowToast.getTextOfLatestToast());
    editor = edit(list, 1, 3);
    editor.findViewById(R.id.split_document).performClick();
    enter("4");
    assertEquals(app.getString(R.string.invalid_data), ShadowToast.getTextOfLatestToast());
    editor.findViewById(R.id.split_document).performClick();
    enter("-");
    // A null listing means the save folder was never created, so neither refused split wrote a
    // part.
    assertNull(saved("_part_"));
  }

  @Test public void mergeAppendsPickedFileAndReturnsToList() throws Exception {
    SelectPdfActivity list = openWith(TestPdfs.make(dir, "a", 2));
    // This time the editor is opened from the row menu rather than the edit button.
    TestPdfs.rowMenu(list, 0, R.id.edit_file);
    FileSelectActivity editor = loaded(started(list, FileSelectActivity.class), 2);
    editor.findViewById(R.id.merge_button).performClick();
    dialog().findViewById(R.id.native_file_picker).performClick();
    Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
    // The picked one-page file "z" is appended after a's two pages. The editor then finishes, and
    // the list's row shows the merged file.
    shadowOf(editor).receiveResult(pick, Activity.RESULT_OK,
        new Intent().setData(Uri.fromFile(TestPdfs.make(dir, "z", 1))));
    File merged = back(list, editor);
    assertEquals(asList("a page 1", "a page 2", "z page 1"), TestPdfs.pageTexts(merged));
    assertEquals(merged.getName(), name(list, 0));
  }

  @Test public void mergeRemembersPickerAndRefusesUnreadablePick() throws Exception {
    FileSelectActivity editor = edit(2);
    editor.findViewById(R.id.merge_button).performClick();
    AlertDialog popup = dialog();
    ((CheckBox) popup.findViewById(R.id.skip_select)).setChecked(true);
    popup.findViewById(R.id.native_file_picker).performClick();
    File broken = new File(dir, "broken.pdf");
    Files.write(broken.toPath(), "not a pdf".getBytes());
    shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent,
        Activity.RESULT_OK, new Intent().setData(Uri.fromFile(broken)));
    // An unreadable pick is refused with an error dialog instead of a merge.
    assertEquals(app.getString(R.string.cannot_merge_files), message(dialog()));
    editor.findViewById(R.id.merge_button).performClick();
    Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
    // Cancelling the picker leaves the editor open.
    shadowOf(editor).receiveResult(pick, Activity.RESULT_CANCELED, null);
    TestPdfs.waitFor(() -> true);
    assertFalse(editor.isFinishing());
    // The old error dialog is dismissed so that dialog() below waits for the new error instead of
    // returning this one at once.
    dialog().dismiss();
    // The save path points into a "gone" folder that this test never creates, so the merge of a
    // valid file fails and the editor stays open.
    PdfPreferences.newInstance(app).setPdfFilePath(new File(dir, "gone/out").getPath());
    editor.findViewById(R.id.merge_button).performClick();
    shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent,
        Activity.RESULT_OK, new Intent().setData(Uri.fromFile(TestPdfs.make(dir, "z", 1))));
    assertEquals(app.getString(R.string.cannot_merge_files), message(dialog()));
    assertFalse(editor.isFinishing());
  }
}
