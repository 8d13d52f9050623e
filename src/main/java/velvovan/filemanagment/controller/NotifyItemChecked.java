package velvovan.filemanagment.controller;

/**
 * Told by FileListAdapter each time an entry is marked or unmarked, after MarkedItemList has been
 * updated.
 */
public interface NotifyItemChecked {

    void notifyCheckBoxIsClicked();
}
