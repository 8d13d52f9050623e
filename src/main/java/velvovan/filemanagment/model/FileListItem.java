package velvovan.filemanagment.model;

/**
 * One entry of a directory listing. The natural order, used by Utility.prepareFileListEntries,
 * puts directories before files and then sorts by name ignoring case.
 */
public class FileListItem implements Comparable<FileListItem> {

    private String filename;
    private String location;
    private boolean directory;
    private boolean marked;
    private long time;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * The absolute path of the entry.
     */
    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    /**
     * Last modification time in milliseconds since the epoch.
     */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public int compareTo(FileListItem other) {
        if (directory != other.directory) {
            return directory ? -1 : 1;
        }
        String name = filename == null ? "" : filename;
        String otherName = other.filename == null ? "" : other.filename;
        return name.compareToIgnoreCase(otherName);
    }
}
