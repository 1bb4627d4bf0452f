package network;

import java.io.File;

/**
 * A share, folder or file on the server, by its path relative to the server: "share/",
 * "share/photos/" or "share/photos/cat.jpg". Folder paths end with "/".
 */
public class RemoteFile {
    private final String path;
    private final boolean directory;
    private String thumbDirectory;

    public RemoteFile(String path, boolean directory) {
        this.path = path;
        this.directory = directory;
    }

    public String getPath() { return path; }

    public boolean isDirectory() { return directory; }

    /** The last part of the path, without a folder's trailing "/". */
    public String getName() {
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    /** What follows the name's last ".", or "" when it has none. */
    public String getExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public void setThumbDirectory(String thumbDirectory) {
        this.thumbDirectory = thumbDirectory;
    }

    /**
     * The path of this file's thumbnail in the thumbnail folder, or null when there is none yet.
     */
    public String getLocalPath(SmbClient client) {
        if (thumbDirectory == null) {
            return null;
        }
        File thumb = new File(thumbDirectory, getName());
        return thumb.exists() ? thumb.getPath() : null;
    }
}
