/*
 * Opens the file list screen for servers saved by TestServer, and checks browsing, SMB1 mode,
 * error messages and which screen each file type opens. open goes through the server grid as a
 * user would. The list is read as a space-separated string of item names. Listings and messages
 * appear only some time after the screen opens, so checks poll with await, which idles the main
 * looper between tries.
 */
package com.bravimex.apps.networkbrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static void await(BooleanSupplier done) throws InterruptedException {
        // Tries up to 400 times, 50 ms apart, about 20 seconds; idling the main looper each time
        // lets posted results reach the views before the final assert.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private MainActivity open(int id) {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntroScreen intro = Robolectric.buildActivity(IntroScreen.class).setup().get();
        GridView grid = intro.findViewById(R.id.intro_screen_server_grid);
        // Starts at 1 because position 0 is the add-server cell; the item whose network id matches
        // is clicked.
        for (int i = 1; i < grid.getCount(); i++) {
            if (((NetworkServer) grid.getItemAtPosition(i)).getNetworkId() == id) grid.performItemClick(null, i, i);
        }
        Intent intent = shadowOf(intro).getNextStartedActivity();
        assertEquals(id, intent.getIntExtra("server_id", 0));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String listing(MainActivity main) {
        ListView list = main.findViewById(R.id.main_file_list);
        StringBuilder names = new StringBuilder();
        // Each name gets a trailing space, so a check for "share/ " matches a whole entry; a list
        // with no adapter yet gives an empty string.
        for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) names.append(list.getItemAtPosition(i)).append(' ');
        return names.toString();
    }

    private static void tap(MainActivity main, String name) throws InterruptedException {
        ListView list = main.findViewById(R.id.main_file_list);
        // Waits for the name to appear, then clicks every position equal to it.
        await(() -> listing(main).contains(name + " "));
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(name)) list.performItemClick(null, i, i);
        }
    }

    @Test
    public void browseSharesAndFolders() throws Exception {
        MainActivity main = open(TestServer.save(app));
        assertEquals("Test Server", main.getTitle());
        tap(main, "share/");
        await(() -> listing(main).contains("photos/ ") && listing(main).contains("readme.txt "));
        main.onBackPressed();
        // The root list is back when "share/" is an entry at the start or after another entry's
        // space.
        await(() -> listing(main).startsWith("share/ ") || listing(main).contains(" share/ "));
        main.onBackPressed();
        // Pressing back at the top level finishes the screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void smb1ListsTheSame() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("smb1-mode", true).commit();
        // A null nickname makes the title the server address.
        MainActivity main = open(TestServer.save(app, null, "secret123"));
        assertEquals(TestServer.ADDRESS, main.getTitle());
        tap(main, "share/");
        await(() -> listing(main).contains("docs/ "));
    }

    @Test
    public void failuresShowAMessage() throws Exception {
        assertTrue(message(TestServer.save(app, "Bad", "wrong")).startsWith("Login failed"));
        // Port 1 on the local host is expected to refuse the connection, which must give the fixed
        // unreachable text.
        assertEquals("Could not reach the server.", message(TestServer.save(app, "127.0.0.1:1", "Gone", "secret123")));
    }

    private String message(int id) throws InterruptedException {
        TextView message = open(id).findViewById(R.id.main_message);
        await(() -> message.getVisibility() == View.VISIBLE);
        return message.getText().toString();
    }

    @Test
    public void filesOpenInTheirScreens() throws Exception {
        File cache = Files.createTempDirectory("cache").toFile();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("nb-cache-dir", cache.getPath()).commit();
        int id = TestServer.save(app);
        MainActivity main = open(id);
        tap(main, "share/");
        tap(main, "index.html");
        Intent web = awaitStarted(main, WebViewer.class);
        // Web pages are copied into the configured cache folder and opened from there by a file
        // URI.
        assertTrue(new String(Files.readAllBytes(new File(cache, "index.html").toPath())).contains("<h1>Hello</h1>"));
        assertEquals("file://" + cache.getPath() + "/index.html", web.getDataString());
        tap(main, "movie.mp4");
        Intent video = awaitStarted(main, VideoPlayer.class);
        assertEquals(new File(cache, "movie.mp4").getPath(), video.getData().getPath());
        assertEquals("movie.mp4", video.getStringExtra("videoName"));
        tap(main, "photos/");
        tap(main, "b.png");
        Intent picture = awaitStarted(main, PictureFrameActivity.class);
        // Pictures are not downloaded here: the picture screen gets the remote path and the server
        // id.
        assertEquals("share/photos/b.png", picture.getStringExtra("PICFOLDER"));
        assertEquals(id, picture.getIntExtra("SERVERID", 0));
    }

    private static Intent awaitStarted(MainActivity main, Class<?> screen) throws InterruptedException {
        // peek leaves the intent queued, so getNextStartedActivity then takes the same one.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }
}
