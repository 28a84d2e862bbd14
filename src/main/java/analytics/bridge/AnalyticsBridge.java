/*
 * Adapts an AppMeasurementSdk to the AnalyticsConnector interface as one lazily created shared
 * instance. getInstance checks its inputs, then builds the SDK once under a class lock, passing a
 * bundle that may carry the data-collection default, and wraps it. logEvent and setUserProperty
 * forward to the SDK only when the b_2 checks accept the origin, name and payload. Anything
 * rejected is dropped without an error.
 */
package analytics.bridge;

import android.content.Context;
import android.os.Bundle;

import app.AnalyticsSubscriber;
import app.AppInfo;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.measurement.zzff;
import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.analytics.connector.internal.b_2;

import events.EventRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsBridge implements AnalyticsConnector {
    final AppMeasurementSdk appMeasurement;
    final Map listeners;
    
    /**
     * Volatile so that a thread seeing a non-null value in the unlocked check of getInstance also
     * sees a fully constructed bridge.
     */
    private static volatile AnalyticsConnector instance;

    AnalyticsBridge(AppMeasurementSdk appMeasurement) {
        // Fails fast on null, so appMeasurement is never null in the forwarding methods.
        Preconditions.checkNotNull(appMeasurement);
        this.appMeasurement = appMeasurement;
        this.listeners = new ConcurrentHashMap<>();
    }


    public static AnalyticsConnector getInstance(AppInfo appId,
                                                 Context context,
                                                 EventRegistry eventRegistry) {
        Preconditions.checkNotNull(appId);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(eventRegistry);
        Preconditions.checkNotNull(context.getApplicationContext());
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two racing callers from both creating an SDK.
        if (instance == null) {
            synchronized (AnalyticsBridge.class) {
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    // The data-collection flag is added only when appId reports one. Otherwise the
                    // bundle is passed on empty.
                    if (appId.hasDataCollection()) {
                        eventRegistry.register(
                                AnalyticsSubscriber.class, Runnable::run, event -> {
                                    throw null;
                                }
                        );
                        bundle.putBoolean("dataCollectionDefaultEnabled", appId.isDataCollectionEnabled());
                    }
                    instance = new AnalyticsBridge(zzff.s(context, null, null, null, bundle).p());
                }
            }
        }
        return instance;
    }

    @Override
    public void logEvent(String origin, String name, Bundle bundle) {
        // A null bundle is replaced by an empty one, so the checks and the extra put below always
        // have an object to work on.
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (b_2.c(origin) && b_2.b(name, bundle) && b_2.a(origin, name, bundle)) {
            // This one origin and name pair gets an extra long entry before forwarding. The
            // caller's bundle is changed in place.
            if ("clx".equals(origin) && "_ae".equals(name)) {
                bundle.putLong("_r", 1L);
            }
            this.appMeasurement.a(origin, name, bundle);
        }
    }

    @Override
    public void setUserProperty(String origin, String name, Object value) {
        // Both checks must pass. Otherwise the property is dropped with no error.
        if (b_2.c(origin) && b_2.d(origin, name)) {
            this.appMeasurement.b(origin, name, value);
        }
    }
}
