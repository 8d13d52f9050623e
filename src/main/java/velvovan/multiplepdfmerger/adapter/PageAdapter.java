/*
 * Binds a list of PDF pages to RecyclerView items. Each item shows the page number, a selection
 * overlay that follows the page's mIsSelected flag, and either a Glide-loaded thumbnail or a
 * default image. Clicks on any item go to one shared listener, with the item's adapter position
 * set as the view's tag. The adapter keeps the caller's list by reference, and getListOfPages
 * returns that same list.
 */
package velvovan.multiplepdfmerger.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import velvovan.multiplepdfmerger.R;
import velvovan.filemanagment.model.Page;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class PageAdapter extends RecyclerView.Adapter<PageAdapter.ViewHolder> {

    private ArrayList<Page> listOfImages;
    private View.OnClickListener onClickImageListener;
    /**
     * The only view type; getItemViewType returns it for every position.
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

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.selected_page, parent, false);

        return new ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(final PageAdapter.ViewHolder holder, int position) {

        // The bounds check skips binding when position falls outside the current list.
        if (holder.getItemViewType() == PHOTO_TYPE && position < listOfImages.size()) {

            final Page page = listOfImages.get(position);

            // Both branches set the overlay, so a recycled holder never keeps the previous page's
            // selection state.
            if (page.mIsSelected){

                holder.mImageSelectedBackground.setVisibility(View.VISIBLE);

            }else {

                holder.mImageSelectedBackground.setVisibility(View.INVISIBLE);

            }

            holder.itemView.setOnClickListener(view -> {

                if (onClickImageListener != null) {

                    // The position is read when the click happens, so it stays right after items
                    // move; listeners read it back with getTag.
                    view.setTag(holder.getAdapterPosition());

                    onClickImageListener.onClick(view);

                }

            });

            // Page indexes start at zero, so index 0 is shown as "1".
            holder.pageLabel.setText(String.valueOf(page.getPageIndex() + 1));
            // With a thumbnail Uri the default image is hidden and Glide fills mPhoto; with none,
            // the default image is shown.
            if(page.pageImageUri != null){
                holder.defaultImage.setVisibility(View.GONE);
                // The same small PDF drawable is shown while loading and after a failed load.
                final RequestOptions options = new RequestOptions()
                        .placeholder(R.drawable.pdf_file_small)
                        .error(R.drawable.pdf_file_small);

                Glide.with(holder.itemView.getContext())
                        .load(page.pageImageUri)
                        .apply(options)
                        .into(holder.mPhoto);
            }else {
                holder.defaultImage.setVisibility(View.VISIBLE);
            }

        }

    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView mPhoto;
        ImageView defaultImage;
        View mImageSelectedBackground;
        TextView pageLabel;

        ViewHolder(View v) {

            super(v);

            mPhoto = v.findViewById(R.id.image_selected);
            defaultImage = v.findViewById(R.id.default_image);
            mImageSelectedBackground = v.findViewById(R.id.image_selected_background);
            pageLabel = v.findViewById(R.id.page_label);

        }

    }

    /**
     * The listener is read at click time, so a listener set after binding still gets clicks.
     */
    public void setOnClickImageListener(View.OnClickListener onClickImageListener) {

        this.onClickImageListener = onClickImageListener;

    }

    @Override
    public int getItemCount() {

        return listOfImages.size();

    }

    public ArrayList<Page> getListOfPages(){
        return listOfImages;
    }

}
