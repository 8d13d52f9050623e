package velvovan.filemanagment.model;

import android.net.Uri;

/**
 * One page of a loaded PDF, shared by the viewer, the page editor and the merger. pageIndex is
 * the zero-based place of the page in the original document and movedPage the place it was moved
 * to (equal until it moves); renderPage false leaves the page out when the document is saved.
 */
public class Page {

    /**
     * Rendered thumbnail, or null while the page has no image yet.
     */
    public Uri pageImageUri;
    public boolean mIsSelected;
    private int pageIndex;
    private int movedPage;
    private boolean renderPage = true;

    public Uri getPageImageUri() {
        return pageImageUri;
    }

    public void setPageImageUri(Uri pageImageUri) {
        this.pageImageUri = pageImageUri;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getMovedPage() {
        return movedPage;
    }

    public void setMovedPage(int movedPage) {
        this.movedPage = movedPage;
    }

    public boolean getRenderPage() {
        return renderPage;
    }

    public void setRenderPage(boolean renderPage) {
        this.renderPage = renderPage;
    }
}
