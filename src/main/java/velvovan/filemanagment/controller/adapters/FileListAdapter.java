/*
 * Binds a list of FileListItem entries into RecyclerView rows, using either a grid or a list
 * layout chosen by one flag that both getItemViewType and onCreateViewHolder read.
 * onBindViewHolder picks each row's icon and which labels to show from the item's directory status
 * and file name suffix. It loads image thumbnails and pixel sizes through Glide and syncs each
 * checkbox with the shared MarkedItemList. Checkbox clicks and file row taps both go through
 * setCheckedItem, which flips the item's mark, updates MarkedItemList and then calls the
 * NotifyItemChecked listener. Row taps also reach the listener set with setOnItemClickListener,
 * with the adapter position in the view tag.
 */
package velvovan.filemanagment.controller.adapters;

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
import velvovan.filemanagment.controller.NotifyItemChecked;
import velvovan.filemanagment.helpers.FileUtil;
import velvovan.filemanagment.model.DialogProperties;
import velvovan.filemanagment.model.FileListItem;
import velvovan.filemanagment.model.MarkedItemList;

import com.bumptech.glide.Glide;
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

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ViewHolder>{
    /**
     * View-type ids for the two row layouts; getItemViewType returns one of them for every row,
     * and onCreateViewHolder and onBindViewHolder branch on the same values.
     */
    private int GRID_TYPE = 0;
    private int LIST_TYPE = 1;
    private View.OnClickListener onClickListener;
    private Context context;
    /**
     * Held by reference, not copied, and returned as is by getListItem, so changes made through
     * either must be followed by a notify call before rows show them.
     */
    private ArrayList<FileListItem> listItem;
    private DialogProperties properties;
    private boolean isGridType;
    /**
     * setCheckedItem calls this on every mark toggle with no null check, so it has to be set
     * through setNotifyItemCheckedListener before any checkbox or file row can be tapped.
     */
    private NotifyItemChecked notifyItemChecked;

    public FileListAdapter(ArrayList<FileListItem> list, Context context, DialogProperties properties, boolean isGridType){
        this.listItem = list;
        this.context = context;
        this.properties = properties;
        this.isGridType = isGridType;
    }

    /**
     * Every position gets the same type, so all rows share one layout at a time.
     */
    @Override
    public int getItemViewType(int position) {
        if (isGridType) {
            return GRID_TYPE;
        } else {
            return LIST_TYPE;
        }
    }

    /**
     * Each bind sets the visibility of every view the row can show, because a recycled holder
     * still carries the state of the item it showed before.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final FileListItem item = listItem.get(position);
        // Loads started for the holder's earlier item are cleared, so a late thumbnail or size
        // cannot replace this item's icon or label, and the size bitmap is released.
        Glide.with(context).clear(holder.typeIcon);
        Glide.with(context).clear(holder.pictureSizeTarget);
        // Folder icons come from a case-sensitive name prefix checked in this order: "Pictures"
        // and "Images" get the pictures icon, "Downloads" gets the downloads one, and "pictures"
        // gets the plain folder. Folders hide the checkbox and both size labels, and row taps skip
        // marking them.
        if (item.isDirectory()){
            if (item.getFilename().startsWith("Picture") || item.getFilename().startsWith("Image")){
                holder.typeIcon.setImageResource(R.drawable.ic_folder_pictures);
            }
            else if (item.getFilename().startsWith("Download")){
                holder.typeIcon.setImageResource(R.drawable.ic_folder_downloads);
            }
            else if (item.getFilename().startsWith("Music")){
                holder.typeIcon.setImageResource(R.drawable.ic_folder_music);
            }
            else {
                holder.typeIcon.setImageResource(R.drawable.ic_folder_icon);
            }
            holder.fileMark.setVisibility(View.GONE);
            holder.pictureSize.setVisibility(View.GONE);
            holder.fileSize.setVisibility(View.GONE);
        } else {
            // Suffixes are matched case-sensitively, so "a.jpg" gets a thumbnail while "a.JPG"
            // falls through to the plain file branch. Images show the checkbox whatever
            // selection_type is, and the thumbnail falls back to the plain file icon if loading
            // fails.
            if (item.getFilename().endsWith(".png")
                    || item.getFilename().endsWith(".jpeg")
                    || item.getFilename().endsWith(".webp")
                    || item.getFilename().endsWith(".jpg")) {
                File imgFile = new File(item.getLocation());
                Glide.with(context)
                        .load(Uri.fromFile(imgFile))
                        .apply(new RequestOptions()
                                .error(R.drawable.ic_file))
                        .into(holder.typeIcon);
                holder.fileMark.setVisibility(View.VISIBLE);
                holder.pictureSize.setVisibility(View.VISIBLE);
                holder.fileSize.setVisibility(View.VISIBLE);
                holder.fileSize.setText(FileUtil.getFileSize(holder.itemView.getContext(), new File(item.getLocation())));
                // This second request puts the bitmap into no view and only reads its width and
                // height for the size label, which is empty until then. The preload delivers it on
                // the main thread and then releases it. Returning false from the listener leaves
                // Glide's normal handling in place.
                holder.pictureSize.setText("");
                // The returned target is kept on the holder so that the clear at the start of the
                // next bind can cancel a preload still running for this row.
                holder.pictureSizeTarget = Glide.with(holder.itemView.getContext())
                        .asBitmap()
                        .load(Uri.fromFile(imgFile))
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                // For a 1920 by 1080 picture, 1920 and 1080 are passed to the
                                // format string in that order.
                                String formatted = holder.itemView.getContext().getString(R.string.photo_width_height_info, resource.getWidth(), resource.getHeight());
                                holder.pictureSize.setText(formatted);
                                return false;
                            }
                        }).preload();
            } else if (item.getFilename().endsWith("svg")) {
                holder.typeIcon.setImageResource(R.drawable.svg_file);
                if (properties.selection_type == 1) {
                    holder.fileMark.setVisibility(View.GONE);
                } else {
                    holder.fileMark.setVisibility(View.VISIBLE);
                }
                holder.pictureSize.setVisibility(View.GONE);
                holder.fileSize.setVisibility(View.VISIBLE);
                holder.fileSize.setText(FileUtil.getFileSize(holder.itemView.getContext(), new File(item.getLocation())));
            } else if (isPdfType (item)) {
                if (properties.selection_type == 1) {
                    holder.fileMark.setVisibility(View.GONE);
                } else {
                    holder.fileMark.setVisibility(View.VISIBLE);
                }
                holder.pictureSize.setVisibility(View.GONE);
                holder.fileSize.setVisibility(View.VISIBLE);
                holder.fileSize.setText(FileUtil.getFileSize(holder.itemView.getContext(), new File(item.getLocation())));
                Glide.with(holder.itemView.getContext())
                        .load("")
                        .apply(new RequestOptions()
                                .error(R.drawable.file_pdf))
                        .into(holder.typeIcon);
            } else {
                holder.typeIcon.setImageResource(R.drawable.ic_file);
                if (properties.selection_type == 1){
                    holder.fileMark.setVisibility(View.GONE);
                }
                else {
                    holder.fileMark.setVisibility(View.VISIBLE);
                }
                holder.pictureSize.setVisibility(View.GONE);
                holder.fileSize.setVisibility(View.VISIBLE);
                holder.fileSize.setText(FileUtil.getFileSize(holder.itemView.getContext(), new File(item.getLocation())));
            }
        }
        // The file name doubles as the icon's content description for screen readers.
        holder.typeIcon.setContentDescription(item.getFilename());
        holder.name.setText(item.getFilename());
        // Dates read day/month/year and times use a 12-hour clock with an AM/PM marker, both in
        // the device locale; item.getTime() is taken as milliseconds since the epoch.
        SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        SimpleDateFormat formatHour = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
        Date lastModDate = new Date(item.getTime());
        // The holder's own view type is used, the one it was inflated with, so a grid row, which
        // shows no timestamp, never gets one set.
        if (holder.getItemViewType() == GRID_TYPE){
            holder.lastTimeEdited.setVisibility(View.GONE);
        } else {
            holder.lastTimeEdited.setVisibility(View.VISIBLE);
            holder.lastTimeEdited.setText(context.getString(R.string.last_edited) + formatDate.format(lastModDate) + ", " + formatHour.format(lastModDate));
        }
        if (holder.fileMark.getVisibility() == View.VISIBLE) {
            if (MarkedItemList.hasItem(item.getLocation())){
                holder.fileMark.setChecked(true);
            } else {
                holder.fileMark.setChecked(false);
            }
        }
        // The check state is set here for every row, hidden boxes included, and the item's marked
        // flag is copied from MarkedItemList. This way setCheckedItem toggles from the shared
        // list's state, not from a flag left over from earlier.
        holder.fileMark.setChecked(MarkedItemList.hasItem(item.getLocation()));
        item.setMarked(MarkedItemList.hasItem(item.getLocation()));
        // Listeners are replaced on each bind so they capture the item now in this holder, not one
        // it showed before recycling.
        holder.fileMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCheckedItem(item);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so a click after the list changed reports
                // the item shown now, and a holder whose item is no longer known reports nothing.
                final int adapterPosition = holder.getAdapterPosition();
                if (onClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    // The position travels in the view tag, so the listener can find the item.
                    // Tapping a row also toggles its mark, but only for files and only when a
                    // listener is set.
                    v.setTag(adapterPosition);
                    onClickListener.onClick(v);
                    if (!item.isDirectory()) {
                        setCheckedItem(item);
                    }
                }
            }
        });
    }

    /**
     * Only the all-lowercase or all-uppercase suffix matches, so "a.Pdf" is treated as a plain
     * file.
     */
    private boolean isPdfType(FileListItem item) {
        return item.getFilename().endsWith(".pdf") || item.getFilename().endsWith(".PDF");
    }

    /**
     * Only stores the flag; rows already shown keep their layout until the adapter is notified and
     * rebinds them.
     */
    public void setGridType (boolean value) {
        this.isGridType = value;
    }

    /**
     * Flips the item's flag first, then mirrors the new state into MarkedItemList: marking goes
     * through addSelectedItem when selection_mode is 1 and through addSingleFile otherwise, and
     * unmarking removes by location. For example, an unmarked file tapped with selection_mode 1
     * becomes marked and is added, and a second tap removes it again. The listener is notified
     * last, after the shared list is up to date.
     */
    private void setCheckedItem(FileListItem item) {
        item.setMarked(!item.isMarked());
        if (item.isMarked()) {
            if (properties.selection_mode == 1) {
                MarkedItemList.addSelectedItem(item);
            } else {
                MarkedItemList.addSingleFile(item);
            }
        } else {
            MarkedItemList.removeSelectedItem(item.getLocation());
        }
        notifyItemChecked.notifyCheckBoxIsClicked();
    }

    /**
     * While this is unset, row taps are ignored entirely, including the mark toggle for files.
     */
    public void setOnItemClickListener(View.OnClickListener onItemClickListener){
        this.onClickListener = onItemClickListener;
    }

    /**
     * Both layouts feed the same ViewHolder, and every bind touches all of its views, so each
     * layout needs all six ids.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == GRID_TYPE) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_file_item_grid, parent, false);
            return new ViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_file_list_item, parent, false);
            return new ViewHolder(v);
        }
    }

    /**
     * Caches the row's views once per inflation; pictureSizeTarget is the only state kept between
     * binds, so the next bind can cancel the size preload.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView lastTimeEdited;
        public ImageView typeIcon;
        public CheckBox fileMark;
        TextView pictureSize;
        TextView fileSize;
        Target<Bitmap> pictureSizeTarget;
        public ViewHolder(View itemView){
            super(itemView);
            name = itemView.findViewById(R.id.fname);
            lastTimeEdited = itemView.findViewById(R.id.ftype);
            typeIcon = itemView.findViewById(R.id.image_type);
            fileMark = itemView.findViewById(R.id.file_mark);
            pictureSize = itemView.findViewById(R.id.picture_size);
            fileSize = itemView.findViewById(R.id.file_size);
        }
    }
    @Override
    public int getItemCount() {
        return listItem.size();
    }

    public ArrayList<FileListItem> getListItem() {
        return listItem;
    }

    public void setNotifyItemCheckedListener(NotifyItemChecked listener) {
        this.notifyItemChecked = listener;
    }

    /**
     * The id is the position itself, so it follows the row's place in the list, not the file shown
     * there.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
