package network;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

import jcifs.smb.SmbFile;

public class NetworkUtils {

    /**
     * Reads the saved server with this _id from the networks table, or null when there is none.
     */
    public static ServerInfo getServer(Context context, int id) {
        SQLiteDatabase database = context.openOrCreateDatabase("networkbrowser", Context.MODE_PRIVATE, null);
        try {
            Cursor c = database.rawQuery("select * from networks where _id = ?;", new String[]{String.valueOf(id)});
            try {
                if (!c.moveToFirst()) {
                    return null;
                }
                return new ServerInfo(id,
                        c.getString(c.getColumnIndexOrThrow("server_ip")),
                        c.getString(c.getColumnIndexOrThrow("server_domain")),
                        c.getString(c.getColumnIndexOrThrow("server_username")),
                        c.getString(c.getColumnIndexOrThrow("server_password")),
                        c.getString(c.getColumnIndexOrThrow("server_nickname")));
            } finally {
                c.close();
            }
        } finally {
            database.close();
        }
    }

    /**
     * The MIME type for a file name or a bare extension ("cat.jpg" or "jpg"), or null when unknown.
     */
    public static String getMimeType(String name) {
        return URLConnection.guessContentTypeFromName("file." + name.substring(name.lastIndexOf('.') + 1).toLowerCase());
    }

    /**
     * Names a folder of a server for the local cache: the server's address followed by the folder's path.
     */
    public static String getCacheKey(String folderPath, SmbClient client) {
        return client.getServerAddress() + folderPath;
    }

    /**
     * Copies the remote file into the local file, making the local folder first where it is missing.
     */
    public static void downloadFile(SmbFile remote, File local) throws IOException {
        local.getParentFile().mkdirs();
        try (InputStream in = remote.getInputStream(); OutputStream out = new FileOutputStream(local)) {
            copy(in, out);
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }
}
