/*
 * Full-screen viewer and slideshow for pictures in a remote SMB folder. onCreate reads the folder
 * or picture path and server id from the intent, then starts FolderLoadTask. That task lists the
 * folder over a fresh SmbClient and keeps only png, jpg and jpeg files. ImageLoadTask then
 * downloads the chosen picture into a local cache file and displays it. Swipes, D-pad keys and the
 * toolbar move through the list or start the timed slideshow, and the shared loading flag blocks
 * navigation while a task runs. Saving sends the current remote path and a chosen destination Uri
 * to DownloadService.
 */
package com.bravimex.apps.networkbrowser;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toolbar;

import androidx.core.app.NavUtils;
import androidx.core.os.HandlerCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import jcifs.smb.SmbAuthException;

import com.nostra13.universalimageloader.core.ImageLoader;

import common.AppState;
import common.FileBrowserHelper;
import network.NetworkUtils;
import network.RemoteFile;
import network.ServerInfo;
import network.SmbClient;
import network.SwipeTouchListener;

public class PictureFrameActivity extends Activity {
	private String folderPath;
	private String loadedPath;
	private ProgressBar progressBar;
	private ImageView imageView;
	private Toolbar toolbar;
	private SharedPreferences preferences;
	/**
	 * cacheDir holds full downloaded pictures, and thumbDir is the root for per-folder thumbnails;
	 * both come from preferences in onCreate.
	 */
	private File cacheDir,thumbDir;
	/**
	 * Index into pictureList. FolderLoadTask sets it to -1 so that the first navigate(1) lands on
	 * 0.
	 */
	private int currentIndex=0;
	private ArrayList<RemoteFile> pictureList = new ArrayList<RemoteFile>();
	private RemoteFile currentImage;
	private String currentName=null;
	/**
	 * loading is true from a task's onPreExecute until its onPostExecute, and swipe and arrow-key
	 * navigation are ignored meanwhile. randomMode keeps the slideshow chain alive.
	 */
	private boolean loading=true, randomMode = false, isTvDevice = false, smb1Mode = false, smb3Features = false;
	private AppState appState;
	private String initialFileName = null;
	private SmbClient smbClient;
	/**
	 * Incremented before each request, so the first id sent to DownloadService is 501.
	 */
	private int downloadId = 500;
	private int serverId = 0;
	/**
	 * Remote source of a save, set before a picker is launched and read back in onActivityResult.
	 */
	private String pendingSavePath;
	/**
	 * Token that tags slideshow callbacks, so startRandomSlideshow can remove just those from the
	 * shared handler.
	 */
	private static final Object SLIDESHOW = new Object();

	/**
	 * Moves by i and wraps at both ends. With 5 pictures, index 4 plus 1 becomes 0, and index 0
	 * minus 1 becomes 4.
	 */
	private void navigate(int i) {
		if (pictureList.isEmpty()) {
			return;
		}
		currentIndex += i;
		if (currentIndex >= pictureList.size()) {
			currentIndex = 0;
		}
		if (currentIndex < 0) {
			currentIndex = pictureList.size() - 1;
		}

		RemoteFile img = pictureList.get(currentIndex);
		currentImage = img;

		if (img.getLocalPath(smbClient) != null) {
			//Show the local thumbnail while the full image loads
			if (!randomMode) {
				ImageLoader.getInstance().displayImage("file://" + img.getLocalPath(smbClient), imageView);
			}
		}
		new ImageLoadTask().execute(img.getPath());
	}
	/**
	 * Passes the remote path, the current picture's name, a fresh download id and the server id as
	 * extras, with the destination Uri as EXTRA_STREAM.
	 */
	private void sendToDownloadService(String path, Uri uri) {
		if(currentImage == null){
			return;
		}
		downloadId ++;
		Bundle extras = new Bundle();
		extras.putString("source", path);
		extras.putString("name",currentImage.getName());
		extras.putInt("did",downloadId);
		extras.putInt("sid",serverId);
		Intent downloader = new Intent(this,DownloadService.class);
		downloader.putExtras(extras);
		downloader.putExtra(Intent.EXTRA_STREAM,uri);
		startService(downloader);
	}

	private void startCreateDocument(String mimeType, String fileName) {
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(mimeType);
		intent.putExtra(Intent.EXTRA_TITLE, fileName);
		// Request code 43 is matched in onActivityResult.
		startActivityForResult(intent, 43);
	}

	/**
	 * Requires a current picture and a known folder. The remote path is folderPath plus the name,
	 * so folderPath is expected to end with a separator.
	 */
	private void saveAsDocument() {
		if(currentImage == null || folderPath == null){
			return;
		}
		String fileName = currentImage.getName();
		pendingSavePath = folderPath + fileName;
		String mimeType = NetworkUtils.getMimeType(fileName);
		try {
			startCreateDocument(mimeType, fileName);
		} catch (Exception e) {
			e.printStackTrace();
			saveImage(true);
		}
	}

	private void showNextPicture(){
		navigate(1);
	}
	private void showPreviousPicture(){
		navigate(-1);
	}
	/**
	 * Matches the full remote path, not just the file name. If nothing matches, nothing is shown
	 * and currentIndex keeps its value.
	 */
	private void showPictureByName(String fileName){
		RemoteFile pic = null;
		for(int i=0;i<pictureList.size();i++){
			if(pictureList.get(i).getPath().contentEquals(fileName)){
				currentIndex = i;
				pic = pictureList.get(i);
				break;
			}
		}
		if(pic !=null) {
			currentImage = pic;
			if (pic.getLocalPath(smbClient) != null) {
				//Show the local thumbnail while the full image loads
				ImageLoader.getInstance().displayImage("file://" + pic.getLocalPath(smbClient), imageView);
			}
			new ImageLoadTask().execute(pic.getPath());
		}
	}
	/**
	 * Schedules the next picture after 8 seconds, in place of one still pending, so only one chain
	 * runs. randomMode is checked when the delay ends, so a swipe, key press or onPause cancels the
	 * chain without removing the callback.
	 */
	private void startRandomSlideshow(){
		toolbar.setVisibility(View.GONE);
		handler.removeCallbacksAndMessages(SLIDESHOW);
		HandlerCompat.postDelayed(handler, new Runnable() {
		    public void run() {
		    	if(randomMode){
					showNextPicture();
				}
			}
		}, SLIDESHOW, 8000);
	}






	/**
	 * Lists the folder in the background and fills pictureList on the UI thread, then shows either
	 * the requested picture or the first one.
	 */
	private class FolderLoadTask extends AsyncTask<String,Void,LinkedList<RemoteFile>> {
		private String folderPath;
		@Override
		protected void onPreExecute(){
			progressBar.setVisibility(View.VISIBLE);
			loading = true;
		}

		@Override
		protected LinkedList<RemoteFile> doInBackground(String... strings) {
			// Replaces the activity's client, so all later ImageLoadTask downloads use the server
			// and connection set up here.
			smbClient = new SmbClient(smb1Mode, smb3Features, preferences);
			folderPath = strings[0];
			Log.d("Network Browser", "Loading: " + folderPath);
			try {
				ServerInfo connectionInfo = NetworkUtils.getServer(PictureFrameActivity.this,serverId);
				smbClient.setServer(connectionInfo);
				return smbClient.listFiles(folderPath);
			} catch (SmbAuthException se) {
				Log.e("Network Browser", "Security Exception with url: " + folderPath);
				if (se.getMessage() != null) {
					Log.e("Network Browser", "Security Exception with url: " + se.getMessage());
				}
				se.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Null tells onPostExecute that the listing failed. An empty list means the folder is
			// reachable but has no files.
			return null;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(LinkedList<RemoteFile> res){
			// Hidden for an empty or failed listing too; a picture's load shows it again.
			progressBar.setVisibility(View.GONE);
			loading = false;
			if(res != null) {
				if(res.size()==0){
					Log.d("Network Browser", "No files found.");
				}
				pictureList = new ArrayList<RemoteFile>();
				for (RemoteFile p : res) {
					// The extension test ignores case, so "JPG" and "Jpeg" both pass. Directories
					// and other file types are left out.
					if (!p.isDirectory() && (p.getExtension().toLowerCase().contentEquals("png") || p.getExtension().toLowerCase().contentEquals("jpg") || p.getExtension().toLowerCase().contentEquals("jpeg"))) {
						// Uses the activity's folderPath, which the inner field of the same name
						// hides, to give each folder its own thumbnail subdirectory.
						p.setThumbDirectory(thumbDir.getPath() + "/" + NetworkUtils.getCacheKey(PictureFrameActivity.this.folderPath, smbClient));
						pictureList.add(p);
					}
				}
				currentIndex = -1;
				if(initialFileName != null){
					showPictureByName(initialFileName);
					initialFileName = null;
				}else{
					showNextPicture();
				}
			}else{
				Log.d("Network Browser","Connection Error");
			}
		}
	}
	/**
	 * Downloads one remote picture into cacheDir unless it is already cached, and returns the
	 * local path to show. Null means the name could not be parsed or the download failed.
	 */
	private class ImageLoadTask extends AsyncTask<String,Void,String> {
		private String fileName = "";
		private String extension = "";

		@Override
		protected void onPreExecute(){
			progressBar.setVisibility(View.VISIBLE);
			loading = true;
		}

		@SuppressLint("DefaultLocale")
		@Override
		protected String doInBackground(String... strings) {
			String remoteUrl = strings[0];
			try {
				// The name is the text between the last slash and the last dot. A path with no dot
				// makes substring throw, and the task returns null.
				fileName = strings[0].substring(strings[0].lastIndexOf("/") + 1,strings[0].lastIndexOf("."));
				extension = strings[0].substring(strings[0].lastIndexOf(".") + 1);
			}catch(Exception ex){
				ex.printStackTrace();
				return null;
			}
			// Written on the background thread and read in onPostExecute for the toolbar title.
			currentName = fileName;
			// The folder's cache key, with slashes turned into dashes, is joined to the file name
			// and the lowercased extension. So "Beach.JPG" is cached as "<key>Beach.jpg", and two
			// folders with the same file name do not collide.
			String cacheUrl = cacheDir.getPath() + "/" + NetworkUtils.getCacheKey(folderPath,smbClient).replaceAll("/", "-") + fileName + "." + extension.toLowerCase();
			File cacheFile = new File(cacheUrl);
			// A cache hit skips the network, so a changed remote file keeps showing its old cached
			// copy.
			if(cacheFile.exists()){
				return cacheUrl;
			}
			Log.d("Network Browser","Using cache path: " + cacheUrl);
			if(strings.length > 1){
				cacheUrl = strings[1];
			}
			try {
				NetworkUtils.downloadFile(smbClient.getFileFactory().getFile(remoteUrl),cacheFile);
				return cacheUrl;
			}catch (Exception e){
				Log.d("Network Browser","Error downloading file!");
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result){
			loading = false;
			progressBar.setVisibility(View.GONE);
			if(result == null){
				Log.d("Network Browser","Connection Error");
			}else{
				loadedPath = result;
				toolbar.setTitle(currentName);
				ImageLoader.getInstance().displayImage("file://"+result,imageView);
				// Each finished load in slideshow mode queues the next one. The next picture comes
				// from showNextPicture, so the slideshow steps in list order.
				if(randomMode){
					startRandomSlideshow();
				}
			}
		}
	}

	View.OnTouchListener handleTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
	    	scheduleHide(3000);
			return false;
		}

	};
	/**
	 * Removing the pending hide first means only the most recent delay counts.
	 */
	private void scheduleHide(int delay){
		handler.removeCallbacks(hideActionBarTask);
		handler.postDelayed(hideActionBarTask, delay);
	}
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Trigger the initial hide() shortly after the activity has been
		// created, to briefly hint to the user that UI controls
		// are available.
		scheduleHide(100);
	}
    /**
     * Cancels any pending show, then applies the immersive flags 300 ms after the action bar
     * hides.
     */
    private void hideActionBar(){
		ActionBar actionBar = getActionBar();
		if(actionBar !=null) {
			actionBar.hide();
		}
		handler.removeCallbacks(showActionBarTask);
		handler.postDelayed(hideSystemUiTask, 300);
    }
    /**
     * Main-thread handler shared by the action bar tasks and the slideshow chain.
     */
    private final Handler handler = new Handler();
	@SuppressLint("InlinedApi")
	private final Runnable hideSystemUiTask = new Runnable() {
		@Override
		public void run() {
			// The sticky immersive flags hide the status and navigation bars until the user swipes
			// from an edge.
			imageView.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LOW_PROFILE
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	};
	private final Runnable showActionBarTask = new Runnable() {
		@Override
		public void run() {
			ActionBar actionBar = getActionBar();
			if(actionBar !=null) {
				actionBar.show();
			}
		}
	};
	private final Runnable hideActionBarTask = new Runnable() {
		@Override
		public void run() {
			hideActionBar();
		}
	};


	/**
	 * Only the key-down action is handled. Left and right stop the slideshow and step one picture,
	 * and Play starts the slideshow only when it is not running. Other keys, and arrows while
	 * loading, go to the default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && !loading ) {
				// On TV devices the toolbar stays hidden.
				if(!isTvDevice) { toolbar.setVisibility(View.VISIBLE); }
				randomMode = false;
				showPreviousPicture();
				return true;
			}else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && !loading ) {
				if(!isTvDevice) { toolbar.setVisibility(View.VISIBLE); }
				randomMode = false;
				showNextPicture();
				return true;
			} else if(event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY && !loading && !randomMode){
				randomMode = true;
				startRandomSlideshow();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}


	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent intent) {
		Log.i("Network Browser", "onActivityResult");
		// Request code 9411 carries the result of the file browser helper, and the save goes ahead
		// only when its action string matches.
		if (reqCode == 9411 && resCode == Activity.RESULT_OK) {
			if(intent.getAction().contentEquals("com.bravimex.apps.filebrowser.SAVE_AS_RESULT")) {
				Uri u = intent.getData();
				sendToDownloadService(pendingSavePath, u);
			}
		}
		// Result of the document picker started with code 43. The returned Uri is where
		// DownloadService writes.
		if(reqCode==43 && resCode == Activity.RESULT_OK){
			Log.d("Network Browser", "LETS SEE HERE");
		Uri uri = intent.getData();
		if(uri != null) {
			sendToDownloadService(pendingSavePath,uri);
			}
		}

		super.onActivityResult(reqCode, resCode, intent);
	}


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
		if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            isTvDevice = true;
			Log.d(getString(R.string.app_name),"TV Device detected");
        }
		appState = ((NetworkApplication)getApplication()).getAppState();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults sit under external storage in a folder named after the app, and a stored
		// preference overrides them.
		String cachePath = preferences.getString("nb-cache-dir", Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/.cache/");
		cacheDir = new File(cachePath);
		String thumbPath = preferences.getString("nb-thumb-dir", Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/.thumbs/");
		smb1Mode = preferences.getBoolean("smb1-mode",false);
		smb3Features = preferences.getBoolean("nb-smb3-features",false);
		thumbDir = new File(thumbPath);

		setContentView(R.layout.activity_picture_frame);
		ActionBar actionBar = getActionBar();
		if(actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		imageView = findViewById(R.id.fullscreen_content);
		progressBar = findViewById(R.id.pb_image_loading);
		toolbar = findViewById(R.id.pictureViewToolbar);

		toolbar.inflateMenu(R.menu.pictureviewermenu);
		toolbar.setOnMenuItemClickListener(
				new Toolbar.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						if(item.getItemId() == R.id.picturemenurandom) {
							randomMode = true;
							startRandomSlideshow();
						}
						if(item.getItemId() == R.id.picturemenusave) {
							onSaveClicked();
						}
						if(item.getItemId()==R.id.picturemenuclose){
							finish();
						}
						return false;
					}
				});
		imageView.setOnTouchListener(new SwipeTouchListener(this){
			@Override
			public void onSwipeLeft() {
				if(loading) {return;}
				toolbar.setVisibility(View.VISIBLE);
				randomMode = false;
				showNextPicture();
			}
			@Override
			public void onSwipeRight() {
				if(loading) {return;}
				toolbar.setVisibility(View.VISIBLE);
				randomMode = false;
				showPreviousPicture();
			}
		});
		Intent i = getIntent();
		// PICFOLDER may name a folder or a single picture, and the extension test below decides
		// which.
		folderPath = i.getExtras().getString("PICFOLDER");
		serverId = i.getExtras().getInt("SERVERID");
		if(folderPath.toLowerCase().endsWith(".png") || folderPath.toLowerCase().endsWith(".jpg") || folderPath.toLowerCase().endsWith(".jpeg")) {
			initialFileName = folderPath;
			folderPath = initialFileName.substring(0, initialFileName.lastIndexOf("/") + 1);
			if(isTvDevice){
				toolbar.setVisibility(View.GONE);
			}
		}else{
			// A folder path opens straight into the slideshow: the first load sees randomMode and
			// queues the next picture.
			randomMode = true;
			toolbar.setVisibility(View.GONE);
		}
				Log.d("Network Browser", "Picture Frame Path: " + folderPath);

		new FolderLoadTask().execute(folderPath);
	}
	private void onSaveClicked(){ //The functionality of the onSaveClicked function changes depending on which version of Android the user is running.

		// From Android 9 the document picker is used directly. Earlier versions try the file
		// browser helper first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { //If the Android version is above or equal to the 9th version of Android
			saveAsDocument();
		}
		else{
			saveImage(false);
		}
	}
	/**
	 * With the helper installed, it is asked to save the picture and reports back under code 9411.
	 * Without it, forceShowBrowser chooses between the helper's save dialog and the document
	 * picker.
	 */
	private void saveImage(boolean forceShowBrowser){
		if(currentImage == null){
			return;
		}
		boolean browserInstalled = FileBrowserHelper.isInstalled(this);
		if(browserInstalled){
			String name = currentImage.getName();
			pendingSavePath = folderPath+name;
			String theme = getString(R.string.app_theme);
			FileBrowserHelper.requestSave(this, currentImage.getName(),theme, null, null, "com.bravimex.apps.networkbrowser.fileProvider");
		} else {
			if (forceShowBrowser) {
				FileBrowserHelper.showSaveAs(this, appState.getSaveDirectory(), getString(R.string.app_name), "Save As", null);
			} else {
			saveAsDocument();
			}
		}
	}
	@Override
	public void onPause(){
		// Clearing randomMode makes a slideshow callback that is still pending do nothing when it
		// fires.
		randomMode = false;
		 if(!isTvDevice){ toolbar.setVisibility(View.VISIBLE); }
		super.onPause();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The action bar's home button goes to the parent activity within the same task.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);

	}

}
