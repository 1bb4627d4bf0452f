package com.bravimex.apps.networkbrowser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ApeAppsPromotion {

	private Context context; // app context
    private String applicationName; // application name
    private String applicationID; // store app id
    private String applicationVersion;
    private String packageName;
    
    private String rateURL;
    private String shareURL;
    private String featuredPrefix;

    private String platform; // which apps store  1 = own store, 2 = google market, 3 = amazon appstore
    
    private int run_count = 0;  //current run count for ping
    private int gPlayCode = 0; // does the device have google play or just amazon?
    private String androidVersion, deviceName, installCode;

    public ApeAppsPromotion(Context sent_context) {

	this.context = sent_context;

	this.applicationName = context.getString(R.string.app_name);
	this.applicationID = context.getString(R.string.ape_market_id);
	this.applicationVersion = context.getString(R.string.app_version);
	this.packageName = context.getString(R.string.android_market_package);
	this.platform = context.getString(R.string.current_platform);

	androidVersion = Build.VERSION.RELEASE;
	deviceName = Build.MODEL;

	// don't do anything if the application ID isn't set
	if (!applicationID.contentEquals("0")) {
	    // check and see if we're on an amazon or google play market device
	    if (hasGooglePlayMarket() == true) {
		gPlayCode = 1;
	    }

	    // fall back to the own store when google play is missing
	    if (platform.contentEquals("2") && gPlayCode == 0) {
		platform = "1";
	    }

	    // setup the download urls, share links and featured prefixes
	    if (platform.contentEquals("1")) {
		// code to setup links for the own store
		rateURL = "http://store.vendor.example/app.php?app="
			+ applicationID;
		shareURL = "http://store.vendor.example/app.php?app="
			+ applicationID;
		featuredPrefix = "http://store.vendor.example/app.php?app=";
	    }
	    if (platform.contentEquals("2")) {
		// code to setup links for google market
		rateURL = "market://details?id=" + packageName;
		shareURL = "http://play.google.com/store/apps/details?id="
			+ packageName;
		featuredPrefix = "market://details?id=";
	    }
	    if (platform.contentEquals("3")) {
		// code to setup links for amazon
		rateURL = "amzn://apps/android?p=" + packageName;
		shareURL = "http://www.amazon.com/gp/mas/dl/android?p="
			+ packageName;
		featuredPrefix = "amzn://apps/android?p=";
	    }

	    // getting preferences object
	    SharedPreferences app_preferences = context.getSharedPreferences(
		    "prefs", Context.MODE_PRIVATE);

	    int checkForUpdatesCount = app_preferences.getInt("updateCount", 0);

	    // get stored values for checking with ping
	    run_count = app_preferences.getInt("run_count", 0);

	    // check to see if this is a first run (to count installs)
	    String firstRunStat = app_preferences.getString("stat_first_run",
		    "0");
	    if (firstRunStat.contentEquals("0")) {
		SharedPreferences.Editor editor = app_preferences.edit();
		editor.putString("stat_first_run", "1");
		editor.commit();
		installCode = "1";
	    } else {
		installCode = "0";
	    }

	    // upload current running stats
	    new uploadStats().execute();

	    // if count is 3 or 5 ping, else just raise count
	    if (run_count == 3 || run_count == 5) {
		// ping for rate
		ping_for_rate();
		run_count = 6;
	    }
	    // check for updates
	    if (checkForUpdatesCount > 5) {

		new checkForUpdate().execute();

	    }

	    // increment values
	    checkForUpdatesCount++;
	    run_count = run_count + 1;

	    //save
	    SharedPreferences.Editor editor = app_preferences.edit();
	    editor.putInt("run_count", run_count);
	    editor.putInt("updateCount", checkForUpdatesCount);
	    editor.commit();

	}
    }

    public String getPlatform() {
	return this.platform;
    }

    public String getRateURL() {
	return this.rateURL;
    }

    public String getShareURL() {
	return this.shareURL;
    }

    public String getFeaturePrefix() {
	return this.featuredPrefix;
    }

    // create async task class  (needed to pass info back and forth between sync activity and ui)
    private class checkForUpdate extends AsyncTask<String, Void, String> {

	String returnString = "fail";

	@Override
	protected String doInBackground(String... params) {

	    // build request url     
	    try {
		URL updateCheckUrl = new URL("http://store.vendor.example/app_resources/new_check_for_updates.php?a="
				+ applicationID + "&v="+applicationVersion+"&p="+platform);
		URLConnection conn = updateCheckUrl.openConnection();
		BufferedReader in = new BufferedReader(new InputStreamReader(conn
				.getInputStream()));
		returnString = in.readLine();
	    } catch (Exception e) {

	    }

	    return returnString;

	}

	@Override
	protected void onPostExecute(String result) {
	    // do actual process
	    if (result != null && result.contentEquals("fail") == false
		    && result.contentEquals("current") == false
		    && result.trim().length() >= 1) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Update Available");
		builder.setCancelable(true);
		builder.setPositiveButton("Download",
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,
				    int which) {
                                // Launch market link; the server's text only says that an update is there
                                Intent goToMarket = new Intent(
                                        Intent.ACTION_VIEW, Uri
                                                .parse(rateURL));
                                context.startActivity(goToMarket);

			    }
			});
		builder.setNegativeButton("No Thanks",
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,
				    int id) {
			    }
			});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    public void onCancel(DialogInterface dialog) {

		    }
		});
		builder.setMessage("There is an update available for this app!  Download?");
		AlertDialog alert = builder.create();
		alert.show();

	    }

	}

    }

    private void ping_for_rate() {

	// build dialog
	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	builder.setTitle("Please Rate " + applicationName);
	builder.setCancelable(true);
	builder.setPositiveButton("Sure thing!",
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
			// Launch market link
			Intent goToMarket = new Intent(Intent.ACTION_VIEW,
				Uri.parse(rateURL));
			context.startActivity(goToMarket);

		    }
		});
	builder.setNegativeButton("No way, loser!",
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
			resetRunCount();
		    }
		});
	// cancelling counts as a negative response too
	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    public void onCancel(DialogInterface dialog) {
		resetRunCount();
	    }
	});
	builder.setMessage("Hi!  Thanks for using "
		+ applicationName
		+ ".  Would you please rate/comment it in the Market for me?  I'd love you forever.  Also, I update frequently, so leave suggestions in the market on how to improve the app.  Thanks!");
	AlertDialog alert = builder.create();
	alert.show();

	// end dialog
    }

    // reset running counter to a -2 for negative response
    private void resetRunCount() {
	run_count = -2;
	// store updated value
	SharedPreferences app_preferences = context.getSharedPreferences(
		"prefs", Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = app_preferences.edit();
	editor.putInt("run_count", run_count);
	editor.commit();
    }

    // Check if the google play store can handle market links
    public boolean hasGooglePlayMarket() {
	List<ResolveInfo> rias = getMarketHandlers();
	for (ResolveInfo ria : rias) {
	    if (ria.activityInfo.packageName.indexOf("com.android.vending") != -1) {
		return true;
	    }
	}
	return false;
    }

    public List<ResolveInfo> getMarketHandlers() {
	Intent intent = new Intent();
	intent.setAction(Intent.ACTION_VIEW);
	intent.setData(Uri.parse("market://search?q=foo"));
	return context.getPackageManager().queryIntentActivities(intent, 0);    
    }
    
    private class uploadStats extends AsyncTask<String, Void, String> {

	@Override
	protected String doInBackground(String... params) {
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost(
		    "http://store.vendor.example/app_resources/log_market_stat.php");

	    try {
		// Add your data
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
			2);
		nameValuePairs.add(new BasicNameValuePair("os", "1"));
		nameValuePairs.add(new BasicNameValuePair("osv",
			androidVersion));
		nameValuePairs.add(new BasicNameValuePair("d", deviceName));
		nameValuePairs
			.add(new BasicNameValuePair("a", applicationID));
		nameValuePairs.add(new BasicNameValuePair("av",
			applicationVersion));
		nameValuePairs.add(new BasicNameValuePair("i", installCode));
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		// Execute HTTP Post Request
		httpclient.execute(httppost);

	    } catch (Exception e) {

	    }

	    return "";

	}

	@Override
	protected void onPostExecute(String result) {
	    // DO NOTHING
	}

    }
}
