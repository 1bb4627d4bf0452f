/*
 * Shows the URL from the launching intent in a JavaScript-enabled web view and gives
 * remote-friendly controls for reload, timed auto-refresh and zoom. The page scale and refresh
 * interval are stored per URL in the default shared preferences and read back in onCreate;
 * applyPageScale and onIntervalDialogResult save them again after each change. Center, Menu, A or
 * play/pause open an options dialog whose choices lead to reload, the interval slider dialog,
 * zoomIn or zoomOut, and the media skip, step and seek keys zoom directly. A Handler timer reloads
 * the page every refreshInterval seconds; onPause cancels it and onResume starts it again.
 */
package com.bravimex.apps.networkbrowser;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.bravimex.apps.library.OptionsDialog;
import com.bravimex.apps.library.SliderDialog;

import common.OptionItem;
import common.ThemeHelper;

import java.util.ArrayList;

public class WebViewer extends FragmentActivity {

    private SharedPreferences prefs;
    private PageWebView webView;
    /**
     * Set at the end of onCreate; onResume restarts the timer only when it is true.
     */
    private boolean isLoaded = false;
    private String pageUrl = null;
    /**
     * When true, isDarkTheme ignores the preference and returns true.
     */
    private boolean isTvDevice = false;
    /**
     * Auto-refresh period in seconds; 0 means no timer is scheduled.
     */
    private int refreshInterval = 0;
    /**
     * The slider value waiting for confirmation; it is copied into refreshInterval only when the
     * dialog returns a result.
     */
    private int chosenInterval = 0;
    /**
     * Non-null only while a refresh timer may be scheduled: restartAutoRefresh creates it only for
     * a positive interval, and onPause clears it.
     */
    private Handler refreshHandler;

    /**
     * Percentage passed to setInitialScale; zoomIn and zoomOut keep it between 10 and 400.
     */
    private int pageScale = 100;
    private SliderDialog intervalDialog = null;


    /**
     * Steps of 10 percent with an upper clamp. For example, 390 becomes 400, and a further call
     * stays at 400, yet it still reloads and saves.
     */
    private void zoomIn() {
        pageScale += 10;

        if (pageScale > 400) {
            pageScale = 400;
        }
        applyPageScale();
    }

    /**
     * A step down from 20 gives 10; at 10 the scale stays at 10, but the page is still reloaded.
     */
    private void zoomOut() {
        pageScale -= 10;

        if (pageScale < 10) {
            pageScale = 10;
        }
        applyPageScale();
    }

    /**
     * Formats as m:ss, with the minutes taken modulo 60. For example, 65 gives "1:05", and the
     * slider maximum of 900 gives 15 minutes and 0 seconds, so "15:00".
     */
    private String formatTime(int totalSeconds) {

        int totalMinutes = totalSeconds / 60;
        int minutes = totalMinutes % 60;
        int seconds = totalSeconds % 60;

        return minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }

    /**
     * Needs prefs, which onCreate sets before any dialog can be shown.
     */
    private boolean isDarkTheme() {
        boolean darkTheme = false;

        if (isTvDevice) {
            darkTheme = true;
        } else {
            darkTheme = prefs.getBoolean("nb-dark-theme", false);
        }

        return darkTheme;
    }

    /**
     * Runs once the dialog is ready. It resets chosenInterval to the current interval so that Ok
     * without moving the slider keeps it unchanged, and limits the slider to 0 to 900 seconds.
     */
    private void configureIntervalDialog() {

        this.chosenInterval = refreshInterval;
        this.intervalDialog.setupSlider(0, 900, refreshInterval, formatTime(refreshInterval));
        this.intervalDialog.setIcon(R.drawable.opt_reloadauto);
        this.intervalDialog.setButtons("Ok", null, "ok");
    }

    /**
     * A non-null result takes the chosen interval, saves it for this URL and restarts the timer. The
     * dialog reference is cleared in both cases.
     */
    private void onIntervalDialogResult(String returnCode) {
        this.intervalDialog.dismiss();
        this.intervalDialog = null;

        if (returnCode != null) {
            this.refreshInterval = this.chosenInterval;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            Log.d("NEW SLIDER VAK", Integer.toString(refreshInterval));
            // Save the chosen refresh interval
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("nb-interval-refresh-" + pageUrl, this.refreshInterval);
            editor.apply();

            // With an interval of 0 the restart only cancels the old timer and schedules nothing.
            restartAutoRefresh();
        }
    }

    /**
     * The value is kept as the slider moves, and the running timer only takes it when the dialog's
     * result is Ok.
     */
    private void onIntervalChanged(int newPos) {
        this.chosenInterval = newPos;
        this.intervalDialog.setValueLabel( formatTime(newPos) );
    }

    /**
     * Removes any pending callbacks from the previous handler first, so two timers never reload at
     * once. The runnable reloads and then posts itself again using the current refreshInterval.
     * For example, 30 reloads every 30000 ms.
     */
    private void restartAutoRefresh() {

        if (this.refreshHandler != null) {
            this.refreshHandler.removeCallbacksAndMessages(null);
            this.refreshHandler = null;
        }

        if (refreshInterval <= 0) {
            return;
        }

        this.refreshHandler = new Handler();
        final Runnable r = new Runnable() {

            @Override
            public void run() {
                webView.reload();

                refreshHandler.postDelayed(this, refreshInterval*1000);
            }
        };

        this.refreshHandler.postDelayed(r, refreshInterval*1000);
    }

    /**
     * Applies the scale, reloading the page since the initial scale takes effect on a load, and
     * saves it under this URL, so it is restored in onCreate.
     */
    private void applyPageScale() {
        this.webView.setInitialScale(pageScale);
        this.webView.reload();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("nb-page-scale-" + this.pageUrl, pageScale);
        edit.apply();
    }

    private void showRefreshIntervalDialog() {

        // The field is assigned before show() because the ready, result and value listeners all
        // reach the dialog through it.
        this.intervalDialog = SliderDialog.newInstance("Refresh Interval", "Please choose the desired auto-refresh interval.  Set time to 0 to disable automatic refresh.", this.isDarkTheme(), getString(R.string.app_theme));
        this.intervalDialog.setOnReadyListener(()-> this.configureIntervalDialog());
        this.intervalDialog.setOnResultListener((returnCode)-> this.onIntervalDialogResult(returnCode));
        this.intervalDialog.setOnValueChangedListener((newPos)-> this.onIntervalChanged(newPos));
        this.intervalDialog.show( this.getSupportFragmentManager(), "dialog" );
    }


    @Override
    public boolean dispatchKeyEvent (KeyEvent event) {
        // Key handling here acts only on ACTION_DOWN and always passes the event on to
        // super.dispatchKeyEvent, so the web view still receives the key.
        Log.d("WEBVIEW PAGE DISP", Integer.toString( event.getKeyCode()) );

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            Log.d("WEBVIEW PAGE", Integer.toString( event.getKeyCode() ));

            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_MENU || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                ArrayList<OptionItem> options = new ArrayList<OptionItem>();

                options.add(new OptionItem(R.drawable.opt_reload, "Refresh", null, "Manually refresh the current page one time.", null, null, null, "reload"));
                options.add(new OptionItem(R.drawable.opt_reloadauto, "Auto Refresh", null, "Setup an automatic refresh timer to reload the page on a defined interval.", null, null, null, "reloadauto"));
                options.add(new OptionItem(R.drawable.opt_zoomin, "Zoom In", null, "Scale the web content to make it larger.", null, null, null, "zoomin"));
                options.add(new OptionItem(R.drawable.opt_zoomout, "Zoom Out", null, "Scale the web content to make it smaller.", null, null, null, "zoomout"));

                OptionsDialog optionsModal = OptionsDialog.newInstance("HTML Viewer", "Cancel", this.isDarkTheme(), this.getString(R.string.app_theme), false);
                optionsModal.setOptions(options);
                optionsModal.setOnOptionSelectedListener(new OptionsDialog.OptionSelectedListener() {
                    @Override
                    public void onOptionSelected(OptionItem newAction) {
                        // An option with a null action code does nothing; otherwise the action
                        // code chooses among the four options built above.
                        if (newAction != null && newAction.getActionCode() != null) {
                            String actionIndex = newAction.getActionCode();

                            if (actionIndex.contentEquals("reload")) {
                                webView.reload();
                            } else if (actionIndex.contentEquals("reloadauto")) {
                                showRefreshIntervalDialog();
                            } else  if (actionIndex.contentEquals("zoomin")) {
                                zoomIn();
                            } else  if (actionIndex.contentEquals("zoomout")) {
                                zoomOut();
                            }
                        }
                    }
                });
                optionsModal.show( this.getSupportFragmentManager(), "dialog" );
                
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                zoomIn();
            } else  if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND) {
                zoomOut();
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD  || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STEP_FORWARD) {
                zoomIn();
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD  || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD) {
                zoomOut();
            }
        }

        return super.dispatchKeyEvent(event);
    }


    /**
     * onCheckIsTextEditor returning true reports the view as a text editor to the input system, so
     * a soft keyboard can be shown for it; the other overrides only pass the call on to WebView.
     */
    public class PageWebView extends WebView {
        public PageWebView(Context activity) {
            super(activity);
        }

        public boolean onCheckIsTextEditor() {
            return true;
        }

        public boolean onGenericMotionEvent(MotionEvent event) {
            return super.onGenericMotionEvent(event);
        }

        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return super.onKeyDown(keyCode, event);
        }

        public boolean onKeyUp(int keyCode, KeyEvent event) {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loaded first because isDarkTheme and the restore steps below read it.
        this.prefs = PreferenceManager.getDefaultSharedPreferences( this );

        UiModeManager uiManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            isTvDevice = true;
            Log.d( getString(R.string.app_name), "TV Device detected" );
        }

        // The theme is applied before super.onCreate and setContentView so that the layout is
        // inflated with it.
        ThemeHelper.applyTheme(this, getString(R.string.app_theme));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_viewer_layout);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout fileNameHolder = findViewById(R.id.llFileNameHolder);
        Intent intent = getIntent();
        Uri startUri = intent.getData();

        // Requires a data URI on the intent. The URL is both the page to load and the suffix of
        // the per-page preference keys.
        pageUrl = startUri.toString();
        Log.d("WEBVIEW PLAYER", "WEBVIEW PLAYER GOT: " + pageUrl );

        FrameLayout contentContainer = findViewById(R.id.wvMainHolder);
        webView = new PageWebView(this);
        contentContainer.addView(webView);

        webView.getSettings().setJavaScriptEnabled(true);
        // The saved scale is applied before loadUrl so that the first load already uses it; it
        // defaults to 100.
        pageScale = prefs.getInt("nb-page-scale-" + pageUrl, 100);
        webView.setInitialScale(pageScale);
        
        webView.loadUrl(pageUrl);

        // Restores this page's interval and starts its timer; with the default of 0 no timer
        // starts.
        this.refreshInterval = prefs.getInt("nb-interval-refresh-" + pageUrl, 0);
        this.restartAutoRefresh();
        
        isLoaded = true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return super.onGenericMotionEvent(event);
    }


    @Override
    public void onPause() {

        // Cancels the timer so the page is not reloaded while the activity is paused.
        if (this.refreshHandler != null) {
            this.refreshHandler.removeCallbacksAndMessages(null);
            this.refreshHandler = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (this.isLoaded) {

            // The timer starts over with a full interval. For example, with a 60-second interval
            // paused 50 seconds in, the next reload comes 60 seconds after resume.
            this.restartAutoRefresh();
        }

        super.onResume();
    }
}
