package velvovan.filemanagment.utils;

import velvovan.filemanagment.model.DialogProperties;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Decides which entries a directory listing shows. Directories always pass; files pass when their
 * extension is one of the DialogProperties extensions (ignoring case), when those are null, or when
 * all files are shown. Hidden entries (name starting with a dot) pass only when hidden ones are
 * shown.
 */
public class ExtensionFilter implements FileFilter {

    private final String[] validExtensions;
    private boolean showAllFiles = false;
    private boolean showHiddenFolders = false;

    public ExtensionFilter(DialogProperties properties) {
        if (properties.extensions != null) {
            validExtensions = new String[properties.extensions.length];
            for (int i = 0; i < properties.extensions.length; i++) {
                validExtensions[i] = properties.extensions[i].toLowerCase(Locale.ROOT);
            }
        } else {
            validExtensions = null;
        }
    }

    public void setShowAllFiles(boolean showAllFiles) {
        this.showAllFiles = showAllFiles;
    }

    public void setShowHiddenFolders(boolean showHiddenFolders) {
        this.showHiddenFolders = showHiddenFolders;
    }

    @Override
    public boolean accept(File file) {
        String name = file.getName();
        if (!showHiddenFolders && name.startsWith(".")) {
            return false;
        }
        if (file.isDirectory() || showAllFiles || validExtensions == null) {
            return true;
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        for (String validExtension : validExtensions) {
            if (validExtension.equals(extension)) {
                return true;
            }
        }
        return false;
    }
}
