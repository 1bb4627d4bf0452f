/*
 * Lets the user create or edit one server record in the networks table of the local networkbrowser
 * database. onCreate reads a server_id extra. A nonzero id loads that row into the text fields
 * through getServerCredentials, while zero leaves the fields blank. The submit button copies the
 * trimmed field text into the shared string fields. submitServerAndClose then escapes those
 * values, runs an insert or an update chosen by the same id, and finishes the activity.
 */
package com.bravimex.apps.networkbrowser;

import android.app.Activity;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SettingsActivity extends Activity {
	private TextView tvUsername;
	private TextView tvPassword;
	private TextView tvIPAddress;
	private TextView tvDomain;
	private TextView tvNickname;
	
	/**
	 * These hold values between loading or reading the fields and building SQL. They start empty,
	 * so a blank new connection stores empty strings.
	 */
	private String username = "";
	private String password = "";
	private String ipAddress = "";
	private String domain = "";
	private String nickname = "";
	
	/**
	 * Row id being edited. 0 means a new record, and this value picks both the title and insert
	 * versus update.
	 */
	private int serverId = 0;
	
	public static final String KEY_SETTINGS_USERNAME = "setting_username";
	public static final String KEY_SETTINGS_PASSWORD = "setting_password";
	public static final String KEY_SETTINGS_SERVER = "setting_server";
	public static final String KEY_SETTINGS_DOMAIN = "setting_domain";
	

	protected void onCreate(Bundle savedInstanceState){
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.server_settings);
		  
		  tvUsername = findViewById(R.id.server_settings_username);
		  tvPassword = findViewById(R.id.server_settings_password);
		  tvIPAddress = findViewById(R.id.server_settings_ip);
		  tvDomain = findViewById(R.id.server_settings_domain);
		  tvNickname = findViewById(R.id.server_settings_nickname);
		  
		  
		  //Get the extras from the calling activity
		  serverId = getIntent().getExtras().getInt("server_id");
		  
		  //If the server id is the default (0)
		  //change the title to "New Connection" instead
		  //of server name.
		  if(serverId!=0){
			  getServerCredentials(serverId);
		  }
		  else{
			  setTitle("New Connection");
		  }

		  
		  Button btnSubmit = findViewById(R.id.server_settings_btn_submit);
		  btnSubmit.setOnClickListener(saveServer);
    }
	
	/**
	 * Reads the fields at click time, replacing any values loaded from the database.
	 */
	private View.OnClickListener saveServer = new View.OnClickListener(){
		public void onClick(View v){
			username = tvUsername.getText().toString().trim();
			password = tvPassword.getText().toString().trim();
			ipAddress = tvIPAddress.getText().toString().trim();
			domain = tvDomain.getText().toString().trim();
			nickname = tvNickname.getText().toString().trim();
			
			submitServerAndClose();
		}
	};
	
	private void submitServerAndClose()
	{
		//Escape the value so that we do not violate the SQL storage.
		username = DatabaseUtils.sqlEscapeString(username);
		password = DatabaseUtils.sqlEscapeString(password);
		ipAddress = DatabaseUtils.sqlEscapeString(ipAddress);
		domain = DatabaseUtils.sqlEscapeString(domain);
		nickname = DatabaseUtils.sqlEscapeString(nickname);
		
		SQLiteDatabase networkDatabase = openOrCreateDatabase("networkbrowser", SQLiteDatabase.OPEN_READWRITE, null);
		
		String sql = "";
		// sqlEscapeString has wrapped each value in single quotes and doubled any inner quote, so
		// O'Neil became 'O''Neil'. That is why the statements below add no quotes of their own.
		if(serverId == 0){
			//Server ID is unset, so add a new record.
			sql = "insert into networks(server_ip,server_domain,server_username,server_password,server_nickname) values(" +
					ipAddress + "," + domain + "," +username + "," + password + "," + nickname + ");";
		}
		else{
			//Server ID is set, so update the record.
			sql = "update networks set server_ip = " + ipAddress + "," +
					"server_domain = " + domain + "," +
					"server_username = " + username + "," +
					"server_password = " + password + "," +
					"server_nickname = " + nickname +
					" where _id = " + serverId + ";";
		}
		// The database is closed before finish so the activity does not leave its connection open.
		networkDatabase.execSQL(sql);
		networkDatabase.close();
		finish();
	}
	
	private void getServerCredentials(int serverId){
		SQLiteDatabase networkDatabase  = openOrCreateDatabase("networkbrowser", SQLiteDatabase.OPEN_READWRITE, null);
		
		String query = "select * from networks where _id = " + serverId + ";";
		Cursor c = networkDatabase.rawQuery(query, null);
		
		// If no row matches, the fields keep their empty defaults and the title becomes "
		// Settings".
		if(c!=null && c.moveToFirst()){
			// Runs once per matching row. An id lookup should match one row, but if several
			// matched, the last row's values remain.
			for (int i=0; i<c.getCount();i++){
				username = c.getString(c.getColumnIndex("server_username"));
				password = c.getString(c.getColumnIndex("server_password"));
				ipAddress = c.getString(c.getColumnIndex("server_ip"));
				domain = c.getString(c.getColumnIndex("server_domain"));
				nickname = c.getString(c.getColumnIndex("server_nickname"));
				c.moveToNext();
			}
		}
		c.close();
		if(nickname==null){nickname=ipAddress;}
        tvUsername.setText(username);
        tvPassword.setText(password);
        tvIPAddress.setText(ipAddress);
        tvDomain.setText(domain);
        tvNickname.setText(nickname);

        networkDatabase.close();
        
        setTitle(nickname + " Settings");
	}

}
