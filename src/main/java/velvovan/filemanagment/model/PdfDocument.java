package velvovan.filemanagment.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A document picked for merging or splitting. Only its Uri is kept, so it can travel in a Bundle
 * (putParcelableArrayList) to the split dialog.
 */
public class PdfDocument implements Parcelable {

    private Uri originalUri;

    public PdfDocument() {
    }

    protected PdfDocument(Parcel in) {
        originalUri = in.readParcelable(Uri.class.getClassLoader());
    }

    public Uri getOriginalUri() {
        return originalUri;
    }

    public void setOriginalUri(Uri originalUri) {
        this.originalUri = originalUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(originalUri, flags);
    }

    public static final Creator<PdfDocument> CREATOR = new Creator<PdfDocument>() {
        @Override
        public PdfDocument createFromParcel(Parcel in) {
            return new PdfDocument(in);
        }

        @Override
        public PdfDocument[] newArray(int size) {
            return new PdfDocument[size];
        }
    };
}
