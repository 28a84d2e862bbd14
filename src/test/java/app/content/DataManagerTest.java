package app.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.syvorio.jigsawgenius.AppRun;
import com.syvorio.jigsawgenius.Catalogue;
import com.syvorio.jigsawgenius.PuzzlePack;
import com.syvorio.jigsawgenius.PuzzlePackCollection;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.util.FileUtils;
import app.util.NetUtils;
import server.GameServer;

/**
 * The content sync as the app runs it: DataManager starts when the process comes to the
 * foreground and mirrors the stand-in server. DataManager and the pack collection are process
 * singletons, so the offline start and the recovery are one run.
 */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {
    private GameServer server;
    private ActivityController<Activity> activity;

    @After
    public void stopSyncAndServer() {
        // The process goes to the background, which stops DataManager's ticks.
        if (activity != null) {
            // The one-second idle runs the work the lifecycle change posts on the main looper.
            activity.pause().stop().destroy();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // server is still null if the test ended before starting it.
        AppRun.stopServer(server);
    }

    @Test
    public void offlineStartSetsTheOfflineFlagThenALaterSyncInstallsTheServersPacks() throws Exception {
        // Nothing listens on a port just closed.
        int closedPort;
        // Port 0 lets the system pick a free port. Try-with-resources closes it before the URL is
        // set.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The app's first sync goes to the dead port and fails.
        System.setProperty(NetUtils.SERVER_SETTING, "http://127.0.0.1:" + closedPort);

        Context context = RuntimeEnvironment.getApplication();
        DataManager dataManager = DataManager.getInstance(context);
        AppRun.startProcess();
        // An activity brings the process to the foreground, which starts the sync.
        activity = Robolectric.buildActivity(Activity.class).setup();

        // DataManager times its resource syncs by the wall clock, which runs at its own pace here,
        // so the retry after going offline comes after 20 real seconds.
        assertTrue("offline flag", AppRun.runUntil(() -> dataManager.flags.hasFlags(256), 20));
        // While offline, the data is never reported ready.
        assertFalse(dataManager.flags.isReady());

        // Started only after the offline flag is seen, so the first attempt is sure to have
        // failed.
        server = AppRun.startServer();
        PuzzlePackCollection collection = PuzzlePackCollection.getInstance(context);

        // Catalogue loaded from assets does not count here. Only the server's catalogue plus the
        // installed pack ends the wait, which may take up to 90 seconds.
        assertTrue("synced", AppRun.runUntil(() -> dataManager.flags.isReady()
                && Catalogue.instance != null && !Catalogue.instance.isLoadedFromAssets()
                && collection.getPack("shapes_1") != null, 90));

        // The catalogue is the server's copy, mirrored into Json/.
        assertTrue(new File(FileUtils.getDirectory(context, "Json"), "catalogue.json").isFile());
        assertNotNull(Catalogue.instance.getPack("shapes_1"));
        // Flag 256 clears once a sync succeeds.
        assertFalse("online again", dataManager.flags.hasFlags(256));
        // The entitled pack's zip is in ThemePacks and the collection lists it with its pictures.
        assertTrue(new File(FileUtils.getDirectory(context, "ThemePacks"), "shapes-1.zip").isFile());
        PuzzlePack pack = collection.getPack("shapes_1");
        // The served shapes_1 pack has 3 pictures, and index 0 is the first one.
        assertEquals(3, pack.getPictureCount());
        assertEquals("Red circle", pack.getPictureName(0));
    }
}
