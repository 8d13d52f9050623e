package velvovan.filemanagment.adapters;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter that remembers which positions are selected. Subclasses read isSelected
 * when binding; only toggleSelection and clearSelection redraw on their own.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final SparseBooleanArray selectedItems = new SparseBooleanArray();

    public boolean isSelected(int position) {
        return selectedItems.get(position, false);
    }

    /**
     * Flips the position and redraws that item.
     */
    public void toggleSelection(int position) {
        setItemSelectedWithoutNotify(position);
        notifyItemChanged(position);
    }

    /**
     * Selects the position without redrawing; the caller notifies once it is done.
     */
    public void setItemSelected(int position) {
        selectedItems.put(position, true);
    }

    /**
     * Flips the position without redrawing.
     */
    public void setItemSelectedWithoutNotify(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
    }

    /**
     * Unselects everything and redraws the whole list.
     */
    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * The selected positions in ascending order.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }
}
