/*
 * Runs the folder and photo backup services under Robolectric against the test server and checks
 * what they write to it. Each test works under a share folder tagged with its own run string and
 * reads the results back through its own SmbClient. drain waits for the work on AsyncTask's serial
 * executor before any check is made. The photo test sends media store queries to the in-memory
 * Photos provider.
 */
package com.bravimex.apps.networkbrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images.Media;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import network.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    Context ctx = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    int sid = TestServer.save(ctx);
    SmbClient client = new SmbClient(false, false, null);
    /**
     * System.nanoTime makes the tag differ for each test instance, so files left on the server by
     * earlier runs never satisfy the checks.
     */
    String run = "bk" + System.nanoTime();
    byte[] png;

    /**
     * The empty task runs only after every task queued on the serial executor before it, so its
     * completion means they are done; get throws if that takes over 60 seconds.
     */
    void drain() throws Exception {
        FutureTask<Object> end = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(end);
        end.get(60, TimeUnit.SECONDS);
    }

    boolean exists(String path) throws Exception { return client.getFile("share/" + run + path).exists(); }

    @Test // configs due now or within the tick (even past the hour) copy the folder tree; others, short or malformed ones are passed over
    public void folderBackup() throws Exception {
        client.setServer(NetworkUtils.getServer(ctx, sid));
        File tmp = Files.createTempDirectory("bk").toFile(), src = new File(tmp, "src"), cfgs = new File(tmp, "cfgs");
        new File(src, "sub").mkdirs();
        Files.writeString(new File(src, "a.txt").toPath(), "hello");
        Files.writeString(new File(src, "sub/b.txt").toPath(), "deep");
        cfgs.mkdir();
        Calendar cal = Calendar.getInstance();
        // soon is five minutes ahead, in minutes of the day wrapped at 1440: at 23:57 it is (1380
        // + 57 + 5) % 1440 = 2, written "0:2", so the due window must reach across the hour and
        // across midnight.
        int h = cal.get(Calendar.HOUR_OF_DAY), m = cal.get(Calendar.MINUTE), soon = (h * 60 + m + 5) % 1440;
        String tail = "\n" + Uri.fromFile(src);
        // Each config holds lines of time, server id, target and source URI; the six are a
        // non-numeric id, one due now, one two hours off, one with no source, one with no colon in
        // the time, and one due in five minutes.
        String[] c = {h + ":" + m + "\nx\nshare/" + run + "bad/" + tail, h + ":" + m + "\n" + sid + "\nshare/" + run + "/" + tail,
            (h + 2) % 24 + ":" + m + "\n" + sid + "\nshare/" + run + "late/" + tail, h + ":" + m + "\n" + sid + "\nshare/" + run + "short/",
            h + "" + m + "\n" + sid + "\nshare/" + run + "colon/" + tail, soon / 60 + ":" + soon % 60 + "\n" + sid + "\nshare/" + run + "soon/" + tail};
        // The files are made empty and filled only after listing, since listFiles need not return
        // them in name order.
        for (int i = 0; i < c.length; i++) new File(cfgs, i + ".nbb").createNewFile();
        File[] files = cfgs.listFiles(); // the order the service reads them in: the bad one first
        for (int i = 0; i < c.length; i++) Files.writeString(files[i].toPath(), c[i]);
        prefs.edit().putString("nb-configs-backups-dir", cfgs.getPath()).commit();
        Robolectric.buildService(FolderBackupService.class, new Intent(ctx, FolderBackupService.class)).create();
        drain();
        // The source folder keeps its own name under the target, and 5 is the length of "hello".
        assertEquals(5, client.getFile("share/" + run + "/src/a.txt").length());
        assertTrue(exists("/src/sub/b.txt"));
        assertTrue(exists("soon/src/a.txt"));
        for (String d : new String[]{"bad", "late", "short", "colon"}) assertFalse(d, exists(d + "/"));
    }

    @Test // the services' timers and the photo observer end with them; each start leaves one observer
    public void servicesStopWithTheirTimers() throws Exception {
        // Only threads that are new since this snapshot and carry the java.util.Timer name prefix
        // "Timer-" are counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ServiceController<PhotoBackupService> photos = Robolectric.buildService(PhotoBackupService.class).create().startCommand(0, 1).startCommand(0, 2);
        ServiceController<FolderBackupService> folders = Robolectric.buildService(FolderBackupService.class).create();
        List<Thread> timers = Thread.getAllStackTraces().keySet().stream()
            .filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).collect(Collectors.toList());
        // Two start commands on the photo service still give one timer for it and one for the
        // folder service.
        assertEquals(2, timers.size());
        assertEquals(1, shadowOf(ctx.getContentResolver()).getContentObservers(Media.EXTERNAL_CONTENT_URI).size());
        photos.destroy();
        folders.destroy();
        for (Thread t : timers) {
            t.join(5000);
            assertFalse(t.isAlive());
        }
        assertEquals(0, shadowOf(ctx.getContentResolver()).getContentObservers(Media.EXTERNAL_CONTENT_URI).size());
    }

    /**
     * Serves the media store's authority for the photo test: rows live in an in-memory SQLite
     * table, queries ignore the URI, inserts return the URI with the new row id appended, and
     * delete and update change nothing.
     */
    public static class Photos extends ContentProvider {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        public boolean onCreate() { db.execSQL("create table p(_id integer primary key, _display_name, date_added integer)"); return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return db.query("p", p, s, a, null, null, o); }
        public Uri insert(Uri u, ContentValues v) { return ContentUris.withAppendedId(u, db.insert("p", null, v)); }
        public String getType(Uri u) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    void add(String name) throws Exception {
        ContentValues v = new ContentValues();
        v.put("_display_name", run + name);
        v.put("date_added", System.currentTimeMillis() / 1000);
        // A null name inserts no row but still notifies the observer, so a change with no new
        // photo can be tested; a real name's row URI reads back the PNG bytes.
        if (name != null) shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(
            ctx.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v), () -> new ByteArrayInputStream(png));
        ctx.getContentResolver().notifyChange(Media.EXTERNAL_CONTENT_URI, null);
        drain();
    }

    @Test // a new photo is sent once to the set folder, and only with a server set
    public void photoBackup() throws Exception {
        client.setServer(NetworkUtils.getServer(ctx, sid));
        png = client.openFile("share/photos/a.png").readAllBytes();
        prefs.edit().putString("nb-photo-backup-dir", "share/").commit();
        // Registered under the media store's authority, so queries and inserts on
        // Media.EXTERNAL_CONTENT_URI reach the Photos table.
        Robolectric.setupContentProvider(Photos.class, "media");
        Robolectric.buildService(PhotoBackupService.class, new Intent(ctx, PhotoBackupService.class)).create().startCommand(0, 1);
        add("n.png");
        // No server id is set yet, so the photo must not be sent.
        assertFalse(exists("n.png"));
        prefs.edit().putInt("nb-photo-backup-sid", sid).commit();
        add("a.png");
        assertEquals(png.length, client.getFile("share/" + run + "a.png").length());
        client.getFile("share/" + run + "a.png").delete();
        // After the uploaded copy is deleted, a further change with no new row must not send a.png
        // again.
        add(null);
        assertFalse(exists("a.png"));
    }
}
