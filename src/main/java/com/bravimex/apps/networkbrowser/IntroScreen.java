/*
 * Shows the saved network servers in a grid and routes the user to browse, edit or delete them. On
 * creation it runs the promotion setup, saves its share link into the default preferences, makes
 * sure the networks table exists, moves any single server kept in the old preference keys into
 * that table, and starts the two backup services. Every resume rebuilds the grid from the
 * database, with a "New Server" placeholder always at position 0. Taps and context-menu actions
 * pass a server id to MainActivity or SettingsActivity, or delete that row and redraw the grid.
 */
package com.bravimex.apps.networkbrowser;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

public class IntroScreen extends Activity {
	/**
	 * Each method opens the database itself and closes it before returning, so no connection stays
	 * open between calls.
	 */
	private SQLiteDatabase networkDatabase;
	private ApeAppsPromotion aap;
	private ArrayList<NetworkServer> networkList;
	/**
	 * Set in onCreateContextMenu and read in onContextItemSelected, so the menu must be built
	 * before an item is chosen.
	 */
	private NetworkServer contextServer;
	private GridView gvMain;

	//on network server is selected
	private AdapterView.OnItemClickListener networkSelected = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The placeholder opens the settings screen with id 0, the same id it carries; saved
			// rows open the main screen with their _id.
			NetworkServer sender = (NetworkServer) parent.getItemAtPosition(position);
			//if new create
			if(sender.getIsNewOption())//edit
				editServer(0);
			else
				loadServer(sender.getNetworkId());
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro_screen);
		// Built with this activity as the context, so the rate dialog it can show on the third or
		// fifth run belongs to this screen.
		aap = new ApeAppsPromotion(this);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Stores whatever getShareURL returns, which stays null when the market id resource is
        // "0", because the constructor then skips the link setup.
        editor.putString("share_url", aap.getShareURL());
        editor.commit();
        
        gvMain = findViewById(R.id.intro_screen_server_grid);
        // Runs before onResume, so the table exists and any old server has been moved into it when
        // displayNetworkServers first queries it.
        initDatabase();
        startService(new Intent(this, FolderBackupService.class));
        startService(new Intent(this, PhotoBackupService.class));
        //the cache, the saved files and the photo backup need storage
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        	requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding here means rows added, edited or deleted on other screens appear whenever
		// this screen returns.
		displayNetworkServers();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void initDatabase(){
		networkDatabase = openOrCreateDatabase("networkbrowser", Context.MODE_PRIVATE, null);
		String sql = "create table if not exists networks" + "(" 
				+ "_id integer primary key," 
				+ "server_ip varchar,"
				+ "server_domain varchar,"
				+ "server_username varchar,"
				+ "server_password varchar,"
				+ "server_nickname varchar" 
				+ ");";
		networkDatabase.setVersion(1);
		networkDatabase.execSQL(sql);
		checkIfUsingOriginalVersion();
		networkDatabase.close();
	}
	
	//checks if there is a value in the old preference setting and moves it into the database
	private void checkIfUsingOriginalVersion(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	    String username = sp.getString("setting_username", "");
	    String password = sp.getString("setting_password", "");
	    String ipAddress = sp.getString("setting_server", "");
	    String domain = sp.getString("setting_domain", "");
	    // Moves the old settings only when a server address was saved; blank username, password or
	    // domain are still inserted. sqlEscapeString quotes each value as a SQL literal, and the
	    // nickname is left unset.
	    if(ipAddress.trim().length() != 0){
		    username = DatabaseUtils.sqlEscapeString(username);
		    password = DatabaseUtils.sqlEscapeString(password);
		    ipAddress = DatabaseUtils.sqlEscapeString(ipAddress);
		    domain = DatabaseUtils.sqlEscapeString(domain);
			String sql = "insert into networks(server_ip,server_domain,server_username,server_password) values("
							+ ipAddress + ","
							+ domain + ","
							+ username + ","
							+ password + ");";
			networkDatabase.execSQL(sql);
			// Blanking the old keys makes the address check fail on later launches, so the same
			// server is inserted only once.
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("setting_username", "");
			editor.putString("setting_password", "");
			editor.putString("setting_server", "");
			editor.putString("setting_domain", "");
			editor.commit();
	    }
	}
	
	//retrieve servers from database to display on gridview
	private void displayNetworkServers(){
		// With two rows in the table, the list holds three entries: the placeholder at index 0,
		// then the rows in query order.
		networkList = new ArrayList<NetworkServer>();
		//add option to add new servers
		NetworkServer newServer = new NetworkServer();
		newServer.setDomain("0");
		newServer.setIpAddress("0");
		newServer.setNetworkId(0);
		newServer.setUsername("0");
		newServer.setPassword("0");
		newServer.setNickname("New Server");
		newServer.setNewOption(true);
		networkList.add(newServer);
		networkDatabase = openOrCreateDatabase("networkbrowser", Context.MODE_PRIVATE, null);
		String sql = "select * from networks;";
		Cursor c = networkDatabase.rawQuery(sql, null);
		if(c != null && c.moveToFirst()){
			// moveToFirst has already placed the cursor on the first row, so each pass reads the
			// current row and then advances it, getCount times in all.
			for(int i=0;i<c.getCount();i++){
				NetworkServer newServer1 = new NetworkServer();
				newServer1.setDomain(c.getString(c.getColumnIndex("server_domain")));
				newServer1.setIpAddress(c.getString(c.getColumnIndex("server_ip")));
				newServer1.setNetworkId(c.getInt(c.getColumnIndex("_id")));
				newServer1.setUsername(c.getString(c.getColumnIndex("server_username")));
				newServer1.setPassword(c.getString(c.getColumnIndex("server_password")));
				newServer1.setNickname(c.getString(c.getColumnIndex("server_nickname")));
				newServer1.setNewOption(false);
				networkList.add(newServer1);
				c.moveToNext();
			}
		}
		c.close();
		networkDatabase.close();
		gvMain.setAdapter(new NetworkServerAdapter(this, networkList));
		gvMain.setOnItemClickListener(networkSelected);
		registerForContextMenu(gvMain);
	}
	
	//open the selected server in the main screen
	private void loadServer(int serverId){
		Bundle bundle = new Bundle();
		bundle.putInt("server_id", serverId);
		Intent myIntent = new Intent(this,  MainActivity.class);
		myIntent.putExtras(bundle);
		this.startActivity(myIntent);
	}
	
	private void editServer(int serverId){
		Bundle bundle = new Bundle();
		bundle.putInt("server_id", serverId);
		Intent myIntent = new Intent(this, SettingsActivity.class);
		myIntent.putExtras(bundle);
		this.startActivity(myIntent);
	}
	
	private void deleteServer(int serverId){
		networkDatabase = openOrCreateDatabase("networkbrowser", Context.MODE_PRIVATE, null);
		String sql = "delete from networks where _id = " + serverId + ";";
		networkDatabase.execSQL(sql);
		networkDatabase.close();
		// Redraws at once, because onResume does not run after a delete on this screen.
		displayNetworkServers();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu,View v,
            ContextMenu.ContextMenuInfo menuInfo) {


		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The position indexes the same list the adapter shows, so position 0 is the placeholder
		// and Edit on it passes id 0 to the settings screen.
		contextServer = (NetworkServer) gvMain.getItemAtPosition(info.position);
		super.onCreateContextMenu(menu, v, menuInfo);
	    menu.setHeaderTitle(contextServer.getNickname());
	    MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.server_context, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.server_context_edit:
	        editServer(contextServer.getNetworkId());
	        break;
	    case R.id.server_context_remove:
	    	deleteServer(contextServer.getNetworkId());
	        break;
	    default:
	    	return super.onContextItemSelected(item);
	    }
	    // Handled items return true; unknown ids go to the superclass.
	    return true;
	}
}
