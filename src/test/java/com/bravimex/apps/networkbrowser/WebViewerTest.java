/*
 * Tests the WebViewer screen under Robolectric: start() writes a small HTML page to the cache
 * directory and opens it by its file URI, and the helpers then send key presses and pick items
 * from the dialogs the screen shows. The reload count on the shadow WebView shows each refresh,
 * and the screen's saved settings are read from the default preferences under keys that end in the
 * page URL. Each test runs the main looper by hand with idle(), so timers and posted work run only
 * when the test says.
 */
package com.bravimex.apps.networkbrowser;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewerTest {
    /**
     * The zoom scale and refresh interval are stored here per page, under "nb-page-scale-" and
     * "nb-interval-refresh-" followed by the page URL.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private final File page = new File(RuntimeEnvironment.getApplication().getCacheDir(), "index.html");
    private final String url = Uri.fromFile(page).toString();

    private ActivityController<WebViewer> start() throws Exception {
        Files.write(page.toPath(), "<html><body>Hi</body></html>".getBytes());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewer.class).setData(Uri.fromFile(page));
        // The file name goes in as the "videoName" extra, and setup() runs the screen through
        // create, start and resume before the test uses it.
        return Robolectric.buildActivity(WebViewer.class, intent.putExtra("videoName", "index.html")).setup();
    }

    private static WebView web(WebViewer a) {
        // Reads the WebView as child 0 of the wvMainHolder frame.
        return (WebView) ((FrameLayout) a.findViewById(R.id.wvMainHolder)).getChildAt(0);
    }

    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static AlertDialog key(WebViewer a, int code) {
        a.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, code));
        // Runs the tasks that the key posted, so any dialog it opens is showing before it is read.
        idle(0);
        // Returns the newest dialog; for media keys that open nothing the test ignores the result.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static AlertDialog pick(WebViewer a, int code, int item) {
        AlertDialog d = key(a, code);
        assertEquals("HTML Viewer", shadowOf(d).getTitle().toString());
        // The item index is the option's position: 0 refreshes, 1 opens the interval slider, 2
        // zooms in and 3 zooms out, as the tests below use them.
        d.getListView().performItemClick(null, item, item);
        idle(0);
        assertFalse(d.isShowing());
        // Gives the dialog that the chosen option opened, such as the interval slider.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private int scale() {
        // Gives -1 when no scale is saved for the page.
        return prefs.getInt("nb-page-scale-" + url, -1);
    }

    @Test // the intent's URL is loaded with JavaScript on
    public void showsPage() throws Exception {
        WebView w = web(start().get());
        assertEquals(url, shadowOf(w).getLastLoadedUrl());
        assertTrue(w.getSettings().getJavaScriptEnabled());
    }

    @Test // options and media keys refresh and zoom from the saved scale, within 10..400
    public void optionsAndKeysRefreshAndZoom() throws Exception {
        prefs.edit().putInt("nb-page-scale-" + url, 390).commit();
        WebViewer a = start().get();
        // A refresh is one reload() of the WebView.
        pick(a, KEYCODE_DPAD_CENTER, 0);
        assertEquals(1, shadowOf(web(a)).getReloadInvocations());
        pick(a, KEYCODE_MENU, 2);
        assertEquals(400, scale());
        assertEquals(2, shadowOf(web(a)).getReloadInvocations()); // the new scale shows at once
        key(a, KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(400, scale());
        pick(a, KEYCODE_BUTTON_A, 3);
        assertEquals(390, scale());
        key(a, KEYCODE_MEDIA_REWIND);
        key(a, KEYCODE_MEDIA_SKIP_BACKWARD);
        key(a, KEYCODE_MEDIA_STEP_BACKWARD);
        // Each zoom key moves the scale by 10: three steps down from 390 give 360.
        assertEquals(360, scale());
        key(a, KEYCODE_MEDIA_SKIP_FORWARD);
        key(a, KEYCODE_MEDIA_STEP_FORWARD);
        assertEquals(380, scale());
        for (int i = 0; i < 40; i++) key(a, KEYCODE_MEDIA_REWIND);
        // Forty more steps down would pass zero, but the scale stops at 10.
        assertEquals(10, scale());
    }

    private static void interval(WebViewer a, int seconds, String label) {
        AlertDialog s = pick(a, KEYCODE_MEDIA_PLAY_PAUSE, 1);
        SeekBar bar = s.findViewById(R.id.sbSlider);
        // The slider counts seconds up to 900, and its label shows m:ss, so 65 reads "1:05".
        assertEquals(900, bar.getMax());
        bar.setProgress(seconds);
        assertEquals(label, ((TextView) s.findViewById(R.id.tvSliderValue)).getText().toString());
        s.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test // auto refresh every N seconds, saved per URL, paused off screen, 0 turns it off
    public void autoRefresh() throws Exception {
        ActivityController<WebViewer> c = start();
        ShadowWebView w = shadowOf(web(c.get()));
        interval(c.get(), 65, "1:05");
        assertEquals(65, prefs.getInt("nb-interval-refresh-" + url, -1));
        idle(130);
        // At 65 seconds, 130 idle seconds give two reloads.
        assertEquals(2, w.getReloadInvocations());
        c.pause();
        idle(200);
        // While paused no reload runs, even after 200 seconds.
        assertEquals(2, w.getReloadInvocations());
        c.resume();
        idle(65);
        assertEquals(3, w.getReloadInvocations());
        AlertDialog s = pick(c.get(), KEYCODE_MEDIA_PLAY_PAUSE, 1);
        ((SeekBar) s.findViewById(R.id.sbSlider)).setProgress(0);
        s.cancel(); // a cancelled choice is not taken: the timer goes on at 65 seconds
        idle(0);
        c.pause();
        c.resume();
        idle(65);
        assertEquals(4, w.getReloadInvocations());
        interval(c.get(), 0, "0:00");
        idle(900);
        // With 0 saved, no reload comes in 900 seconds.
        assertEquals(4, w.getReloadInvocations());
        assertEquals(0, prefs.getInt("nb-interval-refresh-" + url, -1));
    }
}
