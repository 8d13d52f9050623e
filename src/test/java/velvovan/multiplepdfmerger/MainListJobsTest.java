/*
 * Robolectric tests for the PDF merger's main list (SelectPdfActivity), grouped by job: adding,
 * receiving shares, merging, splitting, arranging, settings and the paid "gold" features. Most
 * tests fill the list through TestPdfs.openWith with PDFs made in the app's private "in" folder.
 * They then drive the list's buttons, row menus and dialogs, and read results back from the store
 * folder. The helpers names, parts and pages turn the list and the output files into plain string
 * lists for comparison, and waitForMessage waits out background work until a dialog with the
 * expected text appears.
 */
package velvovan.multiplepdfmerger;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.velvovan.android.purchase.preferences.PurchasePreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import velvovan.filemanagment.FileExplorerActivity;
import velvovan.filemanagment.OpenPdf;
import velvovan.filemanagment.preferences.FileExplorerPreferences;
import velvovan.filemanagment.utils.Utility;
import velvovan.filemanagment.view.FilePickerDialog;
import velvovan.testing.TestPdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velvovan.testing.TestPdfs.click;
import static velvovan.testing.TestPdfs.dialog;
import static velvovan.testing.TestPdfs.message;
import static velvovan.testing.TestPdfs.openWith;

/** The jobs of the main list: add, share, merge, split, arrange, settings and gold. */
@RunWith(RobolectricTestRunner.class)
public class MainListJobsTest {
  private Application app;
  /**
   * Source folder inside the app's private files dir, kept apart from the store folder so split
   * and merge output never mixes with the inputs.
   */
  private File in;
  /**
   * Where merge and split results are written, read once from preferences. parts and assertRefused
   * look here, so a test that changes the save path must read its result elsewhere.
   */
  private File store;

  @Before public void setUp() {
    app = TestPdfs.device();
    in = new File(app.getFilesDir(), "in");
    store = new File(FileExplorerPreferences.newInstance(app).getStorePath(app));
  }

  // Job 1: add PDFs

  @Test public void addFileWithInAppPickerAddsEveryMarkedFile() throws Exception {
    // The files go to the storage root, so the in-app picker lists them on opening.
    File root = Utility.getPrimaryMemoryRootPath(app);
    TestPdfs.make(root, "a", 1);
    TestPdfs.make(root, "b", 1);
    SelectPdfActivity activity = openWith();
    activity.findViewById(R.id.add_file).performClick();
    dialog().findViewById(R.id.custom_file_picker).performClick();
    Dialog picker = dialog();
    assertTrue(picker instanceof FilePickerDialog);
    RecyclerView files = picker.findViewById(R.id.fileList);
    TestPdfs.waitFor(() -> files.getChildCount() >= 2);
    // Only rows whose mark is visible are clicked, so rows without a mark cannot be toggled by
    // accident.
    for (int i = 0; i < files.getChildCount(); i++) {
      View mark = files.getChildAt(i).findViewById(R.id.file_mark);
      if (mark.getVisibility() == View.VISIBLE) {
        mark.performClick();
      }
    }
    picker.findViewById(R.id.select).performClick();
    assertEquals(Arrays.asList("a.pdf", "b.pdf"), names(activity));
    // Confirming the picker must also close it.
    assertFalse(picker.isShowing());
  }

  @Test public void addFileWithSystemPickerAddsItsResult() throws Exception {
    SelectPdfActivity activity = openWith();
    activity.findViewById(R.id.add_file).performClick();
    dialog().findViewById(R.id.native_file_picker).performClick();
    Intent request = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
    assertEquals("application/pdf", request.getType());
    Intent result = new Intent();
    // The first result carries two files as ClipData, and the second a single file as plain data.
    // Both must append to the list in the order received.
    result.setClipData(TestPdfs.clip(TestPdfs.make(in, "a", 1), TestPdfs.make(in, "b", 1)));
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
    result = new Intent().setData(Uri.fromFile(TestPdfs.make(in, "c", 1)));
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
    assertEquals(Arrays.asList("a.pdf", "b.pdf", "c.pdf"), names(activity));
  }

  @Test public void skipRemembersPickerAndEmptySelectionAddsNothing() {
    SelectPdfActivity activity = openWith();
    activity.findViewById(R.id.add_file).performClick();
    dialog().findViewById(R.id.custom_file_picker).performClick();
    Dialog picker = dialog();
    assertTrue(picker instanceof FilePickerDialog);
    // Confirming the picker with nothing marked must add nothing.
    picker.findViewById(R.id.select).performClick();
    activity.findViewById(R.id.add_file).performClick();
    Dialog popup = dialog();
    // Ticking skip before choosing the system picker makes later add_file clicks skip this popup.
    popup.findViewById(R.id.skip_select).performClick();
    popup.findViewById(R.id.native_file_picker).performClick();
    Intent request = shadowOf(activity).getNextStartedActivity();
    // A successful result without any data, and a cancelled one with a null intent, must both
    // leave the list empty.
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
    shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
    activity.findViewById(R.id.add_file).performClick();
    // No new dialog was shown: the latest dialog is still the old popup, while the system picker
    // request was started again.
    assertEquals(popup, dialog());
    assertEquals(Intent.ACTION_OPEN_DOCUMENT,
        shadowOf(activity).getNextStartedActivity().getAction());
    assertEquals(0, names(activity).size());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.add_photo_label).getVisibility());
    assertFalse(activity.findViewById(R.id.merge_action).isEnabled());
  }

  // Job 2: take PDFs from other apps

  @Test public void sharedPdfsAreListed() throws Exception {
    File a = TestPdfs.make(in, "a", 1);
    File b = TestPdfs.make(in, "b", 1);
    assertEquals(Arrays.asList("a.pdf", "b.pdf"),
        names(share(Intent.ACTION_SEND_MULTIPLE, "application/pdf", a, b)));
    assertEquals(Arrays.asList("a.pdf"), names(share(Intent.ACTION_SEND, "application/pdf", a)));
  }

  @Test public void shareOfAnotherTypeListsNothing() throws Exception {
    // The share carries a PDF, but the declared type is image/png, and that must be enough to list
    // nothing.
    SelectPdfActivity activity = share(Intent.ACTION_SEND, "image/png", TestPdfs.make(in, "a", 1));
    assertEquals(0, names(activity).size());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.add_photo_label).getVisibility());
  }

  // Job 3: merge

  @Test public void mergeWritesEveryPageInListOrder() throws Exception {
    // b with two pages is listed before a with three, so the merge must follow list order, not
    // name order.
    SelectPdfActivity activity = openWith(TestPdfs.make(in, "b", 2), TestPdfs.make(in, "a", 3));
    activity.findViewById(R.id.merge_action).performClick();
    AlertDialog warning = dialog();
    assertEquals(app.getString(R.string.merge_files_message), message(warning));
    warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AlertDialog done = waitForMessage(R.string.operation_was_successful);
    File[] merged = store.listFiles();
    assertEquals(1, merged.length);
    assertEquals(Arrays.asList("b page 1", "b page 2", "a page 1", "a page 2", "a page 3"),
        TestPdfs.pageTexts(merged[0]));
    // The positive button opens the merged file in OpenPdf, and the negative button opens the
    // store folder in the explorer.
    click(done, DialogInterface.BUTTON_POSITIVE);
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(OpenPdf.class.getName(), view.getComponent().getClassName());
    assertEquals(Uri.fromFile(merged[0]), view.getParcelableExtra("document_url"));
    click(done, DialogInterface.BUTTON_NEGATIVE);
    Intent folder = shadowOf(activity).getNextStartedActivity();
    assertEquals(FileExplorerActivity.class.getName(), folder.getComponent().getClassName());
    assertEquals(Uri.fromFile(store), folder.getData());
  }

  @Test public void mergeOfAFileThatIsNoPdfGivesTheMergeError() throws Exception {
    File text = new File(in, "notes.txt");
    in.mkdirs();
    java.nio.file.Files.write(text.toPath(), "no pdf".getBytes());
    // A text file renamed nowhere is placed after a real PDF, so the merge has to fail partway
    // through.
    SelectPdfActivity activity = openWith(TestPdfs.make(in, "a", 1), text);
    activity.findViewById(R.id.merge_action).performClick();
    ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitForMessage(R.string.merging_error);
  }

  // Job 4: split all listed files

  @Test public void splitAllByPageWritesTwoPartsOfEachFile() throws Exception {
    SelectPdfActivity activity = openWith(TestPdfs.make(in, "a", 3), TestPdfs.make(in, "b", 4));
    Dialog split = splitAll(activity);
    ((EditText) split.findViewById(R.id.pdf_page)).setText("3");
    split.findViewById(R.id.split_by_page).performClick();
    waitForMessage(R.string.operation_was_successful);
    assertEquals(Arrays.asList(pages("a", 1, 2), pages("a", 3, 3)), parts("a"));
    assertEquals(Arrays.asList(pages("b", 1, 2), pages("b", 3, 4)), parts("b"));
  }

  @Test public void splitAllByPercentageGivesTheRoundedShare() throws Exception {
    // Percentage splitting is a gold feature, so the test turns gold on first.
    PurchasePreferences.newInstance(app).setGoldenApp(true);
    SelectPdfActivity activity = openWith(TestPdfs.make(in, "a", 3), TestPdfs.make(in, "b", 5));
    Dialog split = splitAll(activity);
    split.findViewById(R.id.preselected_50).performClick();
    split.findViewById(R.id.split_by_percentage).performClick();
    waitForMessage(R.string.operation_was_successful);
    // A 50 percent share rounds up. For a, 1.5 of 3 pages gives 2, leaving 1. For b, 2.5 of 5
    // gives 3, leaving 2.
    assertEquals(Arrays.asList(pages("a", 1, 2), pages("a", 3, 3)), parts("a"));
    assertEquals(Arrays.asList(pages("b", 1, 3), pages("b", 4, 5)), parts("b"));
    // Reopening the dialog must show the preset 50 percent in the field.
    assertEquals("50.0", ((EditText) splitAll(activity).findViewById(R.id.pdf_percentage))
        .getText().toString());
  }

  @Test public void splitAllRefusesEmptyOrOutOfRangeField() throws Exception {
    PurchasePreferences.newInstance(app).setGoldenApp(true);
    SelectPdfActivity activity = openWith(TestPdfs.make(in, "a", 3));
    // Empty, zero and a lone minus are all refused as page numbers.
    for (String page : new String[] { "", "0", "-" }) {
      refused(splitAll(activity), R.id.pdf_page, page, R.id.split_by_page);
    }
    // Empty, 0, 101, 0.5 and a lone minus are all refused as percentages.
    for (String percent : new String[] { "", "0", "101", "0.5", "-" }) {
      refused(splitAll(activity), R.id.pdf_percentage, percent, R.id.split_by_percentage);
    }
  }

  // Job 5: split one listed file

  @Test public void splitOneFileAtAPage() throws Exception {
    SelectPdfActivity activity = openWith(TestPdfs.make(in, "a", 4), TestPdfs.make(in, "b", 2));
    AlertDialog split = splitOne(activity, 0);
    ((EditText) split.findViewById(R.id.pdf_page)).setText("3");
    click(split, DialogInterface.BUTTON_POSITIVE);
    waitForMessage(R.string.operation_was_successful);
    assertEquals(Arrays.asList(pages("a", 1, 2), pages("a", 3, 4)), parts("a"));
    // Only the chosen row is split, so b has no part files.
    assertEquals(0, parts("b").size());
  }

  @Test public void splitOneFileRefusesEmptyOrOutOfRangePage() throws Exception {
    SelectPdfActivity activity = openWith(TestPdfs.make(in, "a", 4));
    // a has four pages, so 5 lies past the end, and 0, empty and a minus are refused as well.
    for (String page : new String[] { "", "0", "5", "-" }) {
      AlertDialog split = splitOne(activity, 0);
      TestPdfs.enter(split.findViewById(R.id.pdf_page), page);
      click(split, DialogInterface.BUTTON_POSITIVE);
      assertRefused();
    }
  }

  @Test public void splitOfAFileThatIsNoPdfGivesOnlyTheError() throws Exception {
    File text = new File(in, "notes.txt");
    in.mkdirs();
    java.nio.file.Files.write(text.toPath(), "no pdf".getBytes());
    SelectPdfActivity activity = openWith(text);
    TestPdfs.rowMenu(activity, 0, R.id.action_split_file);
    click(dialog(), DialogInterface.BUTTON_POSITIVE);
    // The row-menu split of a non-PDF must show the save error and never the success message. The
    // split-all path is then checked the same way.
    assertOnlyTheSaveError();
    Dialog split = splitAll(activity);
    ((EditText) split.findViewById(R.id.pdf_page)).setText("1");
    split.findViewById(R.id.split_by_page).performClick();
    assertOnlyTheSaveError();
  }

  // Job 6: arrange

  @Test public void moveToPositionMovesTheItem() throws Exception {
    PurchasePreferences.newInstance(app).setGoldenApp(true);
    SelectPdfActivity activity =
        openWith(TestPdfs.make(in, "a", 1), TestPdfs.make(in, "b", 1), TestPdfs.make(in, "c", 1));
    TestPdfs.rowMenu(activity, 0, R.id.action_move_to_position);
    AlertDialog move = dialog();
    ((EditText) move.findViewById(R.id.pdf_position)).setText("3");
    click(move, DialogInterface.BUTTON_POSITIVE);
    assertEquals(Arrays.asList("b.pdf", "c.pdf", "a.pdf"), names(activity));
  }

  @Test public void moveWarnsForOneFileAndRefusesOutOfRange() throws Exception {
    PurchasePreferences.newInstance(app).setGoldenApp(true);
    SelectPdfActivity one = openWith(TestPdfs.make(in, "a", 1));
    TestPdfs.rowMenu(one, 0, R.id.action_move_to_position);
    // With a single file, moving is refused by a warning instead of a position dialog.
    assertEquals(app.getString(R.string.one_file_warining), message(dialog()));
    SelectPdfActivity two = openWith(TestPdfs.make(in, "a", 1), TestPdfs.make(in, "b", 1));
    // With two files only 1 and 2 are valid, so 0, 3, empty and a minus each give the invalid-data
    // toast and leave the order unchanged.
    for (String position : new String[] { "", "0", "3", "-" }) {
      TestPdfs.rowMenu(two, 0, R.id.action_move_to_position);
      AlertDialog move = dialog();
      TestPdfs.enter(move.findViewById(R.id.pdf_position), position);
      click(move, DialogInterface.BUTTON_POSITIVE);
      assertEquals(app.getString(R.string.invalid_data), ShadowToast.getTextOfLatestToast());
      assertEquals(Arrays.asList("a.pdf", "b.pdf"), names(two));
    }
  }

  @Test public void removeByMenuAndBySwipe() throws Exception {
    SelectPdfActivity activity =
        openWith(TestPdfs.make(in, "a", 1), TestPdfs.make(in, "b", 1), TestPdfs.make(in, "c", 1));
    // The row menu removes index 1, which is b.
    TestPdfs.rowMenu(activity, 1, R.id.action_remove);
    assertEquals(Arrays.asList("a.pdf", "c.pdf"), names(activity));
    RecyclerView list = activity.findViewById(R.id.pdf_list);
    // A swipe in either direction removes the row: START here takes a, and END below takes c.
    activity.itemTouchCallback.onSwiped(list.findViewHolderForAdapterPosition(0),
        ItemTouchHelper.START);
    assertEquals(Arrays.asList("c.pdf"), names(activity));
    activity.itemTouchCallback.onSwiped(list.findViewHolderForAdapterPosition(0),
        ItemTouchHelper.END);
    assertEmpty(activity);
  }

  @Test public void clearListEmptiesIt() throws Exception {
    SelectPdfActivity activity = openWith(TestPdfs.make(in, "a", 1), TestPdfs.make(in, "b", 1));
    shadowOf(activity).clickMenuItem(R.id.clear_list);
    assertEmpty(activity);
  }

  // Job 7: settings

  @Test public void settingsAreSavedOnBackShownAgainAndUsedByMerge() throws Exception {
    File folder = new File(Utility.getPrimaryMemoryRootPath(app), "merged");
    folder.mkdirs();
    SelectPdfActivity activity = openWith(TestPdfs.make(in, "a", 1), TestPdfs.make(in, "b", 1));
    shadowOf(activity).clickMenuItem(R.id.action_settings);
    Intent open = shadowOf(activity).getNextStartedActivity();
    // The settings activity is built from the exact intent the main list started.
    SettingsActivity settings =
        Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
    settings.findViewById(R.id.path_chooser).performClick();
    Dialog picker = dialog();
    RecyclerView files = picker.findViewById(R.id.fileList);
    TestPdfs.waitFor(() -> files.getChildCount() > 0);
    for (int i = 0; i < files.getChildCount(); i++) {
      View item = files.getChildAt(i);
      // Only the row named "merged" is clicked, so that folder is chosen as the save path.
      if ("merged".equals(((TextView) item.findViewById(R.id.fname)).getText().toString())) {
        item.performClick();
      }
    }
    picker.findViewById(R.id.select).performClick();
    // Each of the three boxes is clicked once. On reopening, the loop expects the first two
    // checked and the third unchecked.
    int[] boxes = { R.id.use_native_picker, R.id.render_preview_pages, R.id.show_popup_file_picker };
    for (int box : boxes) {
      settings.findViewById(box).performClick();
    }
    // Back saves the settings and finishes the activity.
    settings.onBackPressed();
    assertTrue(settings.isFinishing());
    // Reopening twice checks that a reopen followed by back keeps the saved values unchanged.
    for (int i = 0; i < 2; i++) {
      settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
      assertEquals(folder.getPath(),
          ((TextView) settings.findViewById(R.id.path_info)).getText().toString());
      for (int b = 0; b < boxes.length; b++) {
        assertEquals(b < 2, ((CheckBox) settings.findViewById(boxes[b])).isChecked());
      }
      settings.onBackPressed();
    }
    activity.findViewById(R.id.merge_action).performClick();
    click(dialog(), DialogInterface.BUTTON_POSITIVE);
    waitForMessage(R.string.operation_was_successful);
    // The merge now writes into the chosen folder, not into store, and the two one-page inputs
    // give two pages.
    assertEquals(2, TestPdfs.pageTexts(folder.listFiles()[0]).size());
  }

  // Job 8: gold

  @Test public void freeUserGetsThePurchasePopupAndBuyFails() throws Exception {
    SelectPdfActivity activity = openWith(TestPdfs.make(in, "a", 1), TestPdfs.make(in, "b", 1));
    // Without gold, move-to-position opens the activity's purchase popup instead of the position
    // dialog.
    TestPdfs.rowMenu(activity, 0, R.id.action_move_to_position);
    AlertDialog popup = dialog();
    assertEquals(activity.popupPurchase, popup);
    assertTrue(popup.isShowing());
    popup.dismiss();
    RecyclerView list = activity.findViewById(R.id.pdf_list);
    // Dragging rows is also gold-only: the drag must bring the popup back and leave the order as
    // it was.
    activity.itemTouchCallback.onMove(list, list.findViewHolderForAdapterPosition(0),
        list.findViewHolderForAdapterPosition(1));
    assertTrue(popup.isShowing());
    assertEquals(Arrays.asList("a.pdf", "b.pdf"), names(activity));
    // Buying fails with a network error in the test environment, and gold stays off.
    click(popup, DialogInterface.BUTTON_POSITIVE);
    assertPurchaseError();

    // For a free user the percentage controls are disabled and the purchase view is visible. Its
    // buy button must fail the same way and close the split dialog.
    Dialog split = splitAll(activity);
    assertFalse(split.findViewById(R.id.pdf_percentage).isEnabled());
    assertFalse(split.findViewById(R.id.preselected_50).isEnabled());
    assertEquals(View.VISIBLE, split.findViewById(R.id.purchase_view).getVisibility());
    split.findViewById(R.id.buy_golden_app).performClick();
    assertPurchaseError();
    assertFalse(split.isShowing());
  }

  // Helpers

  private SelectPdfActivity share(String action, String type, File... files) {
    Intent intent = new Intent(action).setType(type);
    intent.setClipData(TestPdfs.clip(files));
    // ShareActivity only hands the files on: it must finish at once and start SelectPdfActivity.
    Activity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    assertTrue(share.isFinishing());
    return TestPdfs.next(share, SelectPdfActivity.class);
  }

  private Dialog splitAll(SelectPdfActivity activity) {
    activity.findViewById(R.id.split_pdf).performClick();
    return dialog();
  }

  /**
   * Waits until pdf_page_info no longer contains a hyphen, so callers type a page only after that
   * text has been updated.
   */
  private AlertDialog splitOne(SelectPdfActivity activity, int position) {
    TestPdfs.rowMenu(activity, position, R.id.action_split_file);
    AlertDialog split = dialog();
    TextView info = split.findViewById(R.id.pdf_page_info);
    TestPdfs.waitFor(() -> !info.getText().toString().contains("-"));
    return split;
  }

  private void refused(Dialog dialog, int field, String text, int button) {
    TestPdfs.enter(dialog.findViewById(field), text);
    dialog.findViewById(button).performClick();
    assertRefused();
  }

  /**
   * Idling first lets the posted toast appear. store counts as untouched when it is missing (list
   * returns null) or empty.
   */
  private void assertRefused() {
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(app.getString(R.string.invalid_data), ShadowToast.getTextOfLatestToast());
    assertTrue(store.list() == null || store.list().length == 0);
  }

  private void assertOnlyTheSaveError() {
    // Waits for the save-error dialog and dismisses it. ShadowDialog then yields every dialog
    // shown in the test, none of which may be the success message.
    waitForMessage(R.string.cannot_save_file).dismiss();
    for (Dialog shown : ShadowDialog.getShownDialogs()) {
      assertFalse(message(shown).equals(app.getString(R.string.operation_was_successful)));
    }
  }

  private void assertPurchaseError() {
    // The expected text is the purchase-error label followed directly by the network-error text.
    assertEquals(app.getString(R.string.error_purchase_label) + app.getString(R.string.error_network),
        message(dialog()));
    assertFalse(PurchasePreferences.newInstance(app).getGoldApp());
  }

  /**
   * An empty list must show the add hint and disable both merge and split.
   */
  private static void assertEmpty(Activity activity) {
    assertEquals(0, names(activity).size());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.add_photo_label).getVisibility());
    assertFalse(activity.findViewById(R.id.merge_action).isEnabled());
    assertFalse(activity.findViewById(R.id.split_pdf).isEnabled());
  }

  /** The page texts of each split part of the named file, part 1 first. */
  private List<List<String>> parts(String name) throws Exception {
    List<List<String>> parts = new ArrayList<>();
    // Matches only this file's parts by the name prefix and "_part_". The lexicographic sort puts
    // part 1 before part 2, and the result is empty when no part was written.
    String[] files = store.list((dir, file) -> file.startsWith(name + "_part_"));
    Arrays.sort(files);
    for (String file : files) {
      parts.add(TestPdfs.pageTexts(new File(store, file)));
    }
    return parts;
  }

  /**
   * For example, pages("a", 1, 2) gives ["a page 1", "a page 2"], the texts of the matching
   * TestPdfs pages. A from greater than to gives an empty list.
   */
  private static List<String> pages(String name, int from, int to) {
    List<String> pages = new ArrayList<>();
    for (int i = from; i <= to; i++) {
      pages.add(name + " page " + i);
    }
    return pages;
  }

  /** The names the list shows, in order. */
  private static List<String> names(Activity activity) {
    RecyclerView list = activity.findViewById(R.id.pdf_list);
    // Waits for the pending layout to finish, so the visible children reflect the latest changes
    // to the list.
    TestPdfs.waitFor(() -> !list.isLayoutRequested());
    List<String> names = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      names.add(((TextView) list.getChildAt(i).findViewById(R.id.pdf_name_label)).getText()
          .toString());
    }
    // Only visible children are read, so this check fails if the adapter holds rows that are not
    // laid out, rather than returning a shortened list.
    assertEquals(list.getAdapter().getItemCount(), names.size());
    return names;
  }

  private AlertDialog waitForMessage(int message) {
    // The latest dialog must be both showing and carrying that message, because background work
    // can show other dialogs first.
    TestPdfs.waitFor(() -> dialog().isShowing()
        && message(dialog()).equals(app.getString(message)));
    return dialog();
  }
}
