/*
 * Plays the URI from the launching intent in a full-screen ExoPlayer and keeps per-URL state in
 * the default shared preferences. onCreate builds the player around a DefaultTrackSelector,
 * applies the saved caption setting and shows the optional name label for five seconds. onPause
 * saves the content position and stops the player; onResume prepares it again, seeks back to the
 * saved position and applies any saved audio language. A player listener stores the audio language
 * under the same URL-based key scheme, and remote keys toggle play/pause, seek in fixed steps or
 * toggle captions.
 */
package com.bravimex.apps.networkbrowser;

import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.WindowCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.ui.StyledPlayerView;

import common.ThemeHelper;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.ExoPlayer;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;

public class VideoPlayer extends FragmentActivity {

    private StyledPlayerView playerView;
    private ExoPlayer player;
    /**
     * Set once in onCreate from the intent data and used as the suffix of every per-video
     * preference key, so position and language are remembered separately for each URL.
     */
    private String videoUrl = null;
    /**
     * When true, onCreate skips the immersive full-screen flags.
     */
    private boolean isTvDevice = false;
    private DefaultTrackSelector trackSelector;
    private LinearLayout fileNameHolder;

    public static int CODE_PRIMARY = 209;
    public static int CODE_SECONDARY = 210;



    /**
     * Moves the player's overlay frame inside the display cutout's safe area by using the safe
     * insets as its margins. This only runs on API 28 and later. getRootWindowInsets() returns
     * null before the view is attached, and getDisplayCutout() returns null when there is no
     * cutout; either case ends in the catch, which leaves the margins unchanged.
     */
    private void applyCutoutInsets() {

        FrameLayout overlay = playerView.getOverlayFrameLayout();
        if (overlay == null) {
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final DisplayCutout cutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                setViewMargins( overlay, cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom() );
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The margins are set only when the view's layout params support margins; otherwise the view
     * is left as it is. requestLayout() is needed for the new margins to take effect.
     */
    public static void setViewMargins(View view, int left, int top, int right, int bottom) {

        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            lp.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    /**
     * Reapplies the cutout margins because the safe insets move to another side when the screen
     * rotates.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyCutoutInsets();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // TV detection has to run before the window flags below, which are applied only on non-TV
        // devices.
        UiModeManager uiManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            isTvDevice = true;
        }

        // The theme is applied before super.onCreate and setContentView so that the inflated
        // layout uses it.
        ThemeHelper.applyTheme(this, getString(R.string.app_theme));

        // Hides the status and navigation bars in sticky immersive mode and lets content draw
        // under them; that is why applyCutoutInsets is needed to keep the overlay clear of a
        // cutout.
        if (!isTvDevice) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player_layout);

        // Keeps the display awake while this window is visible during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        fileNameHolder = findViewById(R.id.llFileNameHolder);

        Intent intent = getIntent();
        Uri startUri = intent.getData();

        // Requires the launching intent to carry a data URI; a null URI would throw here.
        videoUrl = startUri.toString();

        playerView = findViewById(R.id.vvMain);
        playerView.setShowSubtitleButton(true);
        playerView.setShowVrButton(true);
        playerView.setShowBuffering(StyledPlayerView.SHOW_BUFFERING_ALWAYS);
        playerView.setUseController(true);
        playerView.requestFocus();

        // Kept in a field so that the caption flags and the preferred audio language can be
        // changed later.
        this.trackSelector = new DefaultTrackSelector(this);

        this.player = new ExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
        playerView.setPlayer(this.player);

        MediaItem loadMedia = MediaItem.fromUri(startUri);
        this.player.addListener(new Player.Listener() {
            @Override
            public void onTracksChanged(Tracks tracks) {
                // Only logs the current audio language; saving it is left to
                // onTrackSelectionParametersChanged.
                Format format = VideoPlayer.this.player.getAudioFormat();

                if (format == null) {
                    Log.d("EXOPLAYER", "NULL FORMAT");
                } else {
                    String lang = format.language;
                    Log.d("EXOPLAYER", "LANG CHANGE: " + lang);
                }
            }

            @Override
            public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
                Log.d("EXOPLAYER", "YO TrackSelectionParameters");
                // Reads the language of the audio format playing when the parameters change. A
                // non-null language is saved under this URL, and onResume applies it as the
                // preferred audio language.
                Format format = VideoPlayer.this.player.getAudioFormat();

                if (format == null) {
                    Log.d("EXOPLAYER", "YO NULL FORMAT");
                } else {
                    String lang = format.language;
                    Log.d("EXOPLAYER", "YO LANG CHANGE: " + lang);
                    if (lang != null ) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VideoPlayer.this);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("nb-exovideo-preflang-" + VideoPlayer.this.videoUrl, lang);
                        editor.apply();
                    }
                }
            }
        });

        // Playback starts as soon as the media is ready, because playWhenReady is set before
        // prepare().
        this.player.setMediaItem(loadMedia);
        this.player.setPlayWhenReady(true);
        this.player.prepare();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Captions default to hidden until the Menu key in onKeyDown has stored true.
        boolean defaultCaps = prefs.getBoolean("nb-captions-enabled-vidplayer", false);

        try {

            // Caption mode 0 shows captions, 3 hides them
            if (defaultCaps) {
                // These are the same two values that the Menu key toggles between; onKeyDown
                // treats exactly 3 as hidden.
                this.trackSelector.setParameters(this.trackSelector.buildUponParameters().setIgnoredTextSelectionFlags(0));
            } else {
                this.trackSelector.setParameters(this.trackSelector.buildUponParameters().setIgnoredTextSelectionFlags(3));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // getExtras() returns null when the intent has no extras, so this line requires the
        // launching intent to carry an extras bundle.
        if ( getIntent().getExtras().containsKey("videoName") ) {
            fileNameHolder.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.tvFileName)).setText(getIntent().getExtras().getString("videoName"));
            (new Handler()).postDelayed( new Runnable() {

                @Override
                public void run() {
                    // Hides the name label again 5000 ms after it was shown.
                    fileNameHolder.setVisibility(View.GONE);
                }
            }, 5000);
        } else {
            fileNameHolder.setVisibility(View.GONE);
        }

        (new Handler()).postDelayed( new Runnable() {

            @Override
            public void run() {
                // This runs one second later instead of right away, because the root window insets
                // are not available until the decor view is attached, and in onCreate it is not
                // yet attached.
                applyCutoutInsets();
            }
        }, 1000);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean keyHandled = false;

        // Play/pause keys flip playWhenReady but leave keyHandled false, so the key is also passed
        // on to super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ) {
            if (this.player != null) {

                if (this.player.getPlayWhenReady()) {
                    this.player.setPlayWhenReady(false);
                } else {
                    this.player.setPlayWhenReady(true);
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            if (this.player != null) {
                // Seeks in 25-second steps. For example, at 60000 ms a rewind goes to 35000 ms and
                // a fast-forward goes to 85000 ms.
                this.player.seekTo(this.player.getCurrentPosition() - 25000);
            }
            keyHandled = true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            if (this.player != null) {
                this.player.seekTo(this.player.getCurrentPosition() + 25000);
            }
            keyHandled = true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (this.player != null) {
                // D-pad left and right seek in finer 5-second steps. For example, 60000 ms becomes
                // 55000 ms or 65000 ms.
                this.player.seekTo(this.player.getCurrentPosition() - 5000);
            }
            keyHandled = true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (this.player != null) {
                this.player.seekTo(this.player.getCurrentPosition() + 5000);
            }
            keyHandled = true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU ) {
            if (trackSelector == null) {
                return super.onKeyDown(keyCode, event);
            }
            try {
                String stateStr = "Disabled";
                boolean stateBool = false;

                // Only a value of exactly 3 counts as hidden and switches captions on (0). Any
                // other value switches them off (3).
                if (this.trackSelector.getParameters().ignoredTextSelectionFlags == 3) {
                    this.trackSelector.setParameters(this.trackSelector.buildUponParameters().setIgnoredTextSelectionFlags(0));
                    stateStr = "Enabled";
                    stateBool = true;
                } else {
                    this.trackSelector.setParameters(this.trackSelector.buildUponParameters().setIgnoredTextSelectionFlags(3));
                }

                keyHandled = true;

                Toast.makeText(this, "Captions " + stateStr, Toast.LENGTH_SHORT).show();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = prefs.edit();
                // The caption choice is stored under one global key, not per URL, so it applies to
                // every video that onCreate opens later.
                editor.putBoolean("nb-captions-enabled-vidplayer", stateBool);
                editor.apply();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // A handled key is consumed; any other key goes on to the default handling.
        return keyHandled || super.onKeyDown(keyCode, event);
    }


    @Override
    public void onPause() {

        // Saves the content position for this URL, then stops the player. onResume prepares it
        // again, and onDestroy releases it.
        if (this.player != null && this.videoUrl != null) {
            long position = this.player.getContentPosition();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            // Stores the content position in milliseconds under a key built from this URL.
            editor.putLong("nb-exovideo-position-" + this.videoUrl, position);
            editor.apply();

            this.player.stop();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (this.player != null) {
            // Frees the player's resources; it must not be used after this.
            this.player.release();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // A saved position of 0 means nothing was saved or playback was at the start, so no seek
        // is made. The saved language is applied only if one was stored for this URL. prepare()
        // loads the media again after onPause's stop, and does nothing while it is loaded.
        if (this.player != null && this.videoUrl != null) {
            this.player.prepare();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            long position = prefs.getLong("nb-exovideo-position-" + this.videoUrl, 0);

            if (position > 0) {
                this.player.seekTo(position);
            }

            String lang = prefs.getString("nb-exovideo-preflang-" + this.videoUrl, null);

            if (lang != null && trackSelector != null) {
                // Sets the saved language as the preferred audio language on the track selector,
                // keeping the other parameters as they are.
                this.trackSelector.setParameters(this.trackSelector.buildUponParameters().setPreferredAudioLanguage(lang));

                Log.d("Network Browser", "SET LANGUAGE: " + lang);
            }
        }
        super.onResume();
    }
}
