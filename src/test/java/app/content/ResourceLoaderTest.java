/*
 * Runs one ResourceLoader sync against a local GameServer whose directory tree lists a plain file
 * and one whose path climbs out of its directory. It checks that only the plain file is copied
 * into the mirrored folder, while the climbing one is reported as a failed copy and never written.
 * Before each test the server is started and its base URL is set as the server setting the loader
 * reads. The listener marks the end of the sync, and the test waits for that by sleeping and
 * draining the main looper.
 */
package app.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.FileUtils;
import app.util.NetUtils;
import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ResourceLoaderTest {
    private GameServer server;

    @Before
    public void startServer() throws Exception {
        // A new server each test, so the contexts added below live only on this instance.
        server = new GameServer();
        server.start();
        System.setProperty(NetUtils.SERVER_SETTING, server.getBaseUrl());
    }

    @After
    public void stopServer() {
        // The system property outlives the test in the same JVM, so it is cleared before the
        // server it points to goes away.
        System.clearProperty(NetUtils.SERVER_SETTING);
        server.stop();
    }

    @Test
    public void refusesATreeEntryThatEscapesItsDirectory() throws Exception {
        // A tree naming one plain file and one that climbs out of its directory, and a server
        // that hands out bytes for any file asked for.
        server.addContext("/shop-v4/php/get-directory-tree.php", exchange -> GameServer.send(exchange,
                "application/json", ("{\"directories\":[{\"name\":\"json\",\"fileList\":["
                        + "{\"name\":\"plain.json\",\"lastModified\":1},"
                        + "{\"name\":\"../escaped.json\",\"lastModified\":1}]}]}").getBytes(StandardCharsets.UTF_8)));
        server.addContext("/shop-v4/", exchange -> GameServer.send(exchange, "application/json",
                "{}".getBytes(StandardCharsets.UTF_8)));

        Context context = RuntimeEnvironment.getApplication();
        List<String> copied = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        // A one-element array lets the anonymous listener set the flag. An error and a completion
        // both end the wait, so a failed sync shows up at the first assertion instead of as a
        // hang.
        boolean[] done = {false};
        ResourceLoader loader = new ResourceLoader(context, new String[] {"json"}, "");
        loader.listener = new ResourceLoader.SyncListener() {
            public void onSyncStarted() { }
            public void onSyncError(Throwable e) { done[0] = true; }
            public void onSyncComplete() { done[0] = true; }
            public void onCopyFailed(String localPath, String directoryName, String reason) { failed.add(localPath); }
            public void onFileCopied(String localPath, String directoryName) { copied.add(localPath); }
            public void onDeleteFailed(String localPath, String directoryName, String reason) { }
            public void onFileDeleted(String localPath, String directoryName) { }
        };

        loader.startSync();
        // Up to 200 rounds of 25 ms, about five seconds; idling the main looper each round lets
        // anything the loader posts to the main thread run.
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue("sync finished", done[0]);
        // Json/../escaped.json would resolve into this base folder, the one that holds Json/, so
        // its absence there shows the entry was not written.
        File base = FileUtils.getDirectory(context, null);
        assertEquals(List.of("plain.json"), copied);
        assertTrue(new File(base, "Json/plain.json").isFile());
        // The refused entry is reported through onCopyFailed under its name as the tree gave it.
        assertEquals(List.of("../escaped.json"), failed);
        assertFalse(new File(base, "escaped.json").exists());
    }
}
