package velvovan.pdfpageeditor.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import velvovan.filemanagment.adapters.SelectableAdapter;
import velvovan.filemanagment.model.Page;
import velvovan.pdfpageeditor.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

/**
 * The page editor's grid: one thumbnail per page with its 1-based page number, a mark on pages
 * left out of the saved document (renderPage false), a mark on selected pages, and remove and
 * more buttons. Each button's tag is its page's image Uri, which the host resolves back to the
 * page. Selection state comes from SelectableAdapter.isSelected.
 */
public class PdfPageAdapter extends SelectableAdapter<PdfPageAdapter.ViewHolder> {
    private ArrayList<Page> pages;
    private ViewHolder.ClickListener clickListener;
    private View.OnClickListener onRemovePageClickListener;
    private View.OnClickListener onMoreClickListener;

    public PdfPageAdapter(ArrayList<Page> pages) {
        this.pages = pages;
    }

    @Override
    public PdfPageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pdf_page_item, parent, false);
        // The holder keeps the listener it was created with, so setClickListener belongs before
        // the adapter is attached.
        return new ViewHolder(view, clickListener);
    }

    @Override
    public void onBindViewHolder(final PdfPageAdapter.ViewHolder holder, int position) {
        final Page page = pages.get(position);

        // pageIndex is the zero-based place in the original document, so a moved page keeps its
        // number. Index 0 is shown as "1".
        holder.pageNumber.setText(String.valueOf(page.getPageIndex() + 1));

        // A page without a rendered image (previews off) shows the small PDF icon, as do pages
        // still loading or failing to load.
        Glide.with(holder.itemView.getContext())
                .load(page.getPageImageUri())
                .apply(new RequestOptions()
                        .placeholder(R.drawable.pdf_file_small)
                        .error(R.drawable.pdf_file_small)
                        .fallback(R.drawable.pdf_file_small))
                .into(holder.pageImage);

        // Left-out pages stay in the grid, covered by a mark; the remove button then restores.
        if (page.getRenderPage()) {
            holder.pageRemoved.setVisibility(View.GONE);
            holder.removePage.setImageResource(R.drawable.ic_remove_page);
            holder.removePage.setContentDescription(
                    holder.itemView.getContext().getString(R.string.remove_page_label));
        } else {
            holder.pageRemoved.setVisibility(View.VISIBLE);
            holder.removePage.setImageResource(R.drawable.ic_restore_page);
            holder.removePage.setContentDescription(
                    holder.itemView.getContext().getString(R.string.restore_page_label));
        }

        // INVISIBLE rather than GONE keeps the overlay's layout space.
        if (isSelected(position)) {
            holder.pageSelected.setVisibility(View.VISIBLE);
        } else {
            holder.pageSelected.setVisibility(View.INVISIBLE);
        }

        holder.removePage.setTag(page.getPageImageUri());
        holder.removePage.setOnClickListener(onRemovePageClickListener);
        holder.moreButton.setTag(page.getPageImageUri());
        holder.moreButton.setOnClickListener(onMoreClickListener);
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    /**
     * Returns the backing list itself, not a copy. Changes made through it need a matching notify
     * call.
     */
    public ArrayList<Page> getPages() {
        return pages;
    }

    public void setClickListener(ViewHolder.ClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnRemovePageClickListener(View.OnClickListener onRemovePageClickListener) {
        this.onRemovePageClickListener = onRemovePageClickListener;
    }

    public void setOnMoreClickListener(View.OnClickListener onMoreClickListener) {
        this.onMoreClickListener = onMoreClickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        ClickListener listener;
        ImageView pageImage;
        TextView pageNumber;
        View pageRemoved;
        View pageSelected;
        ImageButton removePage;
        ImageButton moreButton;

        ViewHolder(View itemView, ClickListener listener) {
            super(itemView);
            this.pageImage = itemView.findViewById(R.id.page_image);
            this.pageNumber = itemView.findViewById(R.id.page_number);
            this.pageRemoved = itemView.findViewById(R.id.page_removed);
            this.pageSelected = itemView.findViewById(R.id.page_selected);
            this.removePage = itemView.findViewById(R.id.remove_page);
            this.moreButton = itemView.findViewById(R.id.more_button);
            this.listener = listener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time; a page removed meanwhile reports NO_POSITION
            // and is ignored.
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onItemClicked(position);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns false when no listener is set, so the long click is not consumed.
            int position = getAdapterPosition();
            return listener != null && position != RecyclerView.NO_POSITION
                    && listener.onItemLongClicked(position);
        }

        public interface ClickListener {

            /**
             * Called when the item is clicked.
             *
             * @param position The adapter position of the clicked item.
             */
            void onItemClicked(int position);

            /**
             * Called when the item is long-clicked.
             *
             * @param position The adapter position of the long-clicked item.
             * @return true if the callback consumed the long-click, false otherwise
             */
            boolean onItemLongClicked(int position);
        }
    }
}
