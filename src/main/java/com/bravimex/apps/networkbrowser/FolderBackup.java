/*
 * start walks sourceFolders in order, reports each folder to the listener before copying it, and
 * calls onComplete once after the last one. copyFolder recurses depth-first through the shared
 * SmbClient, creating each remote folder where it is missing before writing that folder's files.
 * The listener must be set before start, as both callbacks are called on it without a null check.
 */
package com.bravimex.apps.networkbrowser;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import documents.DocumentItem;
import jcifs.smb.SmbFile;
import network.NetworkUtils;
import network.SmbClient;

/**
 * Copies each source folder, its sub-folders included, to path + folder name + "/" on the server,
 * on the caller's thread. A folder that fails is logged and the next one is copied.
 */
public class FolderBackup {
    public interface ProgressListener {
        void onProgress(int current, int total, String folderName);
        void onComplete();
    }

    private final ArrayList<DocumentItem> sourceFolders;
    private final String path;
    private final SmbClient client;
    private ProgressListener progressListener;

    public FolderBackup(Context context, ArrayList<DocumentItem> sourceFolders, String path, SmbClient client) {
        this.sourceFolders = sourceFolders;
        this.path = path;
        this.client = client;
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    public void start() {
        for (int i = 0; i < sourceFolders.size(); i++) {
            DocumentItem folder = sourceFolders.get(i);
            // Progress counts from 1, so the third of five folders reports 3 and 5, and it is
            // reported before that folder is copied rather than after.
            progressListener.onProgress(i + 1, sourceFolders.size(), folder.getName());
            try {
                // path is joined as it stands, so it should end with "/": "share/backup/" and a
                // folder named Camera give "share/backup/Camera/".
                copyFolder(folder, path + folder.getName() + "/");
            } catch (IOException e) {
                Log.e("FolderBackup", "Backup of " + folder.getName() + " failed", e);
            }
        }
        progressListener.onComplete();
    }

    private void copyFolder(DocumentItem folder, String remotePath) throws IOException {
        SmbFile remoteFolder = client.getFile(remotePath);
        if (!remoteFolder.exists())
            remoteFolder.mkdirs();
        for (DocumentItem item : folder.listFiles()) {
            if (item.isDirectory()) {
                copyFolder(item, remotePath + item.getName() + "/");
            } else {
                // Both streams are closed even when copy throws. The IOException then ends this
                // folder's whole tree, and files already written are not removed.
                try (InputStream in = item.openInputStream(); OutputStream out = client.getFile(remotePath + item.getName()).getOutputStream()) {
                    NetworkUtils.copy(in, out);
                }
            }
        }
    }
}
