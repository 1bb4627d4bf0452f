/*
 * Saves a server row into the "networks" table of the app's "networkbrowser" database so tests can
 * open it, creating the table first if it is missing. The shorter overloads fill in the default
 * address, the nickname "Test Server" and the password "secret123".
 */
package testsupport;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/** The Samba server that scripts/with-samba.sh starts on loopback, saved as a row of the networks table. */
public class TestServer {
    private static final String PORT = System.getenv().getOrDefault("SMB_TEST_PORT", "445");
    public static final String ADDRESS = PORT.equals("445") ? "127.0.0.1" : "127.0.0.1:" + PORT;

    public static int save(Context context, String nickname, String password) {
        return save(context, ADDRESS, nickname, password);
    }

    public static int save(Context context, String address, String nickname, String password) {
        // Each call opens its own handle and closes it after the insert.
        SQLiteDatabase db = context.openOrCreateDatabase("networkbrowser", Context.MODE_PRIVATE, null);
        db.execSQL("create table if not exists networks(_id integer primary key, server_ip varchar, server_domain varchar,"
                + " server_username varchar, server_password varchar, server_nickname varchar)");
        ContentValues row = new ContentValues();
        row.put("server_ip", address);
        row.put("server_domain", "");
        row.put("server_username", "tester");
        row.put("server_password", password);
        row.put("server_nickname", nickname);
        // insert returns the new row's id, or -1 if the insert fails.
        int id = (int) db.insert("networks", null, row);
        db.close();
        return id;
    }

    public static int save(Context context) {
        return save(context, "Test Server", "secret123");
    }
}
