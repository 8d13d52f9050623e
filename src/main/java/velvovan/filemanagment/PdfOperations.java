/*
 * Merges PDF files, splits them in two and counts their pages, with each task wrapped in an RxJava
 * Observable. Nothing runs until a subscriber arrives, and the work then runs on the subscribing
 * thread because no scheduler is set here. Each task resolves its content Uri to a File through
 * RxFile.fileFromUri, sends one onNext followed by onComplete, and turns any exception into
 * onError. Merging and splitting write into a caller-given directory under names built from a
 * seconds timestamp. saveSplitFiles drives saveSplitFile once per document, blocking on each in
 * turn. RxFile.clearCachedFolder runs after a merge, after a list split and after a page count.
 */
package velvovan.filemanagment;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.format.DateFormat;

import velvovan.filemanagment.model.PdfDocument;
import velvovan.filemanagment.utils.RxFile;

import com.tom_roush.pdfbox.multipdf.PDFMergerUtility;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class PdfOperations {

    /**
     * Pattern for DateFormat.format: the four-digit year down to seconds, each joined by an
     * underscore and zero-padded, so generated names sort by creation time and calls within the
     * same second share one stamp.
     */
    private static final String TIME_SAVE_FORMAT = "yyyy_MM_dd_HH_mm_ss";

    /**
     * Builds pdf_merger_ plus the timestamp plus a random number from 0 to 999 with no separator.
     * For example, a stamp ending in _30 followed by 7 gives a name ending in _307.pdf. The random
     * suffix makes two merges in the same second less likely to share a name.
     */
    private static File generateFile(File outputDirectory) {
        Random rand = new Random();
        String randomString = String.valueOf(rand.nextInt(1000));
        String timeStamp = (DateFormat.format(TIME_SAVE_FORMAT, new Date())).toString();
        timeStamp = timeStamp + randomString;
        String fileName = "pdf_merger_" + timeStamp + ".pdf";
        return new File(outputDirectory, fileName);
    }

    public static Observable<Uri> mergeFiles(final Context context, final List<PdfDocument> pdfDocumentList, final String filePath) {
        return Observable.create(new ObservableOnSubscribe<Uri>() {
            @Override
            public void subscribe(final ObservableEmitter<Uri> emitter) throws Exception {
                try {
                    PDFMergerUtility pdfMergerUtility = new PDFMergerUtility();
                    for (int i = 0; i < pdfDocumentList.size(); i++) {
                        PdfDocument pdfDocument = pdfDocumentList.get(i);
                        pdfMergerUtility.addSource(RxFile.fileFromUri(context, pdfDocument.getOriginalUri()));
                    }
                    File outputDirectory = new File(filePath);
                    // mkdir creates only the last directory level, so the parent of filePath must
                    // already exist for the output stream below to open.
                    if (!outputDirectory.exists()) {
                        outputDirectory.mkdir();
                    }
                    File resultPdf = PdfOperations.generateFile(outputDirectory);
                    FileOutputStream fileOutputStream = new FileOutputStream(resultPdf);
                    // The stream is closed in finally, so the output file handle is released even
                    // when mergeDocuments or the cache clearing throws.
                    try {
                        pdfMergerUtility.setDestinationStream(fileOutputStream);
                        pdfMergerUtility.mergeDocuments();
                        // Runs before the stream closes and before the Uri is emitted, so a
                        // failure here reports onError even though the merged file was already
                        // written.
                        RxFile.clearCachedFolder(context);
                    } finally {
                        fileOutputStream.close();
                    }
                    emitter.onNext(Uri.fromFile(resultPdf));
                    emitter.onComplete();

                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }


    /**
     * Splits every document in documentList into two files in filePath, named by
     * generateFileForSplit with parts 1 and 2. The same splitPercentage and splitIndex apply to
     * each document. blockingFirst runs each inner saveSplitFile Observable to its end before the
     * next document starts. The first error it rethrows stops the loop and reaches onError, and
     * files written for earlier documents stay in place. Emits true once, after all documents.
     */
    public static Observable<Boolean> saveSplitFiles(final Context context,
                                                     final float splitPercentage, final int splitIndex,
                                                     final List<PdfDocument> documentList, final String filePath) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                try {
                    File outputDirectory = new File(filePath);
                    if (!outputDirectory.exists()) {
                        outputDirectory.mkdir();
                    }
                    for (PdfDocument pdfDocument : documentList) {
                        PdfOperations.saveSplitFile(context, splitIndex, splitPercentage,
                                pdfDocument.getOriginalUri(),
                                generateFileForSplit(context, pdfDocument.getOriginalUri(), outputDirectory, 1),
                                generateFileForSplit(context, pdfDocument.getOriginalUri(), outputDirectory, 2)).blockingFirst();
                    }
                    // Runs only after every document was split. An empty documentList still
                    // creates the directory, clears the cache and emits true.
                    RxFile.clearCachedFolder(context);
                    emitter.onNext(true);
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Loads the resolved file with PDFBox, puts pages 1 to splitIndexReal into firstSaveFile and
     * the rest into secondSaveFile, then deletes the resolved file. When RxFile.fileFromUri
     * returns null, nothing is written, yet true is still emitted.
     */
    public static Observable<Boolean> saveSplitFile(final Context context, final int splitIndex,
                                                    final float splitPercentage, final Uri originalUriPath,
                                                    final File firstSaveFile, final File secondSaveFile) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                try {
                    File originalFile = RxFile.fileFromUri(context, originalUriPath);
                    if (originalFile != null) {
                        PDDocument pdfOriginal = PDDocument.load(originalFile);
                        List<PDPage> firstDocumentSelectedPages = new ArrayList<>();
                        List<PDPage> secondDocumentSelectedPages = new ArrayList<>();
                        PDDocument firstDocument = new PDDocument();
                        PDDocument secondDocument = new PDDocument();
                        int splitIndexReal = splitIndex;
                        // A non-zero percentage overrides splitIndex. With 10 pages and 25, 10 *
                        // 0.25 = 2.5 rounds to 3, so pages 1 to 3 form the first part and pages 4
                        // to 10 the second. With 0, splitIndex counts pages directly: 4 puts pages
                        // 1 to 4 first.
                        if (splitPercentage != 0) {
                            splitIndexReal = Math.round(pdfOriginal.getNumberOfPages() * (splitPercentage / 100));
                        }
                        // countPages starts at 1, so splitIndexReal equals the number of pages in
                        // the first part. A value of 0 or below leaves the first part empty. A
                        // value at or above the page count leaves the second part empty.
                        int countPages = 1;
                        for (PDPage pdPage : pdfOriginal.getPages()) {
                            if (countPages <= splitIndexReal) {
                                firstDocumentSelectedPages.add(pdPage);
                            } else {
                                secondDocumentSelectedPages.add(pdPage);
                            }
                            countPages++;
                        }
                        for (PDPage pdPage : firstDocumentSelectedPages) {
                            firstDocument.addPage(pdPage);
                        }
                        for (PDPage pdPage : secondDocumentSelectedPages) {
                            secondDocument.addPage(pdPage);
                        }
                        try {
                            // The first part is saved even when it has no pages. The second is
                            // saved only when it has pages, so secondSaveFile may never be
                            // created.
                            firstDocument.save(firstSaveFile);
                            if (secondDocument.getNumberOfPages() > 0) {
                                secondDocument.save(secondSaveFile);
                            }
                        } finally {
                            // The copied pages still come from pdfOriginal, so it is closed only
                            // after both saves, and also when a save fails.
                            firstDocument.close();
                            secondDocument.close();
                            pdfOriginal.close();
                        }
                        // Reached only after both saves succeed. When a save throws, the finally
                        // block closes the documents, onError is emitted, and this file is left in
                        // place.
                        originalFile.delete();
                    }
                    emitter.onNext(true);
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Builds the name from RxFile.removeExtension of the source name, then _part_, the iteration,
     * _, the timestamp and .pdf. For iteration 2 the name ends in _part_2_ followed by the stamp.
     * pdf_editor.pdf is used when RxFile.getName returns null. There is no random part, so the
     * same name and iteration in the same second give the same path.
     */
    public static File generateFileForSplit(Context context, Uri originalUriPath, File saveDirectory, int iteration) {
        String tmpFileTitle = RxFile.getName(context, originalUriPath);
        if (tmpFileTitle == null) {
            tmpFileTitle = "pdf_editor.pdf";
        }
        String timeStamp = (DateFormat.format(TIME_SAVE_FORMAT, new Date())).toString();
        String fileTitle = RxFile.removeExtension(tmpFileTitle) +
                "_part" + "_" + iteration + "_" + timeStamp +
                ".pdf";
        return new File(saveDirectory, fileTitle);
    }

    /**
     * Emits the page count of the PDF at uriPath. From Lollipop on, the platform PdfRenderer
     * counts the pages. Below Lollipop, PDFBox loads the file, and 1 is emitted when the Uri
     * resolves to no file.
     */
    public static Observable<Integer> getPdfSize(final Context context, final Uri uriPath) {
        return Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                try {
                    File originalFile = RxFile.fileFromUri(context, uriPath);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // PdfRenderer takes ownership of the descriptor and closes it in
                        // renderer.close(). If the constructor throws, the renderer never owned
                        // it, so the catch closes it and rethrows the exception to reach onError.
                        ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(originalFile,
                                ParcelFileDescriptor.MODE_READ_ONLY);
                        PdfRenderer renderer;
                        try {
                            renderer = new PdfRenderer(fileDescriptor);
                        } catch (Exception e) {
                            fileDescriptor.close();
                            throw e;
                        }
                        emitter.onNext(renderer.getPageCount());
                        renderer.close();
                    } else if (originalFile != null) {
                        PDDocument pdfOriginal = PDDocument.load(originalFile);
                        int countPages = pdfOriginal.getNumberOfPages();
                        emitter.onNext(countPages);
                    } else {
                        emitter.onNext(1);
                    }
                    // Runs after onNext, so the subscriber already has the count. An exception
                    // here still produces onError after that value.
                    RxFile.clearCachedFolder(context);
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });

    }


}
