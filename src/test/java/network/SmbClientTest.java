package network;

import static org.junit.Assert.*;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jcifs.smb.SmbAuthException;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class SmbClientTest {
    @Test
    public void listsWithEachProtocol() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int id = TestServer.save(context);
        for (boolean[] mode : new boolean[][]{{true, false}, {false, false}, {false, true}}) {
            SmbClient client = new SmbClient(mode[0], mode[1], null);
            client.setServer(NetworkUtils.getServer(context, id));
            StringBuilder names = new StringBuilder();
            for (RemoteFile f : client.listFiles("")) names.append(f.getPath()).append(' ');
            for (RemoteFile f : client.listFiles("share/photos/")) names.append(f.getPath()).append(' ');
            System.out.println(names);
            assertTrue(names.toString().contains("share/photos/a.png"));
        }
        SmbClient client = new SmbClient(false, false, null);
        client.setServer(NetworkUtils.getServer(context, TestServer.save(context, "bad", "wrong")));
        assertThrows(SmbAuthException.class, () -> client.listFiles("share/"));
    }
}
