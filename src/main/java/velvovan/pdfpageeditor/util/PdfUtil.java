/*
 * Merges several PDF input streams into one PDF built fully in memory, using the PDFBox Android
 * port's merger. The result comes back as a new input stream.
 */
package velvovan.pdfpageeditor.util;

import com.tom_roush.pdfbox.cos.COSStream;
import com.tom_roush.pdfbox.io.IOUtils;
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PdfUtil {


    /**
     * Every input stream is closed in the finally block, whether the merge succeeds or fails, so
     * callers must not reuse them. Any failure is rethrown as an IOException with the original
     * exception as its cause.
     */
    public static InputStream merge(List<InputStream> inputPdfDocuments)
            throws IOException {
        InputStream result;

        ByteArrayOutputStream baos = null;
        COSStream cosStream = null;

        try {
            baos = new ByteArrayOutputStream();
            cosStream = new COSStream();
            createPDFMergerUtility(inputPdfDocuments, baos).mergeDocuments();

            // toByteArray copies the output, so closing baos afterwards leaves the returned stream
            // readable.
            result = new ByteArrayInputStream(baos.toByteArray());
        } catch (Exception e) {
            throw new IOException("PDF merge problem", e);
        } finally {
            for (InputStream inputPdfDocument: inputPdfDocuments) {
                IOUtils.closeQuietly(inputPdfDocument);
            }

            IOUtils.closeQuietly(cosStream);
            IOUtils.closeQuietly(baos);
        }

        return result;
    }

    /**
     * Sources are merged in list order into the given output stream.
     */
    private static PDFMergerUtility createPDFMergerUtility(List<InputStream> inputPdfDocuments, ByteArrayOutputStream outputStream) {
        PDFMergerUtility pdfMergerUtility = new PDFMergerUtility();
        pdfMergerUtility.addSources(inputPdfDocuments);
        pdfMergerUtility.setDestinationStream(outputStream);
        return pdfMergerUtility;
    }

}
