package velvovan.filemanagment.controller;

import java.util.List;

/**
 * Receives what was picked in a FilePickerDialog when its select button is pressed.
 */
public interface DialogSelectionListener {

    /**
     * @param files absolute paths of the marked files, or the shown directory when a folder is
     *              picked; empty when nothing was marked
     */
    void onSelectedFilePaths(List<String> files);
}
