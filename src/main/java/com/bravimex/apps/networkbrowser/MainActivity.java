/*
 * Browses one saved server, whose id arrives as the "server_id" extra, starting at its share list
 * and walking down through folders. Every listing runs in a FolderLoadTask, which replaces
 * currentPath and fileList and refills the list only on success, so a failed load keeps the last
 * path and shows the error instead. Taps go through openFile, which loads folders, hands pictures
 * to PictureFrameActivity, and downloads videos and web pages into cacheDir with CacheOpenTask
 * before opening them. Other files are ignored.
 */
package com.bravimex.apps.networkbrowser;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import jcifs.smb.SmbAuthException;

import network.NetworkUtils;
import network.RemoteFile;
import network.ServerInfo;
import network.SmbClient;

/**
 * Browses one saved server: its shares first, then the folders and files below them. Pictures,
 * videos and web pages open in their own screens.
 */
public class MainActivity extends Activity {
	private int serverId;
	private ServerInfo server;
	private SmbClient smbClient;
	private String currentPath = "";
	private ArrayList<RemoteFile> fileList = new ArrayList<RemoteFile>();
	private ListView lvFiles;
	private TextView tvMessage;
	private File cacheDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		lvFiles = findViewById(R.id.main_file_list);
		tvMessage = findViewById(R.id.main_message);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The cache folder comes from "nb-cache-dir", or else a hidden .cache folder named after
		// the app on external storage. Downloads are written straight into it.
		cacheDir = new File(preferences.getString("nb-cache-dir", Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/.cache/"));
		smbClient = new SmbClient(preferences.getBoolean("smb1-mode", false), preferences.getBoolean("nb-smb3-features", false), preferences);

		serverId = getIntent().getExtras().getInt("server_id");
		server = NetworkUtils.getServer(this, serverId);
		if (server == null) {
			showMessage("This server is no longer saved.");
			// Returning here sets no click listener and starts no load, and onBackPressed checks
			// server for this case.
			return;
		}
		setTitle(server.getNickname() == null ? server.getIpAddress() : server.getNickname());
		smbClient.setServer(server);
		lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openFile(fileList.get(position));
			}
		});
		// currentPath is still "", so the first listing is the server's shares.
		new FolderLoadTask().execute(currentPath);
	}

	private void showMessage(String message) {
		lvFiles.setVisibility(View.GONE);
		tvMessage.setVisibility(View.VISIBLE);
		tvMessage.setText(message);
	}

	private void openFile(RemoteFile file) {
		if (file.isDirectory()) {
			new FolderLoadTask().execute(file.getPath());
			return;
		}
		String extension = file.getExtension().toLowerCase();
		String mimeType = NetworkUtils.getMimeType(file.getName());
		// The extension is lowercased, so "JPG" counts too. Pictures are matched by extension
		// before the MIME check, and a file that matches no branch is not opened.
		if (extension.equals("png") || extension.equals("jpg") || extension.equals("jpeg")) {
			Intent intent = new Intent(this, PictureFrameActivity.class);
			intent.putExtra("PICFOLDER", file.getPath());
			intent.putExtra("SERVERID", serverId);
			startActivity(intent);
		} else if (mimeType != null && mimeType.startsWith("video/")) {
			new CacheOpenTask(VideoPlayer.class).execute(file);
		} else if (extension.equals("htm") || extension.equals("html")) {
			new CacheOpenTask(WebViewer.class).execute(file);
		}
	}

	/**
	 * Back goes up one level; at the server's shares it leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		if (currentPath.isEmpty() || server == null) {
			super.onBackPressed();
			return;
		}
		// This drops the trailing "/" and keeps everything up to the last "/" left.
		// "share/photos/" gives "share/", and "share/" gives "" (lastIndexOf is -1, plus one is
		// 0), which is the share list.
		String trimmed = currentPath.substring(0, currentPath.length() - 1);
		new FolderLoadTask().execute(trimmed.substring(0, trimmed.lastIndexOf('/') + 1));
	}

	private class FolderLoadTask extends AsyncTask<String, Void, LinkedList<RemoteFile>> {
		private String path;
		private String error;

		@Override
		protected LinkedList<RemoteFile> doInBackground(String... strings) {
			// path is kept so that onPostExecute can make it currentPath, and only once the
			// listing has succeeded.
			path = strings[0];
			try {
				return smbClient.listFiles(path);
			} catch (SmbAuthException se) {
				error = "Login failed: check the username and password of this server.";
			} catch (Exception e) {
				Log.e("Network Browser", "Could not list " + path, e);
				error = "Could not reach the server.";
			}
			return null;
		}

		@Override
		protected void onPostExecute(LinkedList<RemoteFile> result) {
			if (result == null) {
				showMessage(error);
				return;
			}
			currentPath = path;
			// names keeps fileList's order, so a clicked position indexes fileList directly. The
			// "/" suffix only marks folders on screen.
			fileList = new ArrayList<RemoteFile>(result);
			ArrayList<String> names = new ArrayList<String>();
			for (RemoteFile file : fileList) {
				names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
			}
			tvMessage.setVisibility(View.GONE);
			lvFiles.setVisibility(View.VISIBLE);
			lvFiles.setAdapter(new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_list_item_1, names));
		}
	}

	/**
	 * Downloads a file into the cache folder, then opens it in the given screen.
	 */
	private class CacheOpenTask extends AsyncTask<RemoteFile, Void, File> {
		private final Class<?> screen;
		private String name;

		CacheOpenTask(Class<?> screen) {
			this.screen = screen;
		}

		@Override
		protected File doInBackground(RemoteFile... files) {
			name = files[0].getName();
			// The cache file is named after the remote file alone, so same-named files from
			// different folders share one local file.
			File local = new File(cacheDir, name);
			try {
				NetworkUtils.downloadFile(smbClient.getFile(files[0].getPath()), local);
				return local;
			} catch (Exception e) {
				Log.e("Network Browser", "Could not download " + files[0].getPath(), e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(File local) {
			if (local == null) {
				showMessage("Could not download " + name + ".");
				return;
			}
			Intent intent = new Intent(MainActivity.this, screen);
			intent.setData(Uri.fromFile(local));
			// Both screens get the file name under "videoName", web pages included.
			intent.putExtra("videoName", name);
			startActivity(intent);
		}
	}
}
