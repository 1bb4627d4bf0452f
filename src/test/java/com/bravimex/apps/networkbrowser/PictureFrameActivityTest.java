/*
 * Opens the full-screen picture viewer on folders of the test server, and checks paging, slideshow
 * timing, saving and a folder with no pictures. open sets fresh cache and thumbnail folders and
 * launches the activity with a path and a server id. A path to a file starts on that picture, and
 * a path ending in "/" starts a slideshow. Each step waits through shown, which polls until the
 * spinner is gone and the displayed bitmap matches the title. key, swipe and after8s each act
 * first and then return the title now shown.
 */
package com.bravimex.apps.networkbrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.ImageView;
import android.widget.Toolbar;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import network.NetworkUtils;
import network.SmbClient;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class PictureFrameActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File cache;
    private int sid;
    private PictureFrameActivity a;

    private void open(String path) throws Exception {
        cache = tmp.newFolder();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("nb-cache-dir", cache.getPath())
                .putString("nb-thumb-dir", tmp.newFolder().getPath()).commit();
        sid = TestServer.save(app);
        a = Robolectric.buildActivity(PictureFrameActivity.class, new Intent(app, PictureFrameActivity.class)
                .putExtra("PICFOLDER", path).putExtra("SERVERID", sid)).setup().get();
    }

    private Toolbar bar() { return a.findViewById(R.id.pictureViewToolbar); }

    // Waits for the loading spinner to go; gives its visibility.
    private int loaded() throws Exception {
        // Polls up to 300 times, 50 ms apart, running the main looper each time; it returns the
        // visibility even if the spinner never went away.
        for (int i = 0; i < 300 && a.findViewById(R.id.pb_image_loading).getVisibility() != View.GONE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return a.findViewById(R.id.pb_image_loading).getVisibility();
    }

    // Waits for the picture load and for the image loader to show it; checks the shown bitmap is
    // the titled picture (a red, b green, c blue).
    private String shown() throws Exception {
        loaded();
        String t = bar().getTitle().toString();
        int c = 0;
        for (int i = 0; i < 100 && c != 200; i++, Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            Drawable d = ((ImageView) a.findViewById(R.id.fullscreen_content)).getDrawable();
            int px = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(8, 8) : 0;
            // The title picks the channel: "abc".indexOf gives 0 for a, 1 for b and 2 for c, so
            // for b the green channel must reach 200; any other title gives -1 and the lookup
            // throws.
            c = new int[]{Color.red(px), Color.green(px), Color.blue(px)}["abc".indexOf(t)];
        }
        assertEquals(200, c);
        return t;
    }

    private String key(int code) throws Exception {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        return shown();
    }

    private String swipe(float dx) throws Exception {
        View v = a.findViewById(R.id.fullscreen_content);
        long t = SystemClock.uptimeMillis();
        // Actions 0, 2 and 1 are DOWN, MOVE and UP, 50 ms apart at y 300; for dx 300 the x values
        // are 400, 550 and 700, a purely sideways drag.
        for (int i = 0; i < 3; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, i == 0 ? 0 : i == 1 ? 2 : 1, 400 + dx * i / 2, 300, 0));
        return shown();
    }

    private String after8s() throws Exception {
        // Advances the main looper's clock by 8 seconds, running the timed tasks that fall due in
        // that span.
        ShadowLooper.idleMainLooper(8000, TimeUnit.MILLISECONDS);
        return shown();
    }

    @Test
    public void viewsFolderPicturesWrappingRound() throws Exception {
        open("share/photos/b.png");
        assertEquals("b", shown());
        java.util.ArrayList<View> title = new java.util.ArrayList<>();
        bar().findViewsWithText(title, "b", View.FIND_VIEWS_WITH_TEXT);
        // ORing in black sets the alpha to full, so only the RGB of the title text must be white.
        assertEquals(Color.WHITE, ((android.widget.TextView) title.get(0)).getCurrentTextColor() | Color.BLACK);
        assertTrue(cache.list()[0].endsWith("b.png"));
        String n1 = key(KeyEvent.KEYCODE_DPAD_RIGHT), n2 = key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // The order of the other two pictures is not fixed, so the two are compared as a set; a
        // third step right wraps back to b.
        assertEquals(Set.of("a", "c"), Set.of(n1, n2));
        assertEquals("b", key(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(n2, key(KeyEvent.KEYCODE_DPAD_LEFT));
        // Swiping right goes back and swiping left goes forward: from n2, +300 gives n1, and from
        // b, -300 gives n1.
        assertEquals(n1, swipe(300));
        assertEquals("b", key(KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(n1, swipe(-300));
        assertTrue(a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home)));
        assertEquals(MainActivity.class.getName(), a.getParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void slideshowMovesEvery8sUntilKeyOrSwipe() throws Exception {
        open("share/photos/");
        String first = shown();
        assertEquals(View.GONE, bar().getVisibility());
        ShadowLooper.idleMainLooper(7900, TimeUnit.MILLISECONDS);
        assertEquals(first, shown());
        String next = after8s();
        assertNotEquals(first, next);
        next = key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // A key stops the slideshow, so 8 more seconds leave the picture in place; the random menu
        // item sets it moving again, and a swipe stops it once more.
        assertEquals(next, after8s());
        bar().getMenu().performIdentifierAction(R.id.picturemenurandom, 0);
        assertNotEquals(next, after8s());
        next = swipe(-300);
        assertEquals(next, after8s());
        bar().getMenu().performIdentifierAction(R.id.picturemenuclose, 0);
        assertTrue(a.isFinishing());
    }

    private String download(int did) throws Exception {
        // Polls the notification with this id up to 300 times, 50 ms apart, until its text starts
        // with "Download"; returns "title: text", or null on timeout.
        for (int n = 0; n < 300; n++, Thread.sleep(50)) {
            Notification no = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
                    .getNotification(did);
            String text = no == null ? "" : "" + no.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (text.startsWith("Download")) return no.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + text;
        }
        return null;
    }

    @Test
    public void savesPictureThroughDownloadService() throws Exception {
        open("share/photos/a.png");
        shown();
        bar().getMenu().performIdentifierAction(R.id.picturemenusave, 0);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        assertEquals(43, pick.requestCode);
        Uri uri = Uri.parse("content://saved/a.png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(uri, out);
        // Handing back the created document makes the activity start the download service; that
        // intent is kept and run by hand below.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Intent dl = shadowOf(app).getNextStartedService();
        // A result with request code 9411 and the save-as action also starts a service, with the
        // picture's path as source.
        a.onActivityResult(9411, Activity.RESULT_OK, new Intent("com.bravimex.apps.filebrowser.SAVE_AS_RESULT", uri));
        assertEquals("share/photos/a.png", shadowOf(app).getNextStartedService().getStringExtra("source"));
        DownloadService s = Robolectric.buildService(DownloadService.class, dl).create().get();
        s.onHandleIntent(dl); // the next intent comes at once, while this download may still run
        // A second download of a missing file under id 9 must end with a failure notice, while the
        // first one still completes.
        s.onHandleIntent(new Intent(dl).putExtra("source", "share/photos/x.png").putExtra("did", 9));
        assertEquals("a.png: Download complete!", download(dl.getIntExtra("did", 0)));
        SmbClient c = new SmbClient(false, false, null);
        c.setServer(NetworkUtils.getServer(app, sid));
        assertArrayEquals(c.openFile("share/photos/a.png").readAllBytes(), out.toByteArray());
        assertEquals("a.png: Download failed!", download(9));
    }

    @Test // a folder with no pictures hides the spinner; keys and save (Android 8 with the file browser) do nothing
    public void folderWithoutPicturesEndsLoading() throws Exception {
        open("share/docs/");
        assertEquals(View.GONE, loaded());
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.bravimex.apps.filebrowser";
        shadowOf(app.getPackageManager()).installPackage(browser);
        // Build.VERSION.SDK_INT is set to Android 8.1 by reflection, with a package of the file
        // browser's name installed; save must then start no activity.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        bar().getMenu().performIdentifierAction(R.id.picturemenusave, 0);
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
