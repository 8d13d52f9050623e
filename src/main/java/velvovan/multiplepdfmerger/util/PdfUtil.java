/*
 * Merges several PDF streams in memory. A PDFBox merger reads the sources in list order and writes
 * into a byte array, and merge returns a fresh stream over those bytes. Any failure is rethrown as
 * an IOException wrapping the cause.
 */
package velvovan.multiplepdfmerger.util;

import com.tom_roush.pdfbox.cos.COSStream;
import com.tom_roush.pdfbox.io.IOUtils;
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PdfUtil {

    public static InputStream merge(List<InputStream> inputPdfList) throws IOException {
        ByteArrayOutputStream outputStream = null;
        COSStream cosStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            cosStream = new COSStream();
            PDFMergerUtility merger = createPDFMergerUtility(inputPdfList, outputStream);
            merger.mergeDocuments();
            // toByteArray returns a copy of the merged bytes, so the returned stream stays
            // readable after outputStream is closed below.
            return new ByteArrayInputStream(outputStream.toByteArray());
        } catch (Exception e) {
            throw new IOException("PDF merge problem", e);
        } finally {
            // Every input stream is closed here on success and on failure alike, so callers must
            // not read them after merge returns.
            for (InputStream pdf : inputPdfList) {
                IOUtils.closeQuietly(pdf);
            }
            IOUtils.closeQuietly(cosStream);
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * PDFMergerUtility appends sources in the order they were added, so list order decides page
     * order in the result.
     */
    private static PDFMergerUtility createPDFMergerUtility(List<InputStream> inputPdfList, ByteArrayOutputStream outputStream) {
        PDFMergerUtility merger = new PDFMergerUtility();
        merger.addSources(inputPdfList);
        merger.setDestinationStream(outputStream);
        return merger;
    }

}
