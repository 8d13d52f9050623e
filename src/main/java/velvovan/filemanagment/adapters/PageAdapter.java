/*
 * Shows PDF pages as items, each with a 1-based page number, a selection highlight and either a
 * Glide-loaded page image or a default image while no image Uri is set. Clicks go to the listener
 * from setOnClickImageListener, with the holder's adapter position stored as the view's tag. The
 * adapter works on the list passed to its constructor and returns that same list from
 * getListOfPages.
 */
package velvovan.filemanagment.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import velvovan.filemanagment.R;
import velvovan.filemanagment.model.Page;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class PageAdapter extends RecyclerView.Adapter<PageAdapter.ViewHolder> {
    private ArrayList<Page> listOfImages;
    private View.OnClickListener onClickImageListener;
    /**
     * The only view type. getItemViewType always returns it, so the check in onBindViewHolder
     * always passes.
     */
    private int PHOTO_TYPE = 0;

    public PageAdapter(ArrayList<Page> listOfImages) {
        this.listOfImages = listOfImages;
    }

    @Override
    public int getItemViewType(int position) {
        return PHOTO_TYPE;
    }

    @Override
    public PageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.selected_page, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PageAdapter.ViewHolder holder, final int position) {
        if (holder.getItemViewType() == PHOTO_TYPE) {
            // Guards against a position beyond the list; a holder skipped this way keeps what it
            // showed before.
            if (position < listOfImages.size()) {
                final Page page = listOfImages.get(position);
                if (page.mIsSelected) {
                    holder.mImageSelectedBackground.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the highlight's space in the layout.
                    holder.mImageSelectedBackground.setVisibility(View.INVISIBLE);
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onClickImageListener != null) {
                            // The position is read at click time, not taken from the bind, so it
                            // matches the page even after items moved.
                            v.setTag(holder.getAdapterPosition());
                            onClickImageListener.onClick(v);
                        }
                    }
                });

                // pageIndex starts at 0, so the page with index 0 is labelled 1.
                holder.pageLabel.setText(String.valueOf(page.getPageIndex() + 1));
                if (page.pageImageUri != null) {
                    holder.defaultImage.setVisibility(View.GONE);
                    // The PDF icon serves as the placeholder during the load and as the image
                    // shown if the load fails.
                    Glide.with(holder.itemView.getContext()).load(page.pageImageUri)
                            .apply(new RequestOptions()
                                    .placeholder(R.drawable.pdf_file_small)
                                    .error(R.drawable.pdf_file_small))
                            .into(holder.mPhoto);
                } else {
                    holder.defaultImage.setVisibility(View.VISIBLE);

                }
            }
        }
    }

    public void setOnClickImageListener(View.OnClickListener onClickImageListener) {
        this.onClickImageListener = onClickImageListener;
    }

    @Override
    public int getItemCount() {
        return listOfImages.size();
    }

    public ArrayList<Page> getListOfPages() {
        return listOfImages;
    }

    static
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mPhoto;
        ImageView defaultImage; //shown while the page has no image yet
        View mImageSelectedBackground;
        TextView pageLabel;

        ViewHolder(View itemView) {
            super(itemView);
            mPhoto = itemView.findViewById(R.id.image_selected);
            defaultImage = itemView.findViewById(R.id.default_image);
            mImageSelectedBackground = itemView.findViewById(R.id.image_selected_background);
            pageLabel = itemView.findViewById(R.id.page_label);
        }
    }
}
