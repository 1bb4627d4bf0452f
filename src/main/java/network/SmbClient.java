package network;

import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;

/**
 * Talks SMB to one saved server through jcifs-ng. Paths are relative to the server, and
 * smb://server_ip/ is put before them; "" is the server itself, which lists its shares.
 */
public class SmbClient {
    private final CIFSContext baseContext;
    private CIFSContext context;
    private String serverUrl;

    /**
     * smb1 keeps to SMB1 alone; otherwise SMB 2.0.2 to 2.1 are spoken, and up to 3.1.1 with smb3.
     */
    public SmbClient(boolean smb1, boolean smb3, SharedPreferences preferences) {
        Properties properties = new Properties();
        properties.setProperty("jcifs.smb.client.minVersion", smb1 ? "SMB1" : "SMB202");
        properties.setProperty("jcifs.smb.client.maxVersion", smb1 ? "SMB1" : smb3 ? "SMB311" : "SMB210");
        try {
            baseContext = new BaseContext(new PropertyConfiguration(properties));
        } catch (CIFSException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setServer(ServerInfo server) {
        serverUrl = "smb://" + server.getIpAddress() + "/";
        context = baseContext.withCredentials(new NtlmPasswordAuthenticator(
                server.getDomain(), server.getUsername(), server.getPassword()));
    }

    public SmbFile getFile(String path) throws IOException {
        return new SmbFile(serverUrl + path, context);
    }

    public SmbClient getFileFactory() {
        return this;
    }

    public InputStream openFile(String path) throws IOException {
        return getFile(path).getInputStream();
    }

    /**
     * The shares of the server for "", else the folders and files of the folder at path.
     */
    public LinkedList<RemoteFile> listFiles(String path) throws IOException {
        LinkedList<RemoteFile> files = new LinkedList<RemoteFile>();
        for (SmbFile file : getFile(path).listFiles()) {
            files.add(new RemoteFile(path + file.getName(), file.isDirectory()));
        }
        return files;
    }

    public String getServerAddress() {
        return serverUrl.substring("smb://".length());
    }
}
