/*
 * Renders pages of a PDF, given by a Uri, into PNG images through the platform PdfRenderer and
 * delivers them as RxJava Observables. Each subscription copies the Uri to a local file through
 * RxFile when none is held yet, opens it read-only, and draws the requested pages with
 * renderFileNative into bitmaps that are compressed to PNG. getPageList emits one Page per page,
 * with or without cache images. One renderPage writes a single page to the cache directory, and
 * the other writes it to a named file in a given folder. All three methods share the copied file
 * held in an instance field.
 */
package velvovan.filemanagment.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import velvovan.filemanagment.model.Page;
import velvovan.filemanagment.utils.RxFile;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PdfRenderOperations {

     /**
      * Time part of exported file names, with second resolution.
      */
     private static final String TIME_SAVE_FORMAT ="yyyy_MM_dd_HH_mm_ss";

    /**
     * Filled on the first subscription from that call's Uri and reused afterwards; later calls on
     * the same instance read this file and do not copy their own Uri.
     */
    private File temporaryFile;

    /**
     * The bitmap size is the page size in points times imageQuality, rounded, so a 612 by 792 page
     * at 1.5 gives 918 by 1188 pixels. A new ARGB bitmap is transparent, so the white fill gives
     * unpainted areas a white background. Any failure, such as a page index outside the document,
     * returns null instead of throwing.
     */
    private static Bitmap renderFileNative(float imageQuality, PdfRenderer pdfRenderer, int pageNumber) {

        try {

            PdfRenderer.Page currentPage = pdfRenderer.openPage(pageNumber);

            try {

                Bitmap bitmap = Bitmap.createBitmap(
                        Math.round(currentPage.getWidth() * imageQuality),
                        Math.round(currentPage.getHeight() * imageQuality), Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);
                currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                return  bitmap;

            } finally {
                // PdfRenderer allows only one open page at a time, so the page must be closed
                // before the next one is opened, also when rendering failed.
                currentPage.close();
            }

        } catch (Exception e) {
             return null;
        }

    }

    /**
     * Emits one Page per page, in order and with zero-based indexes. Image files are written to
     * the cache directory only when loadBitmap is true.
     */
    public Observable<Page> getPageList(final Context context,final boolean loadBitmap,final Uri uri,final Float imageQuality) {
        return Observable.create(new ObservableOnSubscribe<Page>() {

            @Override
            public void subscribe(ObservableEmitter<Page> emitter) throws Exception {
                try {

                    // Copied only once per instance; see the field.
                    if(temporaryFile==null){

                        temporaryFile = RxFile.fileFromUri(context,uri);
                    }
                    ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(
                            temporaryFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    PdfRenderer pdfRenderer;
                    try {
                        // If the renderer cannot open the file, the descriptor is closed here
                        // before rethrowing, since no renderer owns it.
                        pdfRenderer = new PdfRenderer(parcelFileDescriptor);
                    } catch (Exception e) {
                        parcelFileDescriptor.close();
                        throw e;
                    }
                    // Pages are visited from 0 to pageCount - 1; a count of zero emits no page and
                    // goes straight to completion.
                    int pageCount = pdfRenderer.getPageCount();

                    for (int currentPageNumber = 0; currentPageNumber < pageCount; currentPageNumber++) {

                        try {

                            Page page=new Page();

                            if(loadBitmap) {

                                Bitmap bitmap = renderFileNative(imageQuality,pdfRenderer,currentPageNumber);

                                // createTempFile creates an empty file with a unique name; it is
                                // deleted, and the FileOutputStream then recreates it under the
                                // same name.
                                File outputImage = File.createTempFile(
                                        "png_", ".png", context.getCacheDir());

                                if (outputImage.exists())
                                    outputImage.delete();

                                FileOutputStream fos = new FileOutputStream(outputImage);

                                BufferedOutputStream bos = new BufferedOutputStream(fos);

                                try {

                                    // When rendering failed the bitmap is null, so the PNG file
                                    // stays empty but the page still gets its Uri.
                                    if(bitmap!=null){

                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

                                        // Recycled right after compression to free the pixel
                                        // memory before the next page is drawn.
                                        bitmap.recycle();
                                    }



                                    page.setPageImageUri(Uri.fromFile(outputImage));

                                    bos.flush();

                                } finally {
                                    bos.close();
                                }

                            }

                            // Without loadBitmap only the index is set and no file is written.
                            page.setPageIndex(currentPageNumber);

                            emitter.onNext(page);

                        } catch (Exception e) {

                            // After onError the emitter ignores later onNext and onComplete calls,
                            // so the subscriber sees no pages after the first failing one.
                            emitter.onError(e);
                        }
                    }

                    // Closing the renderer also closes the descriptor opened above.
                    pdfRenderer.close();

                    emitter.onComplete();
                }catch (Exception e){

                    emitter.onError(e);
                }
            }

        });
    }

    /**
     * Renders one zero-based page at scale 1.0, one pixel per point, into a new PNG in the cache
     * directory, then emits its Uri once and completes.
     */
    public Observable<Uri> renderPage(final Context context, final Uri uri,final int page) {
        return Observable.create(new ObservableOnSubscribe<Uri>() {

            @Override
            public void subscribe(ObservableEmitter<Uri> emitter) throws Exception {
                try {

                    if(temporaryFile==null){
                        temporaryFile = RxFile.fileFromUri(context,uri);
                    }


                    ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(
                            temporaryFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    PdfRenderer pdfRenderer;
                    try {
                        pdfRenderer = new PdfRenderer(parcelFileDescriptor);
                    } catch (Exception e) {
                        parcelFileDescriptor.close();
                        throw e;
                    }

                    try{

                        // An index outside the document gives a null bitmap, so an empty PNG is
                        // emitted.
                        Bitmap bitmap = renderFileNative(1.0f,pdfRenderer,page);

                        File outputImage = File.createTempFile(
                                "png_", ".png", context.getCacheDir());

                        if (outputImage.exists())
                            outputImage.delete();

                        FileOutputStream fos = new FileOutputStream(outputImage);

                        BufferedOutputStream bos = new BufferedOutputStream(fos);

                        try {
                            if(bitmap!=null){

                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                                bitmap.recycle();
                            }

                            bos.flush();
                        } finally {
                            bos.close();
                        }

                        emitter.onNext(Uri.fromFile(outputImage));

                    } catch (Exception e) {

                        emitter.onError(e);
                    }

                    pdfRenderer.close();

                    emitter.onComplete();
                }catch (Exception e){

                    emitter.onError(e);
                }
            }

        });
    }

    /**
     * Same steps as the cache version, but using the caller's quality and keeping the file in
     * folderPath under a readable name.
     */
    public Observable<Uri> renderPage(final Context context, final String folderPath,final Uri uri,final int page,final Float imageQuality) {
        return Observable.create(new ObservableOnSubscribe<Uri>() {

            @Override
            public void subscribe(final ObservableEmitter<Uri> emitter) throws Exception {
                try {

                    if(temporaryFile==null){
                        temporaryFile = RxFile.fileFromUri(context,uri);
                    }

                    ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(
                            temporaryFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    PdfRenderer pdfRenderer;
                    try {
                        pdfRenderer = new PdfRenderer(parcelFileDescriptor);
                    } catch (Exception e) {
                        parcelFileDescriptor.close();
                        throw e;
                    }

                    try{

                        Bitmap bitmap = renderFileNative(imageQuality,pdfRenderer,page);
                        SimpleDateFormat sdf =new SimpleDateFormat(TIME_SAVE_FORMAT
                                , Locale.getDefault());

                        String dateTime = sdf.format(new Date());

                        File outputFolder =  new File(folderPath);

                        if(!outputFolder.exists()){

                            // mkdir creates only the last folder level and its result is not
                            // checked; if a parent is missing, the FileOutputStream below throws
                            // and the failure is reported through onError.
                            outputFolder.mkdir();
                        }

                        String name= RxFile.getName(context,uri);

                        // If RxFile.getName returns "report" and page is 0, the name is
                        // "report_page_0_" followed by the formatted time and ".png"; the number
                        // is the zero-based index passed in.
                        File file =new File(outputFolder,name+"_page_"+page+"_"+dateTime+".png");

                        FileOutputStream fos = new FileOutputStream(file);

                        BufferedOutputStream bos = new BufferedOutputStream(fos);

                        try {
                            if(bitmap!=null){

                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

                                bitmap.recycle();
                            }

                            bos.flush();
                        } finally {
                            bos.close();
                        }

                        // Emitted once the file is written and closed.
                        emitter.onNext(Uri.fromFile(file));

                    } catch (Exception e) {

                        emitter.onError(e);
                    }

                    pdfRenderer.close();
                    emitter.onComplete();


                }catch (Exception e){

                    emitter.onError(e);
                }

            }

        });
    }
}
