/*
 * Runs the video player activity on a small local file and checks the playback start, the name
 * banner, key controls, caption toggling and resuming from a saved position. start writes the file
 * once per test instance and reuses its URI, because the saved position and language are stored
 * under keys that end in that URI. The player and its track selector are read from the player view
 * to check what each key changed.
 */
package com.bravimex.apps.networkbrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.bravimex.apps.library.ImageScannerActivity;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private Uri uri;

    private ActivityController<VideoPlayer> start() throws Exception {
        // JUnit makes a new instance for each test, so each test gets its own file while repeated
        // starts in one test share it.
        if (uri == null) {
            File f = new File(Files.createTempDirectory("vp").toFile(), "movie.mp4");
            // Zero bytes give a file that the player can read but not parse.
            Files.write(f.toPath(), new byte[64]);
            uri = Uri.fromFile(f);
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class).setData(uri).putExtra("videoName", "movie.mp4");
        return Robolectric.buildActivity(VideoPlayer.class, i).setup();
    }

    private static ExoPlayer player(VideoPlayer a) {
        return (ExoPlayer) ((StyledPlayerView) a.findViewById(R.id.vvMain)).getPlayer();
    }

    private static int flags(VideoPlayer a) {
        // In the tests below this value reads 3 with captions off and 0 with captions on.
        return ((DefaultTrackSelector) player(a).getTrackSelector()).getParameters().ignoredTextSelectionFlags;
    }

    private static void key(VideoPlayer a, int code) {
        // Calls onKeyDown directly, without going through view dispatch.
        a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    // The 64-byte file is read and found to be no video: proof that the player was prepared on it.
    @Test
    public void playsVideoAndShowsNameFor5Seconds() throws Exception {
        VideoPlayer a = start().get();
        ExoPlayer p = player(a);
        assertEquals(uri, p.getCurrentMediaItem().localConfiguration.uri);
        assertTrue(p.getPlayWhenReady());
        // Polls up to 200 times, 50 ms apart, running the main looper so that the player's error
        // is delivered.
        for (int i = 0; i < 200 && p.getPlayerError() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED, p.getPlayerError().errorCode);
        assertEquals("movie.mp4", ((TextView) a.findViewById(R.id.tvFileName)).getText().toString());
        View holder = a.findViewById(R.id.llFileNameHolder);
        assertEquals(View.VISIBLE, holder.getVisibility());
        // Advances the looper clock by 5 seconds, which must hide the name banner.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.GONE, holder.getVisibility());
    }

    @Test
    public void keysToggleSeekAndCaptions() throws Exception {
        VideoPlayer a = start().get();
        ExoPlayer p = player(a);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(p.getPlayWhenReady());
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(p.getPlayWhenReady());
        // Positions add up: right adds 5000 ms, fast forward takes 5000 to 30000, left takes 5000
        // off, and rewind reaches 0, each set at once even though the file never plays.
        int[][] seeks = {{KeyEvent.KEYCODE_DPAD_RIGHT, 5000}, {KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 30000},
                {KeyEvent.KEYCODE_DPAD_LEFT, 25000}, {KeyEvent.KEYCODE_MEDIA_REWIND, 0}};
        for (int[] s : seeks) {
            key(a, s[0]);
            assertEquals(s[1], p.getCurrentPosition());
        }
        assertEquals(3, flags(a));
        key(a, KeyEvent.KEYCODE_MENU);
        assertEquals("Captions Enabled", ShadowToast.getTextOfLatestToast());
        assertEquals(0, flags(a));
        // The choice is also stored in preferences.
        assertTrue(prefs().getBoolean("nb-captions-enabled-vidplayer", false));
        key(a, KeyEvent.KEYCODE_MENU);
        assertEquals("Captions Disabled", ShadowToast.getTextOfLatestToast());
        assertEquals(3, flags(a));
        assertFalse(prefs().getBoolean("nb-captions-enabled-vidplayer", true));
    }

    @Test
    public void resumesWhereItStopped() throws Exception {
        ActivityController<VideoPlayer> c = start();
        key(c.get(), KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        c.pause();
        // Fast forward from 0 gives 25000 ms, which is saved on pause under a key ending in the
        // video's URI.
        assertEquals(25000, prefs().getLong("nb-exovideo-position-" + uri, 0));
        c.resume(); // back to the same player: it loads the video again, from where it stopped
        // Resuming prepares the video again, so the player is buffering and already at the saved
        // position.
        assertEquals(Player.STATE_BUFFERING, player(c.get()).getPlaybackState());
        assertEquals(25000, player(c.get()).getCurrentPosition());
        prefs().edit().putString("nb-exovideo-preflang-" + uri, "de").commit();
        // A new activity on the same URI reads both the position and the preferred audio language
        // from preferences.
        VideoPlayer a = start().get();
        assertEquals(25000, player(a).getCurrentPosition());
        assertEquals("de", ((DefaultTrackSelector) player(a).getTrackSelector()).getParameters().preferredAudioLanguages.get(0));
    }

    @Test
    public void imageScannerStaysOpenOnOutsideTouch() {
        ImageScannerActivity a = Robolectric.buildActivity(ImageScannerActivity.class).setup().get();
        assertNotNull(shadowOf(a).getContentView());
        // A touch outside the window at (-50, -50) must not close the scanner.
        a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -50, -50, 0));
        assertFalse(a.isFinishing());
    }
}
