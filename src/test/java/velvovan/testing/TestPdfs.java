package velvovan.testing;

import android.os.Looper;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PDFs the tests make and read back, and waiting for the app's background work. */
public final class TestPdfs {
  /** Page sizes in points, used in turn: A4, a wide page and a narrow one. */
  public static final int[][] SIZES = { { 595, 842 }, { 400, 300 }, { 300, 500 } };

  private TestPdfs() {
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
