package velvovan.filemanagment.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The entries marked in the file picker, keyed by their location. It is static so the marks
 * survive rebinding the list; FilePickerDialog clears it when it is dismissed. Paths come back in
 * the order they were marked.
 */
public class MarkedItemList {

    private static final LinkedHashMap<String, FileListItem> ourInstance = new LinkedHashMap<>();

    public static void addSelectedItem(FileListItem item) {
        ourInstance.put(item.getLocation(), item);
    }

    /**
     * Single selection: the item replaces whatever was marked before.
     */
    public static void addSingleFile(FileListItem item) {
        ourInstance.clear();
        ourInstance.put(item.getLocation(), item);
    }

    public static void removeSelectedItem(String location) {
        ourInstance.remove(location);
    }

    public static boolean hasItem(String location) {
        return ourInstance.containsKey(location);
    }

    public static void clearSelectionList() {
        ourInstance.clear();
    }

    /**
     * A copy, so later marks do not change a list already handed out.
     */
    public static List<String> getSelectedPaths() {
        return new ArrayList<>(ourInstance.keySet());
    }

    public static int getFileCount() {
        return ourInstance.size();
    }
}
