/*
 * Binds PDF documents to RecyclerView items. Each item shows the file name and the last-modified
 * date and time, and has three clickable parts. Each click is forwarded to its own optional
 * listener, with the item's adapter position set as the view's tag. The adapter also takes the
 * item-touch callbacks: a dismiss removes the entry and a move swaps two entries. Both change the
 * caller's list, which is held by reference and returned by getListOfDocuments.
 */
package velvovan.multiplepdfmerger.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import velvovan.filemanagment.model.PdfDocument;
import velvovan.multiplepdfmerger.R;
import velvovan.multiplepdfmerger.helper.ItemTouchHelperAdapter;
import velvovan.filemanagment.utils.RxFile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class PdfListAdapter extends RecyclerView.Adapter<PdfListAdapter.ViewHolder> implements ItemTouchHelperAdapter {

    /**
     * Shared with the caller; onItemDismiss and onItemMove change this list in place.
     */
    private ArrayList<PdfDocument> listOfDocuments;
    private View.OnClickListener onMoreClickListener;
    private View.OnClickListener onEditPdfClickListener;
    private View.OnClickListener onPdfFileClickListener;

    public PdfListAdapter(ArrayList<PdfDocument> listOfDocuments) {
        this.listOfDocuments = listOfDocuments;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pdf_selected_item, parent, false);

        return new ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(final PdfListAdapter.ViewHolder holder, int position) {

        // The document is looked up by the holder's adapter position, not by the position
        // parameter.
        final PdfDocument pdfDocument = listOfDocuments.get(holder.getAdapterPosition());

        holder.pdfInfo.setText(RxFile.getName(holder.itemView.getContext(), pdfDocument.getOriginalUri()));

        // The three click handlers follow one pattern: no listener means nothing happens;
        // otherwise the current position is set as the tag and the view is passed on.
        holder.moreOption.setOnClickListener(view -> {

            if (onMoreClickListener != null) {

                view.setTag(holder.getAdapterPosition());

                onMoreClickListener.onClick(view);

            }

        });

        holder.editPdf.setOnClickListener(view -> {

            if (onEditPdfClickListener != null) {

                view.setTag(holder.getAdapterPosition());

                onEditPdfClickListener.onClick(view);

            }

        });

        holder.imageContainer.setOnClickListener(view -> {

            if (onPdfFileClickListener != null) {

                view.setTag(holder.getAdapterPosition());

                onPdfFileClickListener.onClick(view);

            }

        });

        // The formatters are built on each bind and use the device locale; "hh" is a 12-hour
        // clock, so 14:07 shows as 02:07 followed by the AM/PM marker.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
        // The Date constructor takes the value as milliseconds since the epoch.
        final Date date = new Date(RxFile.getLastTimeModified(pdfDocument.getOriginalUri()));

        // The label resource is joined directly to the date, so any space or separator must be
        // part of the string resource.
        holder.lastTimeEdited.setText(holder.itemView.getContext().getString(R.string.last_edited)
                + dateFormat.format(date)
                + ", "
                + timeFormat.format(date));

    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView pdfPage;
        TextView pdfInfo;
        TextView lastTimeEdited;
        ImageButton moreOption;
        ImageButton editPdf;
        View imageContainer;

        ViewHolder(View v) {

            super(v);

            pdfPage = v.findViewById(R.id.image_selected);
            pdfInfo = v.findViewById(R.id.pdf_name_label);
            lastTimeEdited = v.findViewById(R.id.pdf_last_time_edited);
            moreOption = v.findViewById(R.id.moreButton);
            editPdf = v.findViewById(R.id.edit_button);
            imageContainer = v.findViewById(R.id.image_container);

        }

    }

    @Override
    public int getItemCount() {

        return listOfDocuments.size();

    }

    /**
     * Returns the same list the adapter displays, not a copy.
     */
    public ArrayList<PdfDocument> getListOfDocuments() {
        return listOfDocuments;
    }

    public void setOnMoreClickListener(View.OnClickListener onMoreClickListener) {
        this.onMoreClickListener = onMoreClickListener;
    }

    public void setEditPdfClickListener(View.OnClickListener editPdfClickListener) {
        this.onEditPdfClickListener = editPdfClickListener;
    }

    public void setOnPdfFileClickListener(View.OnClickListener onPdfFileClickListener) {
        this.onPdfFileClickListener = onPdfFileClickListener;
    }

    /**
     * Removes the entry from the shared list and animates only that row.
     */
    @Override
    public void onItemDismiss(int position) {

        listOfDocuments.remove(position);
        notifyItemRemoved(position);

    }

    /**
     * Swaps only the two entries. For example, in [A, B, C], a move from 0 to 2 gives [C, B, A],
     * not [B, C, A]. It always reports the move as done.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {

        Collections.swap(listOfDocuments, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);

        return true;
    }

}
