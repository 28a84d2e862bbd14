package com.syvorio.jigsawgenius.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import com.syvorio.jigsawgenius.CloudMessagingBase;
import com.syvorio.jigsawgenius.DataSingletons;
import com.syvorio.jigsawgenius.EntitlementManager;

import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The host's part for runs of the server sync under Robolectric. WorkManager (with its constraint
 * trackers) and the user-data manager are process statics that keep the application of the test
 * that first asked for them (its database, its connectivity service): those of another application
 * are dropped, so they are built again on this one, as a process start does; messaging and
 * entitlements are always dropped. The device's network is connected and validated (Robolectric's
 * is connected only), which WorkManager's CONNECTED constraint asks for from API 26.
 */
public final class SyncRun {
    private SyncRun() {
    }

    public static void freshProcess(Application app) throws Exception {
        // This is null before WorkManager is first initialized, and then nothing needs to be
        // dropped.
        WorkManagerImpl work = WorkManagerImpl.getInstance();
        // Instances are dropped only when they are bound to another application. Those built on
        // this application are kept.
        if (work != null && work.getApplicationContext() != app) {
            DataSingletons.clear(WorkManagerImpl.class, "sDelegatedInstance", "sDefaultInstance");
            DataSingletons.clear(Trackers.class, "sInstance");
        }
        // The manager's instance and its context are private, so they are reached by reflection.
        Field manager = UserDataManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        Field context = UserDataManager.class.getDeclaredField("appContext");
        context.setAccessible(true);
        // The manager is cleared only when its appContext is a different application. This
        // compares identity.
        if (manager.get(null) != null && context.get(manager.get(null)) != app) {
            manager.set(null, null);
        }
        // Messaging and entitlements are dropped on every call, whichever application built them.
        DataSingletons.clear(CloudMessagingBase.class, "instance");
        DataSingletons.clear(EntitlementManager.class, "instance");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Both INTERNET and VALIDATED are needed. Robolectric's network on its own reports only
        // that it is connected.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }
}
