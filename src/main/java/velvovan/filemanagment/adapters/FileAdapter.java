/*
 * Binds FileListItem entries to list rows or grid cells. Each entry shows a folder icon, an image
 * thumbnail or a file-type icon, plus the size, extension, photo dimensions and last-modified time
 * as FileExplorerPreferences allows. The grid flag, read from the preferences at construction,
 * picks the layout through getItemViewType. Selection comes from SelectableAdapter's isSelected
 * and is drawn as a check box. Clicks go to the listener from setOnItemClicked, with the adapter
 * position in the view's tag. Long clicks go to the ViewHolder.ClickListener that each holder
 * captured when it was created.
 */
package velvovan.filemanagment.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import velvovan.filemanagment.R;
import velvovan.filemanagment.helpers.FileUtil;
import velvovan.filemanagment.model.FileListItem;
import velvovan.filemanagment.preferences.FileExplorerPreferences;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class FileAdapter extends SelectableAdapter<FileAdapter.ViewHolder> {
    /**
     * Read directly by the adapter and returned by getListItem, so changes made through that
     * reference show only after a RecyclerView notify call.
     */
    private ArrayList<FileListItem> listItem;
    /**
     * Read by getItemViewType on every call. setGridType changes it without notifying, so holders
     * already bound keep their layout until they are rebound or recreated.
     */
    private boolean isGridType;
    /**
     * GRID_TYPE and LIST_TYPE are the values returned by getItemViewType and compared in
     * onCreateViewHolder and onBindViewHolder.
     */
    private int GRID_TYPE = 0;
    private int LIST_TYPE = 1;
    private FileExplorerPreferences fileExplorerPreferences;
    private Context context;
    private View.OnClickListener onItemClicked;
    private ViewHolder.ClickListener clickListener;
    /**
     * Used for thumbnails and for clearing a holder's earlier requests. The photo-size preload
     * goes through Glide.with on the item's context instead.
     */
    private RequestManager requestManager;

    public FileAdapter(ArrayList<FileListItem> listItem, Context context,
                       FileExplorerPreferences fileExplorerPreferences, RequestManager requestManager) {
        this.listItem = listItem;
        this.context = context;
        this.isGridType = fileExplorerPreferences.getGridLayout();
        this.fileExplorerPreferences = fileExplorerPreferences;
        this.requestManager = requestManager;
    }

    @Override
    public int getItemViewType(int position) {
        if (isGridType) {
            return GRID_TYPE;
        } else {
            return LIST_TYPE;
        }
    }

    @Override
    public FileAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == GRID_TYPE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.svg_file_item_grid, parent, false);
            return new ViewHolder(view, clickListener);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.svg_file_item, parent, false);
            return new ViewHolder(view, clickListener);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final FileListItem listFilenameItem = listItem.get(position);
        // The size request of the image this holder showed before is cleared, so its bitmap is
        // released and a late result cannot label this item.
        requestManager.clear(holder.pictureSizeTarget);
        // The check box is set from the selection state on every bind, because holders are reused
        // for other items.
        if (isSelected(position)) {
            holder.fileSelected.setVisibility(View.VISIBLE);

        } else {
            holder.fileSelected.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, so a click after the list changed reports the item shown now,
                // and a holder whose item is no longer known (NO_POSITION) reports nothing.
                final int adapterPosition = holder.getAdapterPosition();
                if (onItemClicked != null && adapterPosition != RecyclerView.NO_POSITION) {
                    v.setTag(R.id.fname, adapterPosition);
                    onItemClicked.onClick(v);
                    // Checked after the callback, so a selection that the listener toggled is
                    // drawn at once without rebinding the row.
                    if (isSelected(adapterPosition)) {
                        holder.fileSelected.setVisibility(View.VISIBLE);
                    } else {
                        holder.fileSelected.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Folder names are matched by case-sensitive prefix. Pictures and Images get the pictures
        // icon, Downloads the downloads icon and Music the music icon. Any other folder, including
        // pictures in lower case, gets the plain folder icon.
        if (listFilenameItem.isDirectory()) {
            int resourceIcon = R.drawable.ic_folder_icon;
            if (listFilenameItem.getFilename().startsWith("Picture")
                    || listFilenameItem.getFilename().startsWith("Image")) {
                resourceIcon = R.drawable.ic_folder_pictures;
            } else if (listFilenameItem.getFilename().startsWith("Download")) {
                resourceIcon = R.drawable.ic_folder_downloads;
            } else if (listFilenameItem.getFilename().startsWith("Music")) {
                resourceIcon = R.drawable.ic_folder_music;
            }
            // Folders hide every label, since size, extension and dimensions apply only to files.
            holder.imageLabel.setVisibility(View.GONE);
            holder.fileSize.setVisibility(View.GONE);
            holder.pictureSize.setVisibility(View.GONE);
            // The chosen icon reaches the view as the error drawable of a Glide request into
            // fileTypeIcon. That request replaces any thumbnail load the view still had pending.
            Glide.with(holder.itemView.getContext()).load("")
                    .apply(new RequestOptions().error(resourceIcon)).into(holder.fileTypeIcon);
        } else if (isImageType(listFilenameItem)) {
            // Images get a thumbnail loaded from the file path, with a placeholder during the load
            // and a broken-image icon on failure.
            File imageFile = new File(listFilenameItem.getLocation());
            requestManager.load(Uri.fromFile(imageFile))
                    .apply(new RequestOptions()
                            .error(R.drawable.ic_broken_image)
                            .placeholder(R.drawable.ic_image))
                    .into(holder.fileTypeIcon);
            holder.imageLabel.setVisibility(View.VISIBLE);
            holder.pictureSize.setVisibility(View.VISIBLE);
            // The size follows the preference and is read from the file on every bind.
            if (fileExplorerPreferences.getShowFileSize()) {
                holder.fileSize.setVisibility(View.VISIBLE);
                holder.fileSize.setText(FileUtil.getFileSize(holder.itemView.getContext(),
                        new File(listFilenameItem.getLocation())));
            } else {
                holder.fileSize.setVisibility(View.GONE);
            }
            // FilenameUtils takes the text after the last dot in its original case, so photo.PNG
            // is labelled PNG.
            holder.imageLabel.setText(FilenameUtils.getExtension(listFilenameItem.getFilename()));
            if (fileExplorerPreferences.showPhotoDimensions()) {
                holder.pictureSize.setVisibility(View.VISIBLE);
                // This placeholder stays when loading fails, because onLoadFailed only returns
                // false.
                holder.pictureSize.setText("-/-");
                // Loads the full-size bitmap only to read its width and height. It is not put into
                // a view: the preload delivers it on the main thread and then releases it.
                holder.pictureSizeTarget = Glide.with(holder.itemView.getContext()).asBitmap()
                        .load(Uri.fromFile(imageFile))
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model,
                                                        Target<Bitmap> target, boolean
                                                                isFirstResource) {
                                // Returning false leaves the failure to Glide's normal handling.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model,
                                                           Target<Bitmap> target, DataSource dataSource,
                                                           boolean isFirstResource) {
                                // preload asks for the original size, so a 4000 by 3000 photo
                                // fills the two arguments of photo_width_height_info with 4000 and
                                // 3000.
                                String formatted = holder.itemView.getContext().getString(R.string.
                                        photo_width_height_info, resource.getWidth(), resource.getHeight());
                                holder.pictureSize.setText(formatted);
                                return false;
                            }
                        }).preload();

            } else {
                holder.pictureSize.setVisibility(View.GONE);
            }
        } else {
            // Other files hide the extension and dimension labels; only the size may show.
            holder.imageLabel.setVisibility(View.GONE);
            holder.pictureSize.setVisibility(View.GONE);
            if (fileExplorerPreferences.getShowFileSize()) {
                holder.fileSize.setVisibility(View.VISIBLE);
                holder.fileSize.setText(FileUtil.getFileSize(holder.itemView.getContext(),
                        new File(listFilenameItem.getLocation())));
            } else {
                holder.fileSize.setVisibility(View.GONE);
            }
            holder.imageLabel.setText(FilenameUtils.getExtension(listFilenameItem.getFilename()));

            // Non-image files get a static icon chosen from the file name. A thumbnail load still
            // pending for the holder's earlier image is cleared first, so it cannot replace it.
            requestManager.clear(holder.fileTypeIcon);
            holder.fileTypeIcon.setImageResource(FileUtil.getFileIcon(listFilenameItem.getFilename()));
        }
        // The file name serves as the icon's content description, so screen readers announce each
        // icon by its item.
        holder.fileTypeIcon.setContentDescription(listFilenameItem.getFilename());
        holder.name.setText(listFilenameItem.getFilename());
        // holder.getItemViewType is the type the holder was created with, so only list rows show
        // the date line.
        if (holder.getItemViewType() == LIST_TYPE) {
            // dd/MM/yyyy puts the day first, and hh:mm aa gives a 12-hour clock with the locale's
            // AM/PM marker. getTime is treated as milliseconds since the epoch, as java.util.Date
            // expects.
            SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy",
                    Locale.getDefault());
            SimpleDateFormat formatHour = new SimpleDateFormat("hh:mm aa",
                    Locale.getDefault());
            Date lastModified = new Date(listFilenameItem.getTime());
            holder.lastTimeEdited.setText(context.getString(R.string.last_edited)
                    + formatDate.format(lastModified) + ", " + formatHour.format(lastModified));
            holder.lastTimeEdited.setVisibility(View.VISIBLE);
        } else {
            holder.lastTimeEdited.setVisibility(View.GONE);
        }

    }

    /**
     * Matches only these exact all-lower or all-upper suffixes, so photo.Jpg or photo.gif gets a
     * file-type icon instead of a thumbnail.
     */
    private boolean isImageType(FileListItem listFilenameItem) {
        return listFilenameItem.getFilename().endsWith(".png")
                || listFilenameItem.getFilename().endsWith(".jpeg")
                || listFilenameItem.getFilename().endsWith(".webp")
                || listFilenameItem.getFilename().endsWith(".jpg")
                || listFilenameItem.getFilename().endsWith(".PNG")
                || listFilenameItem.getFilename().endsWith(".JPEG")
                || listFilenameItem.getFilename().endsWith(".WEBP")
                || listFilenameItem.getFilename().endsWith(".JPG");
    }

    /**
     * The listener reads the clicked position from the view's tag under the key R.id.fname.
     */
    public void setOnItemClicked(View.OnClickListener onItemClicked) {
        this.onItemClicked = onItemClicked;
    }

    /**
     * Takes effect only for holders created afterwards; existing holders keep the listener passed
     * to their constructor.
     */
    public void setClickListener(ViewHolder.ClickListener listener) {
        this.clickListener = listener;
    }

    public void setGridType(boolean isGridType) {
        this.isGridType = isGridType;
    }

    @Override
    public int getItemCount() {
        return listItem.size();
    }

    public ArrayList<FileListItem> getListItem() {
        return listItem;
    }

    /**
     * The id is the position itself, so an item's id changes when items are inserted or removed
     * before it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Keeps the row's views, found once by id, and the Glide target of its latest photo-size
     * preload, which onBindViewHolder clears before each bind.
     */
    static
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        ClickListener listener;
        TextView name;
        TextView lastTimeEdited;
        ImageView fileTypeIcon;
        TextView imageLabel;
        TextView pictureSize;
        TextView fileSize;
        CheckBox fileSelected;
        /**
         * Null until an image is bound while photo dimensions are on. From then on it holds the
         * last preload target, even after binds of other items.
         */
        Target<Bitmap> pictureSizeTarget;

        ViewHolder(View itemView, ClickListener listener) {
            super(itemView);
            this.name = itemView.findViewById(R.id.fname);
            this.lastTimeEdited = itemView.findViewById(R.id.ftype);
            this.fileTypeIcon = itemView.findViewById(R.id.image_type);
            this.imageLabel = itemView.findViewById(R.id.image_label);
            this.pictureSize = itemView.findViewById(R.id.picture_size);
            this.fileSize = itemView.findViewById(R.id.file_size);
            this.fileSelected = itemView.findViewById(R.id.file_selected);
            this.listener = listener;
            // The holder handles its own long clicks and passes the adapter position to listener.
            itemView.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns false when no listener is set, or the item is no longer known (NO_POSITION,
            // as right after the list changed), so the long click is not consumed.
            return listener != null && getAdapterPosition() != RecyclerView.NO_POSITION
                    && listener.onItemLongClicked(getAdapterPosition());
        }

        public interface ClickListener {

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
