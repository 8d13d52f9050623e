/*
 * Carries out PDF page-editing jobs, each wrapped in an RxJava Observable that does its work only
 * when subscribed and reports through onNext, onError and onComplete. PDFBox loads documents to
 * reorder, drop, split, extract or strip text from pages, while Android's PdfRenderer draws pages
 * into bitmaps saved as PNG files. Input Uris are resolved to local files through
 * RxFile.fileFromUri. Output names combine the source name, a descriptive suffix and a timestamp.
 * Page indexes are zero-based throughout, and Page objects carry an original index, a target index
 * and a render flag shared between the rendering and saving methods.
 */
package velvovan.pdfpageeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.format.DateFormat;
import android.util.Pair;

import velvovan.filemanagment.utils.RxFile;
import velvovan.filemanagment.model.Page;
import velvovan.pdfpageeditor.preferences.PdfPreferences;
import velvovan.pdfpageeditor.util.PdfUtil;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import io.reactivex.Observable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class PdfOperations {
    /**
     * Appended to every generated name so that runs in different seconds get distinct files; the
     * leading underscore separates it from the part before it.
     */
    public static final String TIME_SAVE_FORMAT = "_yyyy_MM_dd_HH_mm_ss";

    /**
     * Builds the output name as base name, then _part_N, then the timestamp, then .pdf; for
     * partNumber 2 the middle reads _part_2 followed by the formatted timestamp. When
     * RxFile.getName yields null, pdf_editor.pdf is used as the base. Only the File object is
     * built; nothing is created on disk.
     */
    public File generateFileForSplit(Context context, Uri filename, File dir, int partNumber) {
        String reportDate = DateFormat.format(TIME_SAVE_FORMAT, new Date()).toString();
        String docName = RxFile.getName(context, filename);
        if (docName == null) {
            docName = "pdf_editor.pdf";
        }
        String partNum = "_part_" + partNumber;
        String nameSuffix = partNum + reportDate;
        return new File(dir, RxFile.removeExtension(docName) + nameSuffix + ".pdf");
    }

    /**
     * Same scheme as generateFileForSplit with _page_N in place of _part_N; extractPage passes its
     * zero-based index, so the first page gives _page_0.
     */
    private File generateFileWithPageNumber(Context context, Uri filename, File dir, Integer pageNumber) {
        String reportDate = DateFormat.format(TIME_SAVE_FORMAT, new Date()).toString();
        String docName = RxFile.getName(context, filename);
        if (docName == null) {
            docName = "pdf_editor.pdf";
        }
        String pageNum = "_page_" + pageNumber;
        String nameSuffix = pageNum + reportDate;
        return new File(dir, RxFile.removeExtension(docName) + nameSuffix + ".pdf");
    }

    /**
     * Here _page has no trailing underscore, so page 3 yields _page3 right before the timestamp;
     * the fallback base name is pdf_editor.txt and the extension is .txt.
     */
    private File generateTextFile(Context context, Uri filename, File dir, Integer pageNumber) {
        String reportDate = DateFormat.format(TIME_SAVE_FORMAT, new Date()).toString();
        String docName = RxFile.getName(context, filename);
        if (docName == null) {
            docName = "pdf_editor.txt";
        }
        String pageNum = "_page" + pageNumber;
        String nameSuffix = pageNum + reportDate;
        return new File(dir, RxFile.removeExtension(docName) + nameSuffix + ".txt");
    }

    /**
     * Whole-document variant: _text, then the timestamp, then .txt.
     */
    private File generateTextFile(Context context, Uri filename, File dir) {
        String reportDate = DateFormat.format(TIME_SAVE_FORMAT, new Date()).toString();
        String docName = RxFile.getName(context, filename);
        if (docName == null) {
            docName = "pdf_editor.txt";
        }
        String textPart = "_text";
        String nameSuffix = textPart + reportDate;
        return new File(dir, RxFile.removeExtension(docName) + nameSuffix + ".txt");
    }

    /**
     * Rebuilds the document with pages reordered and then filtered by pageList, saves it to
     * fileSaved and emits that file's Uri. Only IOExceptions are caught here and sent to onError.
     */
    public Observable<Uri> saveEditedPDF(final List<Page> pageList, final File fileToEdit, final File fileSaved) {
        return Observable.create(subscriber -> {
            PDDocument document;
            try {
                document = PDDocument.load(fileToEdit);

                List< PDPage > pages = new ArrayList<>();

                // Pages that fail to load are left out, so positions in pages line up with
                // pageList only when every page loaded.
                for (int i = 0; i < document.getNumberOfPages(); i++) {
                    try{
                        PDPage page = document.getPage(i);
                        pages.add(page);
                    }catch (Throwable e) {
                        // Skip pages that cannot be loaded.
                    }
                }

                // First put the pages in pageList order: each entry keeps its page's index in the
                // original document.
                List< PDPage > movedPages = new ArrayList<>();
                for (Page p :pageList) {
                    movedPages.add(pages.get(p.getPageIndex()));
                }
                pages = movedPages;

                PDDocument doc = new PDDocument();

                // Then keep only the pages marked to be rendered.
                for (int i=0; i < pageList.size(); i++) {
                    // The render flag of the i-th pageList entry decides the page now at position
                    // i after the moves; pageList must not be longer than pages.
                    Page p = pageList.get(i);
                    PDPage page = pages.get(i);
                    if (p.getRenderPage()) {
                        doc.addPage( page );
                    }
                }

                doc.save( fileSaved );
                doc.close();

                // The source is closed only after doc has been saved, since doc holds the source's
                // own page objects and still reads their content from it.
                document.close();

                subscriber.onNext(Uri.fromFile(fileSaved));
                subscriber.onComplete();
            } catch (IOException e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * Produces the same kind of output as saveEditedPDF but keeps the original page order and
     * applies only each entry's render flag.
     */
    public Observable<Uri> saveEditedPDFWithoutRearrange(final List<Page> pageList, final File fileToEdit, final File fileSaved) {
        return Observable.create(subscriber -> {
            PDDocument document;
            try {
                document = PDDocument.load(fileToEdit);
                List< Pair< PDPage, Boolean > > pages = new ArrayList<>();

                for (int i = 0; i < document.getNumberOfPages(); i++) {
                    try{
                        // Pairs page i with the render flag of pageList entry i; when pageList has
                        // fewer entries the lookup throws, the Throwable is swallowed and that
                        // page is left out.
                        pages.add( Pair.create( document.getPage(i), pageList.get(i).getRenderPage() ) );
                    }catch (Throwable e) {
                        // Skip pages that cannot be loaded.
                    }
                }

                // When no page was collected no file is written; the Uri of fileSaved is emitted
                // either way.
                if ( pages.size() > 0 ) {
                    PDDocument doc = new PDDocument();
                    for (Pair< PDPage, Boolean > p : pages ) {
                        if ( p.second ) {
                            doc.addPage( p.first );
                        }
                    }
                    doc.save( fileSaved );
                    doc.close();
                }

                document.close();
                subscriber.onNext(Uri.fromFile(fileSaved));
                subscriber.onComplete();
            } catch (IOException e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * Splits the document after splitPosition: pages 0 to splitPosition go to fileTopSplit and the
     * rest to fileToDownSplit, then true is emitted. With 5 pages and splitPosition 1, pages 0 and
     * 1 form the top file and pages 2, 3 and 4 the bottom one.
     */
    public Observable<Boolean> saveSplitFile(final List<Page> pageList, final int splitPosition, final File fileToSplit
            , final File fileTopSplit, final File fileToDownSplit) {
        return Observable.create(subscriber -> {
            try {
                PDDocument document = PDDocument.load(fileToSplit);

                List<PDPage> pagesTop = new ArrayList<>();
                List<PDPage> pagesDown = new ArrayList<>();

                PDDocument docTop = new PDDocument();
                PDDocument docDown = new PDDocument();

                // Only as many pages as pageList has entries are read, so pageList must not be
                // longer than the document.
                for (int i=0; i < pageList.size();i++) {
                    PDPage page = document.getPages().get(i);
                    if (i <= splitPosition) {
                        pagesTop.add(page);
                    } else {
                        pagesDown.add(page);
                    }
                }

                for (PDPage p : pagesTop) {
                    docTop.addPage(p);
                }

                for(PDPage p : pagesDown) {
                    docDown.addPage(p);
                }

                // Both files are saved before either new document is closed; if the first save
                // throws, the second is not attempted and the error goes to onError.
                docTop.save(fileTopSplit);
                docDown.save(fileToDownSplit);

                docTop.close();
                docDown.close();
                document.close();

                subscriber.onNext(true);
                subscriber.onComplete();

            } catch (IOException e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * True as soon as any page no longer stands at its own index in the list; an empty list gives
     * false. Pages emitted by getRenderedList come in document order, so a freshly loaded list
     * reports false.
     */
    public boolean pagesWereMoved(List<Page> pageList) {
        for (int i = 0; i < pageList.size(); i++) {
            if (pageList.get(i).getPageIndex() != i) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies in 512-byte chunks until read reports no more data, then closes both streams.
     * Exceptions are passed to the caller, after the streams are closed.
     */
    private void copyInputStreamToFile(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[512];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            out.close();
            in.close();
        }
    }

    /**
     * Emits one Page per PDF page, each paired with the Uri of the resolved local file. When
     * returnUri is true each page is also rendered at sizeFactor and saved as a PNG in the app
     * cache, with that Uri stored on the Page; otherwise only the indexes are set.
     */
    public Observable<Pair<Page, Uri>> getRenderedList(Context context, Uri fileUri, boolean returnUri, Float sizeFactor) {
        return Observable.create( subscriber -> {
            ParcelFileDescriptor parcelFileDescriptor;
            PdfRenderer pdfRenderer;

            try {
                File pdfFile = RxFile.fileFromUri(context, fileUri);
                parcelFileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                pdfRenderer = new PdfRenderer(parcelFileDescriptor);

                for (int i = 0; i < pdfRenderer.getPageCount(); i++) {
                    // Each page is handled in its own try/catch block.
                    try {
                        Page page = new Page();
                        if (returnUri) {
                            Bitmap b = renderFileNative(sizeFactor, pdfRenderer, i);

                            // createTempFile already creates an empty file with a unique name in
                            // the cache directory, so exists() is true and it is deleted; the
                            // FileOutputStream below creates it again under that name.
                            File pdfImageCache = File.createTempFile("pdf_", ".pdf", context.getCacheDir());
                            if (pdfImageCache.exists()) {
                                pdfImageCache.delete();
                            }

                            // Save cached image
                            FileOutputStream tempFos = new FileOutputStream(pdfImageCache);
                            BufferedOutputStream tempBos = new BufferedOutputStream(tempFos);

                            // A null bitmap means rendering failed; the cache file stays empty but
                            // its Uri is still set on the Page.
                            if (b != null) {
                                b.compress(Bitmap.CompressFormat.PNG, 100, tempBos);
                                b.recycle();
                            }

                            page.setPageImageUri(Uri.fromFile(pdfImageCache));
                            page.setPageIndex(i);
                            // Target index starts equal to the original index, so the page counts
                            // as unmoved until the user rearranges pages.
                            page.setMovedPage(i);

                            subscriber.onNext(Pair.create(page, Uri.fromFile(pdfFile)));

                            tempBos.flush();
                            tempBos.close();
                        } else {
                            page.setPageIndex(i);
                            page.setMovedPage(i);
                            subscriber.onNext(Pair.create(page, Uri.fromFile(pdfFile)));
                        }
                    } catch (Exception e) {
                        // The error ends the stream, so no later page is rendered.
                        subscriber.onError(e);
                        break;
                    }
                }

                pdfRenderer.close();
                subscriber.onComplete();
            } catch (Exception e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * Renders page i into a new ARGB_8888 bitmap sized as the page size in points times
     * sizeFactor, rounded; a 612 by 792 page at 0.5 gives 306 by 396. Any exception, including an
     * out-of-range index, returns null instead of a bitmap.
     */
    private static Bitmap renderFileNative(float sizeFactor, PdfRenderer pdfRenderer, int i) {
        Bitmap b = null;
        try {
            PdfRenderer.Page page = pdfRenderer.openPage(i);
            b = Bitmap.createBitmap(
                    Math.round(page.getWidth() * sizeFactor)
                    , Math.round(page.getHeight() * sizeFactor), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            // Filled white first so areas the page does not paint come out white rather than
            // transparent in the saved PNG.
            canvas.drawColor(Color.WHITE);
            // With no clip and no transform the page is scaled to fill the whole bitmap.
            page.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // PdfRenderer allows only one open page at a time, so the page is closed before the
            // next one is opened.
            page.close();
        } catch (Exception e) {
            return null;
        }
        return b;
    }

    /**
     * Merges two PDF files into a single one.
     *
     * @param context     the context
     * @param preferences the preferences
     * @param sortOrder   if true, document two is placed before document one
     * @param uri1        {@link Uri} of document one
     * @param uri2        {@link Uri} of document two
     */
    public Observable<File> mergeFiles(Context context, PdfPreferences preferences
            , boolean sortOrder, Uri uri1, Uri uri2) {

        // Resolves both Uris to local files, merges their streams through PdfUtil.merge in the
        // chosen order, copies the result into the save directory and emits the new file.
        return Observable.create(subscriber -> {
            FileInputStream fis;
            FileInputStream fis2;

            try {
                File f1 = RxFile.fileFromUri(context, uri1);
                fis = new FileInputStream(f1);

                File f2 = RxFile.fileFromUri(context, uri2);
                fis2 = new FileInputStream(f2);

                List<InputStream> pdfList = new ArrayList<>();

                if (!sortOrder) {
                    pdfList.add(fis);
                    pdfList.add(fis2);
                } else {
                    pdfList.add(fis2);
                    pdfList.add(fis);
                }

                InputStream inputPdfStream = PdfUtil.merge(pdfList);

                String savePdfPath = preferences.getSavePdfFilePath(context);
                File fileDirectory = new File(savePdfPath);
                // mkdir creates only the last directory level, not missing parents.
                if (!fileDirectory.exists()) {
                    fileDirectory.mkdir();
                }

                Random rand = new Random();
                // A number from 0 to 999 is appended after the timestamp so two merges in the same
                // second are unlikely to share a name; a draw of 42 gives pdf_merge, the
                // timestamp, 42, then .pdf.
                int randomNumber = rand.nextInt(1000);

                String reportDate = DateFormat.format(TIME_SAVE_FORMAT, new Date()).toString();
                reportDate += String.valueOf(randomNumber);
                File mergedOutputFilePDF = new File(fileDirectory, "pdf_merge" + reportDate + ".pdf");
                copyInputStreamToFile(inputPdfStream, mergedOutputFilePDF);
                subscriber.onNext(mergedOutputFilePDF);
            } catch (Exception e) {
                subscriber.onError(e);
            }

            subscriber.onComplete();
        });
    }

    /**
     * Extracts page of a single PDF Document.
     *
     * @param context              the context
     * @param pageToExtract        the page which the operation will be applied to
     * @param filePdfToExtractFrom {@link Uri} of document
     * @param preferences          the {@link PdfPreferences}
     */
    public Observable<Uri> extractPage(Context context, int pageToExtract
            , Uri filePdfToExtractFrom, PdfPreferences preferences) {
        // Loads the document, takes the page at pageToExtract and saves it alone as a new PDF
        // named with _page_ and that index, emitting its Uri.
        return Observable.create(subscriber -> {
            try {
                PDDocument document = PDDocument.load(RxFile.fileFromUri(context, filePdfToExtractFrom));
                PDPage destPage = null;
                // An index below zero or at or past the page count leaves destPage null, which
                // takes the null branch below.
                for (int i = 0; i < document.getNumberOfPages(); i++) {
                    if (i == pageToExtract) {
                        destPage = document.getPage(i);
                    }
                }


                if (destPage == null) {
                    subscriber.onNext(null);
                } else {
                    String savePdfPath = preferences.getSavePdfFilePath(context);
                    File saveDirectory = new File(savePdfPath);
                    if (!saveDirectory.exists()) {
                        saveDirectory.mkdir();
                    }

                    File pdfResult = generateFileWithPageNumber(context, filePdfToExtractFrom, saveDirectory, pageToExtract);

                    // The new document holds the source's page object, so it is saved while the
                    // source document is still loaded.
                    PDDocument destDoc = new PDDocument();
                    destDoc.addPage(destPage);

                    destDoc.save(pdfResult);

                    destDoc.close();

                    subscriber.onNext(Uri.fromFile(pdfResult));
                }
                document.close();
                subscriber.onComplete();
            } catch (Exception e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * Gets plain text from a single PDF Document.
     *
     * @param context          the context
     * @param textFromFileUri  {@link Uri} of document
     * @param preferences      the {@link PdfPreferences}
     */
    public Observable<Uri> getTextFromFile(Context context, Uri textFromFileUri, PdfPreferences preferences) {
        // Extracts the text of all pages with PDFTextStripper, writes it to a new _text file in
        // the save directory and emits that file's Uri.
        return Observable.create(subscriber -> {
            try {
                // Local folder.
                String savePdfPath = preferences.getSavePdfFilePath(context);
                File fileDirectory = new File(savePdfPath);
                if (!fileDirectory.exists()) {
                    fileDirectory.mkdir();
                }

                // Initialize text and pdfDoc objects.
                String text;
                File pdfResult;
                FileOutputStream result;
                PDDocument document = PDDocument.load(RxFile.fileFromUri(context, textFromFileUri));

                // Text extraction.
                PDFTextStripper pdfStripper = new PDFTextStripper();
                // The whole document's text is built as one string in memory before anything is
                // written.
                text = pdfStripper.getText(document);
                document.close();
                pdfResult = generateTextFile(context, textFromFileUri, fileDirectory);
                result = new FileOutputStream(pdfResult);

                // Write text data to filesystem; a failing close after a failed write is ignored.
                try {
                    // getBytes uses the platform default charset, which is UTF-8 on Android.
                    result.write(text.getBytes());
                } catch (Throwable e) {
                    try {
                        result.close();
                    } catch (Throwable ignored) {
                    }
                    // Rethrown so the outer catch reports the write failure through onError.
                    throw e;
                }
                result.close();

                subscriber.onNext(Uri.fromFile(pdfResult));
                subscriber.onComplete();

            } catch (Exception e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * Gets plain text from a single PDF Document for any page.
     *
     * @param context         the context
     * @param pageNumber      the page which the operation will be applied to
     * @param textFromFileUri {@link Uri} of document
     * @param preferences     the {@link PdfPreferences}
     */
    public Observable<Uri> getPageText(Context context, PdfPreferences preferences, Uri textFromFileUri, int pageNumber) {
        // Copies one page into a new document so the stripper sees only that page, writes its text
        // to a _page file and emits the file's Uri.
        return Observable.create(subscriber -> {
            try {
                String text;
                File pdfResult;
                FileOutputStream result;

                // Load selected file.
                PDDocument doc = PDDocument.load(RxFile.fileFromUri(context, textFromFileUri));
                // Retrieve selected page.
                PDPage destPage = doc.getPage(pageNumber);

                // Create document object.
                PDDocument destDoc = new PDDocument();
                // pageNumber is zero-based; an out-of-range value makes getPage throw, and the
                // exception reaches onError.
                destDoc.addPage(destPage);

                PDFTextStripper pdfStripper = new PDFTextStripper();
                // Run on destDoc rather than doc, so only the chosen page's text is extracted.
                text = pdfStripper.getText(destDoc);
                destDoc.close();
                doc.close();

                // Local folder.
                String savePdfPath = preferences.getSavePdfFilePath(context);
                File fileDirectory = new File(savePdfPath);
                if (!fileDirectory.exists()) {
                    fileDirectory.mkdir();
                }

                // The name carries pageNumber as given, so the first page yields _page0.
                pdfResult = generateTextFile(context, textFromFileUri, fileDirectory, pageNumber);
                result = new FileOutputStream(pdfResult);
                // Write text data to filesystem; a failing close after a failed write is ignored.
                try {
                    result.write(text.getBytes());
                } catch (Throwable e) {
                    try {
                        result.close();
                    } catch (Throwable ignored) {
                    }
                    throw e;
                }
                result.close();

                // Return to consumer.
                subscriber.onNext(Uri.fromFile(pdfResult));
                subscriber.onComplete();

            } catch (Exception e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * Renders one page at sizeFactor and saves it as a PNG in savePdfFilePath, emitting its Uri.
     * An error in the inner block is reported, and the renderer is still closed before onComplete.
     */
    public Observable<Uri> renderPage(Context context, String savePdfFilePath, Uri uri
            , int page, Float sizeFactor) {
        return Observable.create(subscriber -> {
            try {
                ParcelFileDescriptor parcelFileDescriptor;
                PdfRenderer pdfRenderer;
                File pdfFile = RxFile.fileFromUri(context, uri);

                parcelFileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                pdfRenderer = new PdfRenderer(parcelFileDescriptor);
                try {
                    Bitmap b = renderFileNative(sizeFactor, pdfRenderer, page);
                    // SimpleDateFormat with the default locale formats the same TIME_SAVE_FORMAT
                    // pattern used by DateFormat.format elsewhere.
                    SimpleDateFormat timeStamp = new SimpleDateFormat(TIME_SAVE_FORMAT, Locale.getDefault());
                    String currentDateTimeString = timeStamp.format(new Date());
                    File saveDirectory = new File(savePdfFilePath);
                    if (!saveDirectory.exists()) {
                        saveDirectory.mkdir();
                    }

                    String docName = RxFile.getName(context, uri);
                    // Name is the document name, _page_, the page index, an underscore and the
                    // timestamp; since the timestamp itself starts with an underscore, page 2
                    // gives _page_2 followed by two underscores.
                    File imageGenerated = new File(saveDirectory
                            , RxFile.removeExtension(docName) + "_page_" + page
                            + "_" + currentDateTimeString + ".png");

                    FileOutputStream tempFos = new FileOutputStream(imageGenerated);
                    BufferedOutputStream tempBos = new BufferedOutputStream(tempFos);

                    // A null bitmap leaves an empty PNG file whose Uri is still emitted.
                    if (b != null) {
                        b.compress(Bitmap.CompressFormat.PNG, 100, tempBos);
                        b.recycle();
                    }

                    subscriber.onNext(Uri.fromFile(imageGenerated));

                    tempBos.flush();
                    tempBos.close();
                } catch (Exception e) {
                    subscriber.onError(e);
                }

                pdfRenderer.close();
                subscriber.onComplete();
            } catch (Exception e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * Same steps as renderPage but always at scale 1, so the image size equals the page size in
     * points; output goes to savePdfFilePath with the same naming.
     */
    public Observable<Uri> renderPageInTemporaryFile(Context context, String savePdfFilePath, Uri uri, int page) {
        return Observable.create(subscriber -> {
            try {
                ParcelFileDescriptor parcelFileDescriptor;
                PdfRenderer pdfRenderer;
                File pdfFile = RxFile.fileFromUri(context, uri);

                parcelFileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                pdfRenderer = new PdfRenderer(parcelFileDescriptor);
                try {
                    Bitmap b = renderFileNative(1f, pdfRenderer, page);
                    SimpleDateFormat timeStamp = new SimpleDateFormat(TIME_SAVE_FORMAT, Locale.getDefault());
                    String currentDateTimeString = timeStamp.format(new Date());
                    File saveDirectory = new File(savePdfFilePath);
                    if (!saveDirectory.exists()) {
                        saveDirectory.mkdir();
                    }

                    String docName = RxFile.getName(context, uri);
                    File imageGenerated = new File(saveDirectory
                            , RxFile.removeExtension(docName) + "_page_" + page
                            + "_" + currentDateTimeString + ".png");

                    FileOutputStream tempFos = new FileOutputStream(imageGenerated);
                    BufferedOutputStream tempBos = new BufferedOutputStream(tempFos);

                    // As in renderPage, a failed render leaves the file empty and its Uri is still
                    // emitted.
                    if (b != null) {
                        b.compress(Bitmap.CompressFormat.PNG, 100, tempBos);
                        b.recycle();
                    }

                    subscriber.onNext(Uri.fromFile(imageGenerated));

                    tempBos.flush();
                    tempBos.close();
                } catch (Exception e) {
                    subscriber.onError(e);
                }

                pdfRenderer.close();
                subscriber.onComplete();
            } catch (Exception e) {
                subscriber.onError(e);
            }
        });
    }
}
