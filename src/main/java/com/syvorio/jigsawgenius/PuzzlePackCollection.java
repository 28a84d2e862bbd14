/*
 * Holds the app's in-memory list of puzzle packs, ordered and enriched with metadata from the
 * Catalogue, and sends one listener snapshot copies on the main thread. startDiscovery scans the
 * pack directory once on IO threads, opens each .zip, drops unreadable and archived packs, sorts
 * the rest into a local list, then publishes them and signals readiness. importPack, removePacks
 * and reloadCatalogue change the list afterwards. Changes to the list and its change time happen
 * under one lock, and listener updates go through a short debounced post to the main looper.
 */
package com.syvorio.jigsawgenius;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.util.FileUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class PuzzlePackCollection {
    private static volatile PuzzlePackCollection instance;
    /**
     * Sentinel returned by the discovery map step for packs to skip; it is filtered out by
     * identity.
     */
    private static final PuzzlePack emptyPack = new PuzzlePack.EmptyPuzzlePack();

    /**
     * Set by the first startDiscovery call so that later calls return at once.
     */
    private boolean started = false;
    /**
     * Set on the main thread after discovery completes; until then setListener and
     * setReadyCallback only store their argument.
     */
    private volatile boolean ready = false;
    private volatile PackListener listener = null;
    private volatile ReadyCallback readyCallback = null;

    /**
     * Guarded by lock and kept in pack order by insertSorted and refreshAll.
     */
    private final ArrayList packs = new ArrayList();
    private Date lastChanged = new Date();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable, so removeCallbacks can cancel a pending dispatch before a new one is
     * posted.
     */
    private final Runnable dispatchRunnable = () -> dispatch();

    private final Object lock = new Object();
    private final SharedPreferences prefs;
    private final File packDir;
    /**
     * Day-precision format used to round a file time down to local midnight.
     */
    private final SimpleDateFormat dateFormat;

    interface PackListener {
        void onChanged(ArrayList list, Date date);
    }

    public interface ReadyCallback {
        void onReady();
    }

    private PuzzlePackCollection(Context context) {
        prefs = context.getSharedPreferences("PhasedTiming", 0);
        packDir = FileUtils.getDirectory(context, "ThemePacks");
        dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    private void scheduleDispatch() {
        // Debounces: a change within 5 ms of another cancels the earlier post, so three quick
        // addPack calls produce one onChanged with the final list.
        mainHandler.removeCallbacks(dispatchRunnable);
        mainHandler.postDelayed(dispatchRunnable, 5L);
    }

    private void dispatch() {
        synchronized (lock) {
            if (listener != null) {
                // Runs on the main thread. The listener receives a copy but is called while lock
                // is held, so a slow listener also delays writers.
                ArrayList arr = new ArrayList(packs);
                listener.onChanged(arr, lastChanged);
            }
        }
    }

    private void addPack(PuzzlePack pack) {
        synchronized (lock) {
            insertSorted(pack, packs);
            lastChanged = new Date();
        }
        // With no listener set, no dispatch is posted; the change shows up in the next dispatch
        // instead.
        if (listener != null) {
            scheduleDispatch();
        }
    }

    private void addAllPacks(ArrayList arr) {
        synchronized (lock) {
            // Appends without sorting or refreshing metadata, because the discovered list arrives
            // already sorted and refreshed by insertSorted. No dispatch is posted here; the caller
            // schedules one.
            packs.addAll(arr);
            lastChanged = new Date();
        }
    }

    private void refreshMetadata(PuzzlePack pack) {
        Catalogue cat = Catalogue.instance;
        ThemePack theme = cat.getPack(pack.uid);
        // Packs without a catalogue entry keep the metadata they were opened with.
        if (theme == null) return;

        pack.pictureCount = theme.getPictureCount();
        pack.promoType = theme.getAppType();
        pack.hidePictures = theme.hidesPictures();
        pack.name = theme.getName();

        // Promo packs take their order from the catalogue's promo rank, while other packs get
        // phase timing instead.
        if (pack.isPromo()) {
            pack.pictureIndex = theme.getGalleryFrequency();
            pack.setSortOrder(cat.getPromoRank(pack.getUid()));
        } else {
            if (theme.isDynamicPhased()) {
                try {
                    String uid = pack.getUid();
                    // 0 means no start has been stored yet for this uid.
                    long start = prefs.getLong(uid, 0L);
                    if (start == 0L) {
                        String dateStr = dateFormat.format(new Date(pack.lastModified));
                        // The format/parse round trip drops the time of day: a file changed at
                        // 15:42 local time gets a start at 00:00 local time of that day. The value
                        // is stored, so later runs reuse it even if the file time changes.
                        start = dateFormat.parse(dateStr).getTime();
                        prefs.edit().putLong(uid, start).apply();
                    }
                    pack.phasedStartDate = start;
                } catch (ParseException e) {
                    // A parse failure leaves the pack with a start of 0.
                    pack.phasedStartDate = 0L;
                }
            } else {
                pack.phasedStartDate = theme.getPhasedStart();
            }
            pack.phasePeriod = theme.getPhasePeriod();
            pack.phasePeriodDays = theme.getPhaseMultiplier();
        }
    }

    private void insertSorted(PuzzlePack pack, ArrayList list) {
        // Removing first turns a re-add of an equal pack into a replacement rather than a
        // duplicate.
        list.remove(pack);
        refreshMetadata(pack);
        int i = 0;
        // Linear scan to the first element the pack is not ordered after; the pack goes in front
        // of it, so among equal orders the newest insert comes first. Example: with orders [1, 3,
        // 3, 5], a new 3 lands at index 1.
        while (i < list.size() && pack.compareOrder((PuzzlePack) list.get(i)) > 0) {
            i++;
        }
        list.add(i, pack);
    }

    public static PuzzlePack findPackIn(List list, String uid) {
        // Linear search that returns the first pack with the uid, or null.
        for (Object obj : list) {
            PuzzlePack pack = (PuzzlePack) obj;
            if (pack.uid.equals(uid)) {
                return pack;
            }
        }
        return null;
    }

    public static PuzzlePackCollection getInstance(Context context) {
        // Double-checked creation; only the first caller's context is used.
        if (instance == null) {
            synchronized (PuzzlePackCollection.class) {
                if (instance == null) {
                    instance = new PuzzlePackCollection(context);
                }
            }
        }
        return instance;
    }

    private Observable loadPackFiles(File dir) {
        return Observable.create((ObservableEmitter<File> emitter) -> {
            // Only names ending in ".zip" are listed. A null result, which occurs when the
            // directory cannot be read, completes the stream with no items.
            String[] names = dir.list((d, name) -> name.endsWith(".zip"));
            if (names != null) {
                // Promo packs are emitted after the regular packs
                Arrays.sort(names, (a, b) -> {
                    boolean aPromo = a.startsWith("promo");
                    boolean b2 = b.startsWith("promo");
                    // Ties return 0 and Arrays.sort on objects is stable, so order inside each
                    // group follows dir.list, which has no fixed order.
                    if (aPromo == b2) return 0;
                    return aPromo ? 1 : -1;
                });
                for (String name : names) {
                    File f = new File(dir, name);
                    emitter.onNext(f);
                }
            }
            emitter.onComplete();
        });
    }

    private void refreshAll(ArrayList list, Catalogue cat) {
        // Created lazily, so all new start dates in one pass are written with a single apply.
        SharedPreferences.Editor editor = null;
        long start;
        for (Object obj : list) {
            PuzzlePack pack = (PuzzlePack) obj;

            // Applies the same rules as refreshMetadata to every pack, but batches the preference
            // writes.
            ThemePack theme = cat.getPack(pack.uid);
            if (theme == null) continue;

            pack.pictureCount = theme.getPictureCount();
            pack.promoType = theme.getAppType();
            pack.hidePictures = theme.hidesPictures();
            pack.name = theme.getName();

            if (pack.isPromo()) {
                pack.pictureIndex = theme.getGalleryFrequency();
                pack.setSortOrder(cat.getPromoRank(pack.getUid()));
            } else {
                if (theme.isDynamicPhased()) {
                    try {
                        String uid = pack.getUid();
                        start = prefs.getLong(uid, 0L);
                        if (start == 0L) {
                            String dateStr = dateFormat.format(new Date(pack.lastModified));
                            start = dateFormat.parse(dateStr).getTime();
                            if (editor == null) {
                                editor = prefs.edit();
                            }
                            editor.putLong(uid, start);
                        }
                        pack.phasedStartDate = start;
                    } catch (ParseException e) {
                        pack.phasedStartDate = 0L;
                    }
                } else {
                    pack.phasedStartDate = theme.getPhasedStart();
                }
                pack.phasePeriod = theme.getPhasePeriod();
                pack.phasePeriodDays = theme.getPhaseMultiplier();
            }
        }
        if (editor != null) {
            editor.apply();
        }
        // Re-sorts with the packs' natural ordering after metadata, including the sort order, has
        // changed.
        Collections.sort(list);
    }

    void setListener(PackListener listener) {
        this.listener = listener;
        // If discovery has not finished, the first dispatch comes from its onComplete instead.
        if (listener != null && ready) {
            scheduleDispatch();
        }
    }

    public void setReadyCallback(ReadyCallback callback) {
        this.readyCallback = callback;
        if (this.readyCallback != null && ready) {
            // When already ready, the callback runs right away on the caller's thread; otherwise
            // markReady calls it on the main thread when discovery finishes.
            this.readyCallback.onReady();
        }
    }

    public boolean importPack(String uid, File file) {
        PuzzlePack pack = PuzzlePack.open(file);
        if (pack == null) {
            Log.w("PuzzlePackCollection", "discover: Failed to load pack from " + file.getName());
            return false;
        }
        // A pack whose embedded uid differs from the requested one is rejected and not added.
        if (!pack.uid.equals(uid)) {
            Log.w("PuzzlePackCollection", "discover: UID from pack does not match catalogue, error found in " + file.getName());
            return false;
        }
        // Replaces any equal pack already in the list.
        addPack(pack);
        return true;
    }

    public PuzzlePack getPack(String uid) {
        synchronized (lock) {
            Iterator it = packs.iterator();
            while (it.hasNext()) {
                PuzzlePack pack = (PuzzlePack) it.next();
                // uid must not be null, since it is the receiver of equals.
                if (uid.equals(pack.uid)) {
                    return pack;
                }
            }
            return null;
        }
    }

    public List getPacks() {
        synchronized (lock) {
            return new ArrayList(packs);
        }
    }

    public void reloadCatalogue() {
        Catalogue cat = Catalogue.instance;
        synchronized (lock) {
            // Re-applies catalogue data to every pack and re-sorts. A dispatch is posted even with
            // no listener, and dispatch then does nothing.
            refreshAll(packs, cat);
            lastChanged = new Date();
        }
        scheduleDispatch();
    }

    public void removePacks(List removed) {
        synchronized (lock) {
            // Removal uses equals; the files are deleted only after the lock is released and the
            // dispatch is posted.
            packs.removeAll(removed);
            lastChanged = new Date();
        }
        scheduleDispatch();

        for (Object obj : removed) {
            PuzzlePack pack = (PuzzlePack) obj;
            pack.delete();
        }
    }

    public void startDiscovery() {
        if (!started) {
            started = true;
            // With no pack directory nothing is scanned and ready is never set, so ready callbacks
            // never fire.
            if (packDir != null) {
                final ArrayList found = new ArrayList();

                // Listing and opening run on IO threads, and the observer receives items one at a
                // time, so the local found list needs no lock.
                loadPackFiles(packDir)
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .map(f -> {
                            PuzzlePack p = PuzzlePack.open((File) f);
                            // Unreadable files and archived packs map to the sentinel; archived
                            // ones are deleted from disk first.
                            if (p == null) {
                                return emptyPack;
                            }
                            if (p.isArchived()) {
                                p.delete();
                                p = emptyPack;
                            }
                            return p;
                        })
                        .filter(p -> p != emptyPack)
                        .subscribe(new Observer() {
                            @Override
                            public void onSubscribe(Disposable subscription) {
                            }

                            public void onPackLoaded(PuzzlePack pack) {
                                // Sorting into the local list also refreshes catalogue metadata
                                // before the pack is published.
                                PuzzlePackCollection.this.insertSorted(pack, found);
                            }

                            @Override
                            public void onNext(Object obj) {
                                onPackLoaded((PuzzlePack) obj);
                            }

                            @Override
                            public void onError(Throwable t) {
                                // Errors are only logged. ready is not set after an error, so
                                // stored ready callbacks are not called.
                                Log.e("PuzzlePackCollection", "runDiscovery:onError - " + t);
                            }

                            private void markReady() {
                                PuzzlePackCollection.this.ready = true;
                                if (readyCallback != null) {
                                    readyCallback.onReady();
                                }
                            }

                            @Override
                            public void onComplete() {
                                // Publishes all found packs at once, then schedules the 5 ms
                                // dispatch and posts markReady, which runs on the main thread.
                                PuzzlePackCollection.this.addAllPacks(found);
                                PuzzlePackCollection.this.scheduleDispatch();
                                mainHandler.post(() -> markReady());
                            }
                        });
            }
        }
    }
}
