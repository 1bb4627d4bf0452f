/*
 * Drives the launcher screen's server grid and its settings screens under Robolectric, and checks
 * the saved servers straight from the app's SQLite table. launch first proves that IntroScreen is
 * the launch activity. rows renders the table as text so it can be compared exactly. contextAction
 * and save act out a user's menu choice and form entry. The tests also cover moving a server kept
 * in old preferences into the table, and the rating prompt that the run count brings up.
 */
package com.bravimex.apps.networkbrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class IntroScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<IntroScreen> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(IntroScreen.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(IntroScreen.class, launcher).setup();
    }

    private static GridView grid(IntroScreen intro) {
        return intro.findViewById(R.id.intro_screen_server_grid);
    }

    private static String cell(GridView grid, int position) {
        // Asks the adapter for a fresh view at the position, so the text is read without laying
        // out the grid.
        return ((TextView) grid.getAdapter().getView(position, null, grid)).getText().toString();
    }

    private static String rows(android.content.Context c) {
        SQLiteDatabase db = c.openOrCreateDatabase("networkbrowser", 0, null);
        Cursor cursor = db.rawQuery("select * from networks order by _id", null);
        StringBuilder s = new StringBuilder();
        while (cursor.moveToNext()) {
            // Columns 1 to 5 are joined with "|" and ended with a newline, skipping the _id in
            // column 0; a NULL column prints as "null". The assertions show the order as address,
            // domain, user, password, nickname.
            for (int i = 1; i < 6; i++) s.append(cursor.getString(i)).append(i < 5 ? "|" : "\n");
        }
        db.close();
        return s.toString();
    }

    @Test
    public void startMovesTheOldServerIntoTheTable() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("setting_server", "oldserver").putString("setting_username", "bob")
                .putString("setting_password", "pw").putString("setting_domain", "HOME").commit();
        IntroScreen intro = launch().get();
        assertArrayEquals(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(intro).getLastRequestedPermission().requestedPermissions);
        GridView grid = grid(intro);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("network-browser-file-downloads"));
        assertEquals("oldserver|HOME|bob|pw|null\n", rows(app));
        // The old keys must be left holding empty strings: two missing keys would concatenate to
        // "nullnull".
        assertEquals("", prefs.getString("setting_server", null) + prefs.getString("setting_username", null));
        assertEquals(2, grid.getCount());
        assertEquals("New Server", cell(grid, 0));
        // The moved server has no nickname, so its cell shows the address; position 0 is the add
        // cell.
        assertEquals("oldserver", cell(grid, 1));
    }

    @Test
    public void addEditAndRemoveServers() {
        ActivityController<IntroScreen> controller = launch();
        IntroScreen intro = controller.get();
        grid(intro).performItemClick(null, 0, 0);
        SettingsActivity add = Robolectric.buildActivity(SettingsActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();
        assertEquals("New Connection", add.getTitle());
        // Spaces around the nickname, address and user are expected to be trimmed, while
        // apostrophes are kept as typed in both the user and the password.
        save(add, " Home NAS ", "  nas-home ", "WORKGROUP", " O'Brien ", "pa'ss");
        TestServer.save(app, "Other", "secret123");
        // TestServer.save adds a second row with the test address, an empty domain and the user
        // tester.
        assertEquals("nas-home|WORKGROUP|O'Brien|pa'ss|Home NAS\n" + TestServer.ADDRESS + "||tester|secret123|Other\n", rows(app));

        // The grid is expected to show the new rows only after a pause and resume.
        controller.pause().resume();
        GridView grid = grid(intro);
        assertEquals("Home NAS", cell(grid, 1));
        SettingsActivity edit = Robolectric.buildActivity(SettingsActivity.class, contextAction(intro, grid, 1, R.id.server_context_edit)).setup().get();
        assertEquals("Home NAS Settings", edit.getTitle());
        assertEquals("O'Brien", ((TextView) edit.findViewById(R.id.server_settings_username)).getText().toString());
        // Editing keeps the row in place: the first row changes and no row is added.
        save(edit, "NAS", "nas-office", "WG", "alice", "pw");
        assertEquals("nas-office|WG|alice|pw|NAS\n" + TestServer.ADDRESS + "||tester|secret123|Other\n", rows(app));

        // Removing the server at position 2 takes it out of both the table and the grid without a
        // resume.
        contextAction(intro, grid, 2, R.id.server_context_remove);
        assertEquals("nas-office|WG|alice|pw|NAS\n", rows(app));
        assertEquals(2, grid(intro).getCount());
    }

    /**
     * Lets the activity fill a context menu for the grid item, then selects the item with the
     * given id and returns the activity that this started, or null.
     */
    private static Intent contextAction(IntroScreen intro, GridView grid, int position, int item) {
        ContextMenu menu = new ContextMenuBuilder(intro);
        intro.onCreateContextMenu(menu, grid, new AdapterView.AdapterContextMenuInfo(grid, position, position));
        intro.onContextItemSelected(menu.findItem(item));
        return shadowOf(intro).getNextStartedActivity();
    }

    private static void save(SettingsActivity s, String nickname, String ip, String domain, String user, String password) {
        int[] ids = {R.id.server_settings_nickname, R.id.server_settings_ip, R.id.server_settings_domain,
                R.id.server_settings_username, R.id.server_settings_password};
        String[] values = {nickname, ip, domain, user, password};
        for (int i = 0; i < ids.length; i++) ((TextView) s.findViewById(ids[i])).setText(values[i]);
        s.findViewById(R.id.server_settings_btn_submit).performClick();
        assertTrue(s.isFinishing());
    }

    @Test
    public void promotionAsksForARatingOnTheThirdRun() {
        SharedPreferences store = app.getSharedPreferences("prefs", 0);
        // With the run count at 3 in the "prefs" store, launching is expected to show the rating
        // dialog.
        store.edit().putInt("run_count", 3).commit();
        launch();
        assertEquals("http://store.vendor.example/app.php?app=networkbrowser",
                PreferenceManager.getDefaultSharedPreferences(app).getString("share_url", null));
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please Rate Network Browser", shadowOf(rate).getTitle().toString());
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work that the click posted to the main looper before the count is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Declining stores -2 as the run count.
        assertEquals(-2, store.getInt("run_count", 0));
    }
}
