package velvovan.testing;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import velvovan.filemanagment.FileExplorerActivity;
import velvovan.filemanagment.utils.Utility;
import velvovan.multiplepdfmerger.R;
import velvovan.multiplepdfmerger.SelectPdfActivity;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device, PDFs the tests make and read back, waiting for the app's background work, and
 * the steps through screens that several tests take. */
public final class TestPdfs {
  /** Page sizes in points, used in turn: A4, a wide page and a narrow one. */
  public static final int[][] SIZES = { { 595, 842 }, { 400, 300 }, { 300, 500 } };

  private TestPdfs() {
  }

  /**
   * Prepares the device as a phone has it: PDFBox's fonts, the storage permissions granted (as
   * the user answering the prompt), shared storage mounted with the app's primary root as its
   * root (the file provider's external-path), and the provider's statically cached roots cleared.
   */
  public static Application device() {
    Application app = RuntimeEnvironment.getApplication();
    PDFBoxResourceLoader.init(app);
    shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
    ShadowEnvironment.setExternalStorageDirectory(Utility.getPrimaryMemoryRootPath(app).toPath());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    return app;
  }

  /** The files as the ClipData that "open with", a share or a picker hands over. */
  public static ClipData clip(File... files) {
    ClipData clip = ClipData.newRawUri("pdfs", Uri.fromFile(files[0]));
    for (int i = 1; i < files.length; i++) {
      clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
    }
    return clip;
  }

  /** The list screen as "open with" starts it with these PDFs (none: a plain start), rows shown. */
  public static SelectPdfActivity openWith(File... pdfs) {
    Intent intent = new Intent();
    if (pdfs.length > 0) {
      intent.setAction(Intent.ACTION_VIEW);
      intent.setClipData(clip(pdfs));
    }
    SelectPdfActivity list =
        Robolectric.buildActivity(SelectPdfActivity.class, intent).setup().get();
    RecyclerView rows = list.findViewById(R.id.pdf_list);
    waitFor(() -> rows.getChildCount() == pdfs.length);
    return list;
  }

  /** The file explorer opened at the folder, as "view folder" opens it. */
  public static FileExplorerActivity explore(File folder) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileExplorerActivity.class)
        .setData(Uri.fromFile(folder));
    FileExplorerActivity explorer =
        Robolectric.buildActivity(FileExplorerActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return explorer;
  }

  /** Starts the screen the activity started last, with the intent it started it with. */
  public static <T extends Activity> T next(Activity from, Class<T> type) {
    return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
  }

  /** Picks an item of the "more" menu of row i of the list screen. */
  public static void rowMenu(Activity list, int i, int item) {
    RecyclerView rows = list.findViewById(R.id.pdf_list);
    rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.moreButton).performClick();
    pick(item);
  }

  /** Picks an item of the popup menu shown last. */
  public static void pick(int item) {
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
  }

  /** The dialog shown last, once the main looper is idle. */
  @SuppressWarnings("unchecked")
  public static <T extends Dialog> T dialog() {
    shadowOf(Looper.getMainLooper()).idle();
    return (T) ShadowDialog.getLatestDialog();
  }

  /** Presses the dialog's button and runs the main looper. */
  public static void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Presses the dialog's positive button. */
  public static void ok(AlertDialog dialog) {
    click(dialog, AlertDialog.BUTTON_POSITIVE);
  }

  /** The text of the dialog's TextView. */
  public static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  /** The rename dialog shown last, the name typed in. */
  public static AlertDialog typeName(String name) {
    AlertDialog rename = dialog();
    ((EditText) rename.findViewById(R.id.file_name)).setText(name);
    return rename;
  }

  /** The row of a file list (explorer or picker) showing the name, null if none, once idle. */
  public static View find(RecyclerView list, String name) {
    shadowOf(Looper.getMainLooper()).idle();
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      if (name.equals(((TextView) row.findViewById(R.id.fname)).getText().toString())) {
        return row;
      }
    }
    return null;
  }

  /** The dialog's message, "" if it has none. */
  public static String message(Dialog dialog) {
    TextView text = dialog.findViewById(android.R.id.message);
    return text == null ? "" : text.getText().toString();
  }

  /** Writes a PDF of the given number of pages; page i holds a filled box and "name page i". */
  public static File make(File folder, String name, int pages) throws IOException {
    folder.mkdirs();
    File file = new File(folder, name + ".pdf");
    try (PDDocument document = new PDDocument()) {
      for (int i = 1; i <= pages; i++) {
        int[] size = SIZES[(i - 1) % SIZES.length];
        PDPage page = new PDPage(new PDRectangle(size[0], size[1]));
        document.addPage(page);
        try (PDPageContentStream content = new PDPageContentStream(document, page)) {
          content.setNonStrokingColor(200, 30, 30);
          content.addRect(20, 20, size[0] / 2f, size[1] / 3f);
          content.fill();
          content.beginText();
          content.setFont(PDType1Font.HELVETICA, 14);
          content.newLineAtOffset(20, size[1] - 40);
          content.showText(name + " page " + i);
          content.endText();
        }
      }
      document.save(file);
    }
    return file;
  }

  /** The text of each page, read back with PDFBox. */
  public static List<String> pageTexts(File file) throws IOException {
    List<String> texts = new ArrayList<>();
    try (PDDocument document = PDDocument.load(file)) {
      PDFTextStripper stripper = new PDFTextStripper();
      for (int i = 1; i <= document.getNumberOfPages(); i++) {
        stripper.setStartPage(i);
        stripper.setEndPage(i);
        texts.add(stripper.getText(document).trim());
      }
    }
    return texts;
  }

  /** The app's cached copies of documents that the process still holds open (Linux's list). */
  public static List<String> openCopies() throws IOException {
    File copies = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rx_file_cache");
    List<String> open = new ArrayList<>();
    try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
      for (Path fd : fds) {
        try {
          if (Files.readSymbolicLink(fd).startsWith(copies.toPath())) {
            open.add(Files.readSymbolicLink(fd).toString());
          }
        } catch (IOException closedMeanwhile) {
        }
      }
    }
    return open;
  }

  /**
   * Sets the field's text; a trailing "-" is then pressed on the keyboard. The number keyboard's
   * "-" leaves the text as it is, and Android then hides the field's error.
   */
  public static void enter(EditText field, String text) {
    field.setText(text.replace("-", ""));
    if (text.endsWith("-")) {
      field.onCreateInputConnection(new EditorInfo()).commitText("-", 1);
    }
  }

  /** Runs the main looper until the condition holds, for at most ten seconds. */
  public static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      assertTrue("timed out waiting", System.currentTimeMillis() < end);
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
