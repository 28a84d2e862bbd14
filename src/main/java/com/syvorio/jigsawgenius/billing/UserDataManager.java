/*
 * Queues background jobs that sync an account's purchases, puzzle progress, events and messaging
 * registration with a remote server, and applies the replies to local preferences. A process-wide
 * singleton watches the app's foreground lifecycle and drives a main-thread handler. On start it
 * schedules a delayed progress query and a 30-second heartbeat that may enqueue messaging work; on
 * stop it clears the handler's pending work. The enqueue methods pack their input into WorkManager
 * Data, and the nested workers rebuild a JSON body from preferences plus the shared identity set,
 * post it, and turn the server code into success, retry or failure. Successful replies update
 * account, coin and progress preferences, and can reschedule a progress query and an audit through
 * the same handler.
 */
package com.syvorio.jigsawgenius.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.syvorio.jigsawgenius.ApplicationBase;
import com.syvorio.jigsawgenius.CutterRegistry;
import com.syvorio.jigsawgenius.EventLog;
import com.syvorio.jigsawgenius.PrefsProvider;
import com.syvorio.jigsawgenius.PuzzleProgressStore;
import com.syvorio.jigsawgenius.R;
import com.syvorio.jigsawgenius.AppVariant;
import com.syvorio.jigsawgenius.UserStore;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.HttpClient;
import util.StringUtils;
import util.TimeUtils;

/**
 * The annotation marks the manager's own methods for the main thread; the nested workers run on
 * WorkManager's background threads instead.
 */
@MainThread
public final class UserDataManager implements DefaultLifecycleObserver, Handler.Callback {

    /**
     * Period of the self-rescheduling message 1 in handleMessage, and also the first delay after
     * onStart.
     */
    private static final long heartbeatInterval = TimeUtils.seconds(30);
    /**
     * Delay before the progress query that onStart posts.
     */
    private static final long progressStartDelay = TimeUtils.seconds(15);
    private static final long progressMaxDelay = TimeUtils.minutes(30);
    private static final long messagingMinDelay = TimeUtils.minutes(5);
    private static final long messagingMaxDelay = TimeUtils.minutesFloat(30.0F);
    /**
     * Shared across threads: addIdentity writes it on the caller's thread and every BaseWorker
     * reads it on a worker thread, so each access locks on the set itself.
     */
    private static final Set<Identity> identities = new HashSet<>();
    /**
     * It is volatile so that the double-checked lock in getInstance never exposes a half-built
     * instance to another thread.
     */
    private static volatile UserDataManager instance = null;
    private final Context appContext;
    /**
     * Built with 0 and progressMaxDelay; onStart asks it whether to schedule the progress query,
     * and onStop resets it.
     */
    private final TimeUtils.Throttle progressThrottle = new TimeUtils.Throttle(0L, progressMaxDelay);
    /**
     * Consulted on each heartbeat to decide whether enqueueMessaging runs.
     */
    private final TimeUtils.Throttle messagingThrottle = new TimeUtils.Throttle(messagingMinDelay, messagingMaxDelay);
    /**
     * Kept as fields so removeCallbacks can match the same Runnable object that was posted; a
     * fresh method reference would be a different object and would not be found.
     */
    private final Runnable auditRunnable = this::runAudit;
    private final Runnable progressRunnable = this::runProgressQuery;
    /**
     * Bound to the main looper with this as its callback, so the posted runnables and the
     * heartbeat messages always run on the main thread.
     */
    private final Handler handler;
    /**
     * Empty list handed to audits started from runAudit, which then send a single chunk with no
     * purchases.
     */
    final JSONArray noPurchases = new JSONArray();

    /**
     * Keeps only the application context, so the singleton never holds an activity, then
     * subscribes to the process lifecycle to receive onStart and onStop.
     */
    private UserDataManager(@NonNull Context context) {
        this.appContext = context.getApplicationContext();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        this.handler = new Handler(Looper.getMainLooper(), this);
    }

    /**
     * Copies the non-blank strings of a JSON array into an unmodifiable list; null or empty input
     * gives the shared empty list. For ["a", "", " ", "b"] the result is ["a", "b"].
     */
    private static List<String> nonBlankStrings(JSONArray in) {
        // An anonymous ArrayList subclass, presized to the array length, fills itself in its
        // initializer block.
        return (in == null || in.length() == 0) ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<String>(in.length()) {{
            for (int k = 0, n = in.length(); k < n; ++k) {
                if (StringUtils.isNotBlank(in.optString(k))) {
                    add(in.optString(k));
                }
            }
        }});
    }

    /**
     * Used by PurchasesWorker to turn the reply arrays into lists of tokens and product ids.
     */
    private static List<String> toStringList(@Nullable JSONArray arr) {
        return nonBlankStrings(arr);
    }

    /**
     * Double-checked locking: the unsynchronized read skips the lock once the instance exists, and
     * the second check inside the lock stops two racing callers from both constructing one.
     */
    public static UserDataManager getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (UserDataManager.class) {
                if (instance == null) {
                    instance = new UserDataManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Handler task. It drops any other pending copy, then queues the progress query only when
     * preference pAcId holds a non-blank account id; before that it does nothing.
     */
    private void runProgressQuery() {
        handler.removeCallbacks(progressRunnable);
        final SharedPreferences prefs = PrefsProvider.get(appContext);
        if (StringUtils.isBlank(prefs.getString("pAcId", ""))) {
            return;
        }
        enqueueProgressQuery();
    }

    /**
     * Applies the same account-id guard as runProgressQuery, then starts an audit with no request
     * id, the stored install market (default "google") and an empty purchase list.
     */
    private void runAudit() {
        handler.removeCallbacks(auditRunnable);
        final SharedPreferences prefs = PrefsProvider.get(appContext);
        if (StringUtils.isBlank(prefs.getString("pAcId", ""))) {
            return;
        }
        // A null requestId makes enqueuePurchaseChunks name the chain with a random UUID, so each
        // audit forms its own chain.
        enqueueAudit(null, StringUtils.nullToEmpty(prefs.getString("pInstallMarket", "google")), noPurchases);
    }

    /**
     * Ignores a blank source or token. Identity equality covers source, flag and token, so
     * re-adding an identical identity changes nothing; only a new one reposts the progress query
     * at once, whose request body then carries the larger identity set.
     */
    public void addIdentity(@NonNull String source, boolean isAnonymous, @NonNull String token) {
        if (StringUtils.isBlank(source) || StringUtils.isBlank(token)) {
            return;
        }
        final boolean added;
        // Locked because workers read the same set while they build request bodies.
        synchronized (identities) {
            added = identities.add(new Identity(source, isAnonymous, token));
        }
        if (added) {
            handler.removeCallbacks(progressRunnable);
            handler.post(progressRunnable);
        }
    }

    /**
     * Splits a purchase history into chunks of about maxPayloadBytes characters and enqueues one
     * PurchasesWorker per chunk under a single unique name, so the chunks run in order. Only the
     * last chunk carries auditComplete true.
     */
    private void enqueuePurchaseChunks(@NonNull String action,
                                       @Nullable String requestId,
                                       @NonNull String market,
                                       @NonNull JSONArray purchaseHistory) {

        // The limit counts characters in the builder and is checked before each purchase is
        // appended.
        final int maxPayloadBytes = 6 * 1024;

        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // With a request id the chain is named "processPurchase:<id>" or "processAudit:<id>", so
        // repeated calls for one request append to the same chain; without one, a random UUID
        // keeps the chain separate.
        final String baseTag = StringUtils.isNotBlank(requestId)
                ? (action + ":" + requestId)
                : (action + ":" + java.util.UUID.randomUUID().toString());

        final StringBuilder payloadBuilder = new StringBuilder();
        int idx = 0;
        while (true) {
            payloadBuilder.setLength(0);
            payloadBuilder.append("{\"purchases\":[");
            boolean first = true;
            // A chunk closes once its text reaches the limit or the input runs out. Null or
            // non-object entries are skipped but still consume an index. With 20 entries of 500
            // characters, 12 entries bring the length to 6025, which is under 6144, so a 13th is
            // added; the remaining 7 go in a second chunk.
            while (idx < purchaseHistory.length() && payloadBuilder.length() < maxPayloadBytes) {
                final JSONObject purchase = purchaseHistory.optJSONObject(idx++);
                if (purchase != null) {
                    if (!first) {
                        payloadBuilder.append(',');
                    }
                    first = false;
                    payloadBuilder.append(purchase.toString());
                }
            }
            // An empty history still produces exactly one job, carrying {"purchases":[]} with
            // auditComplete true.
            payloadBuilder.append("]}");
            final Data data = new Data.Builder()
                    .putString("action", action)
                    .putString("requestId", StringUtils.nullToEmpty(requestId))
                    .putString("market", market)
                    .putString("payload", payloadBuilder.toString())
                    .putBoolean("auditComplete", idx >= purchaseHistory.length())
                    .build();

            // Requires a network connection and backs off exponentially from 5 minutes after a
            // retry; the action is also the job's tag.
            final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PurchasesWorker.class)
                    .setInputData(data)
                    .setConstraints(constraints)
                    .addTag(action)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                    .build();

            // Chunks share one unique work chain, each appended after the previous one.
            WorkManager
                    .getInstance(appContext)
                    .enqueueUniqueWork(baseTag,
                            ExistingWorkPolicy.APPEND,
                            request);
            // The loop ends after the chunk that consumed the last index.
            if (idx >= purchaseHistory.length()) {
                break;
            }
        }
    }

    /**
     * Heartbeat: message 1 reschedules itself every heartbeatInterval, and each beat enqueues
     * messaging work only when messagingThrottle allows. Calling removeMessages first keeps a
     * single pending beat even when onStart has also sent one.
     */
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        switch (msg.what) {
            case 1:
                handler.removeMessages(1);
                if (messagingThrottle.shouldRun()) {
                    enqueueMessaging();
                }
                handler.sendEmptyMessageDelayed(1, heartbeatInterval);
                return true;
        }
        // Any other message code is left unhandled.
        return false;
    }

    /**
     * Runs when the app process comes to the foreground. The progress query is posted with a
     * 15-second delay only when progressThrottle allows, and the heartbeat chain starts.
     */
    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        if (progressThrottle.shouldRun()) {
            handler.removeCallbacks(progressRunnable);
            handler.postDelayed(progressRunnable, progressStartDelay);
        }
        handler.sendEmptyMessageDelayed(1, heartbeatInterval);
    }

    /**
     * Resets progressThrottle and drops every pending runnable and message on the handler. This
     * ends the heartbeat and any queued progress query or audit until the next onStart.
     */
    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        progressThrottle.reset();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Queues a progress query with the stored market. The fixed unique name with REPLACE means a
     * newer query supersedes one still pending, so at most one is kept.
     */
    public void enqueueProgressQuery() {
        final SharedPreferences prefs = PrefsProvider.get(appContext);
        final Data data = new Data.Builder()
                .putString("market", prefs.getString("pInstallMarket", "google"))
                .putString("action", "queryProgress")
                .build();
        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ProgressWorker.class)
                .setInputData(data)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                .addTag("queryProgress")
                .build();
        WorkManager
                .getInstance(appContext)
                .enqueueUniqueWork("queryProgress",
                        ExistingWorkPolicy.REPLACE,
                        request);
    }

    /**
     * Queues one event report. It uses a plain enqueue with no unique name, so every call becomes
     * its own job even for repeated events. A null detail is sent as an empty string.
     */
    public void enqueueEvent(@NonNull String eventType,
                             @Nullable String eventDetails,
                             int coinsEarned) {
        final SharedPreferences prefs = PrefsProvider.get(appContext);
        final Data data = new Data.Builder()
                .putString("market", prefs.getString("pInstallMarket", "google"))
                .putString("action", "recordEvent")
                .putString("eventType", eventType)
                .putString("eventDetails", StringUtils.nullToEmpty(eventDetails))
                .putInt("coinsEarned", coinsEarned)
                .build();
        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(EventWorker.class)
                .setInputData(data)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                .addTag("recordEvent")
                .build();
        WorkManager
                .getInstance(appContext)
                .enqueue(request);
    }

    /**
     * Audit and purchase differ only in the action string the chunks carry; the reply for either
     * goes through PurchasesWorker.processResponse.
     */
    public void enqueueAudit(@Nullable String requestId,
                             @Nullable String market,
                             @NonNull JSONArray purchaseHistory) {
        enqueuePurchaseChunks("processAudit", requestId, market, purchaseHistory);
    }

    public void enqueuePurchase(@Nullable String requestId,
                                @Nullable String market,
                                @NonNull JSONArray purchaseHistory) {
        enqueuePurchaseChunks("processPurchase", requestId, market, purchaseHistory);
    }

    /**
     * Queues a progress upload for one puzzle. Blank ids or a negative picture number are logged
     * and dropped.
     */
    public void enqueueProgress(@NonNull String cutterID,
                                @NonNull String uid,
                                int pictureNumber,
                                boolean isRotation,
                                boolean puzzleWasCompleted,
                                boolean initialDelay) {
        final SharedPreferences prefs = PrefsProvider.get(appContext);
        if (StringUtils.isBlank(cutterID) || StringUtils.isBlank(uid)
                || pictureNumber < 0) {
            Log.e("UserDataManager", "recordProgress: invalid fields supplied");
            return;
        }
        final Data data = new Data.Builder()
                .putString("market", prefs.getString("pInstallMarket", "google"))
                .putString("action", "recordProgress")
                .putString("cutterId", cutterID)
                .putString("uid", uid)
                .putInt("pictureNumber", pictureNumber)
                .putBoolean("rotation", isRotation)
                .putBoolean("puzzleComplete", puzzleWasCompleted)
                .build();
        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ProgressWorker.class)
                .setInputData(data)
                .setConstraints(constraints)
                .setInitialDelay(initialDelay ? 0L : 1L, TimeUnit.MINUTES)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                .addTag("recordProgress")
                .build();
        // The unique name identifies one puzzle and rotation mode, such as "c1-u7-4-false". With
        // REPLACE, only the newest pending upload per puzzle is kept, while uploads for different
        // puzzles queue side by side.
        final String tag = cutterID + "-" + uid + "-" + pictureNumber
                + (isRotation ? "-true" : "-false");
        WorkManager
                .getInstance(appContext)
                .enqueueUniqueWork(tag,
                        ExistingWorkPolicy.REPLACE,
                        request);
    }

    /**
     * Does nothing until the UserStore reports ready. The job has empty input because
     * MessagingWorker reads its payload from UserStore when it runs, not when it is enqueued.
     */
    public void enqueueMessaging() {
        final UserStore userStore = UserStore.getInstance(appContext);
        if (!userStore.isReady()) {
            return;
        }
        final Data data = new Data.Builder().build();
        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MessagingWorker.class)
                .setInputData(data)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                .addTag("logMessaging")
                .build();
        final WorkManager workManager = WorkManager.getInstance(appContext);
        // REPLACE under one name keeps at most one messaging job, so repeated heartbeats while
        // offline do not pile them up.
        workManager.enqueueUniqueWork("logMessaging", ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * Groups action names for BaseWorker.processResponse, which skips rescheduling a progress
     * query or an audit when the reply names an action of that group.
     */
    private abstract static class ActionSets {
        private static final Set<String> progressActions = new HashSet<String>() {{
            add("recordProgress");
            add("queryProgress");
        }};
        private static final Set<String> purchaseActions = new HashSet<String>() {{
            add("processPurchase");
            add("processAudit");
        }};

        private static Set<String> purchaseActions() {
            return purchaseActions;
        }

        private static Set<String> progressActions() {
            return progressActions;
        }
    }

    /**
     * Shared request path for the workers that use the main server endpoint. Subclasses add a
     * payload to buildRequestBody in doWork, call sendRequest, and override processResponse while
     * calling super, as all three here do, so account and coin state is applied first.
     */
    public abstract static class BaseWorker extends Worker {

        /**
         * Retry ceiling that sendRequest compares with getRunAttemptCount; it also caps a
         * server-supplied retryHint.
         */
        int maxAttempts = 10;

        /**
         * Posted to the main handler by processResponse because it is marked for the UI thread;
         * does nothing when ApplicationBase.current() is null.
         */
        @UiThread
        private static void reportFirstUsed(long fStamp) {
            ApplicationBase application = ApplicationBase.current();
            if (application != null) {
                application.recordFirstUsed(fStamp);
            }
        }

        public BaseWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        /**
         * Builds the common request fields from stored preferences, the job's market and action,
         * and a snapshot of the identity set keyed by source. A JSONException is printed, and the
         * partly filled object is still returned.
         */
        public JSONObject buildRequestBody() {
            final SharedPreferences prefs = PrefsProvider.get(getApplicationContext());
            final JSONObject result = new JSONObject();
            final JSONObject identitiesJson;
            // The lock covers only the conversion, so addIdentity waits as briefly as possible.
            synchronized (UserDataManager.identities) {
                identitiesJson = Identity.toJsonObject(UserDataManager.identities);
            }
            final Data data = getInputData();
            try {
                result
                        .put("accountId", prefs.getString("pAcId", ""))
                        .put("protocolVersion", 1)
                        .put("connectCount", prefs.getInt("pConnectCount", 0))
                        .put("savePoint", prefs.getInt("pSavePoint", 0))
                        .put("market", data.getString("market"))
                        .put("appName", AppVariant.JIGSAW_GENIUS.name())
                        .put("appVersion", 120)
                        .put("firstUsedDate", prefs.getLong("pFirstUsed", 0L))
                        .put("action", data.getString("action"))
                        .put("identities", identitiesJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Posts the body and maps the reply to a WorkManager result. getRunAttemptCount starts at
         * 0, so a 200 reply with a non-zero resultCode retries on runs 0 to 10 and fails on run
         * 11.
         */
        public final Result sendRequest(@NonNull JSONObject requestBody) {
            final String action = StringUtils.nullToEmpty(getInputData().getString("action"));
            try {
                // A stopped worker fails before making any network call.
                if (isStopped()) {
                    return Result.failure();
                }
                final JSONObject response = HttpClient
                        .post("https://api.example/shop-v4/php/user-manager.php?platform=android", requestBody.toString(), false);
                final int serverResponseCode = response.optInt("serverResponse");
                if (serverResponseCode == 200) {
                    final JSONObject jResponse = response.optJSONObject("response");
                    // A missing response object counts as -1, so only an explicit resultCode of 0
                    // is a success.
                    if ((jResponse == null ? -1 : jResponse.optInt("resultCode", -1)) == 0) {
                        processResponse(jResponse);
                        return Result.success();
                    }
                    return (getRunAttemptCount() > maxAttempts) ? Result.failure() : Result.retry();
                }
                // For a 503, min(retryHint, maxAttempts) caps the server's hint. A hint of 3
                // retries runs 0 to 3 and fails run 4; a missing hint falls back to 10.
                if (serverResponseCode == 503) {
                    final int maxAttempts = Math.min(response.optInt("retryHint", this.maxAttempts), this.maxAttempts);
                    return (getRunAttemptCount() > maxAttempts) ? Result.failure() : Result.retry();
                }
                // Any other code fails at once without a retry; toString(2) pretty-prints the
                // reply for the log.
                Log.e("UserDataManager", "ProcessRequest for " + action + ": failed - " + response.toString(2));
                return Result.failure();
            } catch (JSONException e) {
                Log.e("UserDataManager", "ProcessRequest for " + action + ": Json error - " + e.getMessage());
                return Result.failure();
            }
        }

        /**
         * Applies account state from a successful reply, and ignores a reply without accountId.
         * Changes are collected in one lazily created editor and applied once, so an unchanged
         * reply writes nothing.
         */
        public void processResponse(@NonNull JSONObject response) {
            final String acId = response.optString("accountId");
            if (!acId.isEmpty()) {
                final Context appContext = getApplicationContext();
                final SharedPreferences prefs = PrefsProvider.get(appContext);
                final UserDataManager udm = UserDataManager.getInstance(appContext);

                boolean newConnection = true;

                final String currentAcId = StringUtils.nullToEmpty(prefs.getString("pAcId", ""));
                // A new or changed account id is recorded in the event log, with a different
                // message for a first assignment than for a reset.
                if (!acId.equals(currentAcId)) {
                    EventLog eventLog = EventLog.getInstance(appContext);
                    if (currentAcId.isEmpty()) {
                        eventLog.log(EventLog.Entry.Severity.INFO, appContext.getString(R.string.event_set_account_id, acId));
                    } else {
                        eventLog.log(EventLog.Entry.Severity.INFO, appContext.getString(R.string.event_reset_account_id, acId));
                    }
                }
                final int currentConnectCount = prefs.getInt("pConnectCount", 0);
                final int connectCount = response.optInt("connectCount", 0);

                SharedPreferences.Editor editor = null;
                // A reply counts as a new connection when its account id or connect count differs
                // from the stored one; that flag later triggers the rescheduling below.
                if (!acId.equals(currentAcId) || connectCount != currentConnectCount) {
                    editor = prefs.edit();
                    editor
                            .putString("pAcId", acId)
                            .putInt("pConnectCount", connectCount);
                } else {
                    newConnection = false;
                }

                try {
                    // getInt throws when either coin field is missing, so the coins are updated
                    // only when both are present.
                    final int coinsEarned = response.getInt("coinsEarned");
                    final int coinsSpent = response.getInt("coinsSpent");
                    // The default is the reply value plus one, so a missing stored value never
                    // matches and the first reply is always written. A reply of 40 compared with
                    // an absent preference reads 41 and writes 40.
                    if (coinsEarned != prefs.getInt("pCoinsEarned", coinsEarned + 1)
                            || coinsSpent != prefs.getInt("pCoinsSpend", coinsSpent + 1)) {
                        if (editor == null) {
                            editor = prefs.edit();
                        }
                        editor
                                .putInt("pCoinsEarned", coinsEarned)
                                .putInt("pCoinsSpend", coinsSpent);
                    }
                } catch (JSONException e) {
                    Log.e("UserDataManager", "processValidResponse: " + e.getMessage());
                }

                // -1 marks a missing field, so the stored save point, and likewise the
                // completed-puzzle count, changes only when the reply carries a different value.
                final int savePoint = response.optInt("savePoint", -1);
                if (savePoint != -1 && savePoint != prefs.getInt("pSavePoint", -1)) {
                    if (editor == null) {
                        editor = prefs.edit();
                    }
                    editor.putInt("pSavePoint", savePoint);
                }

                final int countOfCompletedPuzzles = response.optInt("countOfCompletedPuzzles", -1);
                if (countOfCompletedPuzzles != -1 && countOfCompletedPuzzles != prefs.getInt("pCountOfCompletedPuzzles", -1)) {
                    if (editor == null) {
                        editor = prefs.edit();
                    }
                    editor.putInt("pCountOfCompletedPuzzles", countOfCompletedPuzzles);
                }

                if (editor != null) {
                    // apply updates the in-memory preferences at once, so the runnables posted
                    // below already see the new pAcId when they check it.
                    editor.apply();
                }
                // On a new connection, a progress query and an audit are each posted 10 ms later
                // on the main thread, replacing any pending copy. A reply naming a progress action
                // posts no further query, and a reply naming a purchase action posts no further
                // audit.
                if (newConnection) {
                    final String action = response.optString("action", "");
                    if (!ActionSets.progressActions().contains(action)) {
                        udm.handler.removeCallbacks(udm.progressRunnable);
                        udm.handler.postDelayed(udm.progressRunnable, 10L);
                    }
                    if (!ActionSets.purchaseActions().contains(action)) {
                        udm.handler.removeCallbacks(udm.auditRunnable);
                        udm.handler.postDelayed(udm.auditRunnable, 10L);
                    }
                }
                // A positive firstUsedDate is handed to the application on the main thread.
                final long fStamp = response.optLong("firstUsedDate", 0L);
                if (fStamp > 0L) {
                    udm.handler.post(() -> reportFirstUsed(fStamp));
                }
            }
        }
    }

    /**
     * Sends one purchase chunk built by enqueuePurchaseChunks and passes the reply on to
     * BillingManager.
     */
    public static final class PurchasesWorker extends BaseWorker {

        public PurchasesWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @NonNull
        @Override
        public Result doWork() {
            try {
                final Data data = getInputData();
                // A missing payload becomes an empty object; invalid JSON in it ends the run as a
                // failure without a retry.
                final String payloadStr = StringUtils.orDefault(data.getString("payload"), "{}");
                final JSONObject payload = new JSONObject(payloadStr);
                return sendRequest(buildRequestBody()
                        .put("auditComplete", data.getBoolean("auditComplete", false))
                        .put("requestId", StringUtils.nullToEmpty(data.getString("requestId")))
                        .put("payload", payload));
            } catch (JSONException e) {
                Log.e("UserDataManager", "PurchasesWorker:doWork: - JSON Exception");
            }
            return Result.failure();
        }

        /**
         * After the shared account handling, passes the request id, the completion flag and the
         * non-blank consumable tokens and owned product ids to BillingManager. A missing array
         * becomes an empty list.
         */
        @Override
        public void processResponse(@NonNull JSONObject response) {
            super.processResponse(response);
            final Context appContext = getApplicationContext();
            String requestId = response.optString("requestId");
            boolean auditComplete = response.optBoolean("auditComplete", false);
            List<String> consumableTokens = toStringList(response.optJSONArray("consumableTokens"));
            List<String> ids = toStringList(response.optJSONArray("ownedProducts"));
            final BillingManager billingManager = BillingManager.getInstance(appContext);
            billingManager.handlePurchaseUpdate(requestId, auditComplete, consumableTokens, ids);
        }
    }

    /**
     * Handles both progress actions: recordProgress uploads one puzzle's saved state, while
     * queryProgress sends an empty payload and takes its results from the reply's puzzleStates.
     */
    public static final class ProgressWorker extends BaseWorker {

        public ProgressWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @NonNull
        @Override
        public Result doWork() {
            final Context appContext = getApplicationContext();
            final Data data = getInputData();
            JSONObject update;
            try {
                update = new JSONObject();
                // The inputs come from enqueueProgress; the defaults apply only when a field is
                // missing.
                if ("recordProgress".equals(data.getString("action"))) {
                    String cutterId = StringUtils.nullToEmpty(data.getString("cutterId"));
                    String uid = StringUtils.nullToEmpty(data.getString("uid"));
                    int pictureNumber = data.getInt("pictureNumber", -1);
                    boolean isRotation = data.getBoolean("rotation", false);
                    boolean puzzleComplete = data.getBoolean("puzzleComplete", false);
                    CutterRegistry cutterRegistry = CutterRegistry.getInstance(appContext);
                    CutterRegistry.Cutter cutter = cutterRegistry.find(cutterId);
                    // An unknown cutter id fails the job for good rather than retrying it.
                    if (cutter == null) {
                        Log.e("UserDataManager", "ProgressWorker: failed to find cutter with ID - " + cutterId);
                        return Result.failure();
                    }
                    // Coins are credited only for a completed puzzle, using the cutter's own
                    // amount.
                    int coinsEarned = puzzleComplete ? cutter.coinsFor(appContext) : 0;
                    // Saved progress lives in a preferences file named by the uid, under the
                    // cutter's key; "{}" is used when nothing is stored.
                    SharedPreferences pg = appContext.getSharedPreferences(uid, Context.MODE_PRIVATE);
                    String puzzleState = pg.getString(cutter.prefKey(uid, pictureNumber, isRotation), "{}");
                    update
                            .put("cutterId", cutterId)
                            .put("uid", uid)
                            .put("pictureNumber", pictureNumber)
                            .put("rotation", isRotation)
                            .put("puzzleComplete", puzzleComplete)
                            .put("puzzleState", puzzleState)
                            .put("coinsEarned", coinsEarned);
                }
                return sendRequest(buildRequestBody().put("payload", update));
            } catch (JSONException e) {
                Log.e("UserDataManager", "ProgressWorker:doWork: JSON exception encountered");
            }
            return Result.failure();
        }

        /**
         * Writes the puzzle states from the reply into per-uid preferences, then updates
         * PuzzleProgressStore in one batch.
         */
        @Override
        public void processResponse(@NonNull JSONObject response) {
            super.processResponse(response);
            final Context appContext = getApplicationContext();
            if (response.has("puzzleStates")) {
                final JSONArray puzzleStates = response.optJSONArray("puzzleStates");
                if (puzzleStates != null && puzzleStates.length() > 0) {
                    List<PuzzleProgressStore.Entry> updateEntries = new ArrayList<>();
                    CutterRegistry cutterRegistry = CutterRegistry.getInstance(appContext);
                    String uid = null;
                    SharedPreferences.Editor editor = null;
                    for (int k = 0; k < puzzleStates.length(); ++k) {
                        JSONObject state = puzzleStates.optJSONObject(k);
                        if (state != null) {
                            String cutterId = state.optString("cutterId");
                            String uidN = state.optString("uid");
                            int pictureNumber = state.optInt("pictureNumber", -1);
                            boolean isRotation = state.optBoolean("rotation", false);
                            boolean puzzleComplete = state.optBoolean("puzzleComplete", false);
                            String puzzleState = state.optString("puzzleState", "{}");
                            // Entries with blank ids, a negative picture number or an unknown
                            // cutter are skipped and are not reported to PuzzleProgressStore.
                            if (StringUtils.isBlank(cutterId) || StringUtils.isBlank(uidN) || pictureNumber < 0) {
                                continue;
                            }
                            CutterRegistry.Cutter cutter = cutterRegistry.find(cutterId);
                            if (cutter == null) {
                                continue;
                            }
                            // Uses one editor per run of equal uids: a change of uid applies the
                            // previous editor before opening the next file. Entries grouped by uid
                            // therefore cost one apply per group; interleaved uids still work but
                            // apply more often.
                            if (!uidN.equals(uid)) {
                                if (editor != null) {
                                    editor.apply();
                                }
                                uid = uidN;
                                editor = appContext.getSharedPreferences(uid, Context.MODE_PRIVATE).edit();
                            }
                            String key = cutter.prefKey(uid, pictureNumber, isRotation);
                            // A completed puzzle drops its saved state and sets a flag under the
                            // uid followed by the picture number; uid "u7" and picture 4 give the
                            // key "u74".
                            if (puzzleComplete) {
                                String completedKey = uid + pictureNumber;
                                editor
                                        .remove(key)
                                        .putBoolean(completedKey, true);
                            } else {
                                // An empty "{}" state removes the saved key and is then reported
                                // as complete, the same as a finished puzzle.
                                if ("{}".equals(puzzleState)) {
                                    editor.remove(key);
                                    puzzleComplete = true;
                                } else {
                                    editor.putString(key, puzzleState);
                                }
                            }
                            // The entry carries the inverse of puzzleComplete, so finished or
                            // emptied puzzles are reported with false.
                            updateEntries.add(new PuzzleProgressStore.Entry(uid, pictureNumber, !puzzleComplete));
                        }
                    }
                    // Applies the editor of the last uid group, which the loop itself never
                    // applies.
                    if (editor != null) {
                        editor.apply();
                    }
                    if (!updateEntries.isEmpty()) {
                        PuzzleProgressStore.getInstance(appContext).update(updateEntries);
                    }
                }
            }
        }
    }

    /**
     * Sends an event queued by enqueueEvent; any JSON error fails the job without a retry. Its
     * processResponse only runs the shared account handling.
     */
    public static final class EventWorker extends BaseWorker {

        public EventWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @NonNull
        @Override
        public Result doWork() {
            final Data data = getInputData();
            JSONObject jRequest;
            try {
                jRequest = new JSONObject()
                        .put("eventType", data.getString("eventType"))
                        .put("eventDetails", data.getString("eventDetails"))
                        .put("coinsEarned", data.getInt("coinsEarned", 0));
                return sendRequest(buildRequestBody().put("payload", jRequest));
            } catch (JSONException e) {
                return Result.failure();
            }
        }

        @Override
        public void processResponse(@NonNull JSONObject response) {
            super.processResponse(response);
        }
    }

    /**
     * Posts the UserStore's JSON to a second endpoint without going through BaseWorker, so no
     * account fields or identities are attached.
     */
    public static final class MessagingWorker extends Worker {

        int maxAttempts = 10;

        public MessagingWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @NonNull
        @Override
        public Result doWork() {
            try {
                if (isStopped()) {
                    return Result.failure();
                }
                final UserStore userStore = UserStore.getInstance(getApplicationContext());
                final JSONObject payload = userStore.toJson();
                // No payload means there is nothing to register, and the job ends as a success.
                if (payload == null) {
                    return Result.success();
                }
                final JSONObject requestPacket = new JSONObject()
                        .put("dataType", "cmRegistration")
                        .put("data", payload);
                final JSONObject result = HttpClient
                        .post("https://api.example/shop-v4/php/data-receiver.php?platform=android", requestPacket.toString(), false);
                final int serverResponseCode = result.optInt("serverResponse");
                if (serverResponseCode == 200) {
                    final JSONObject jResponse = result.optJSONObject("response");
                    if ((jResponse == null ? -1 : jResponse.optInt("resultCode", -1)) == 0) {
                        return Result.success();
                    }
                    // The retry ceiling matches BaseWorker.sendRequest, but each retry first calls
                    // userStore.markRetry.
                    if (getRunAttemptCount() > maxAttempts) {
                        return Result.failure();
                    }
                    userStore.markRetry();
                    return Result.retry();
                }
                if (serverResponseCode == 503) {
                    // As in sendRequest, the server's retryHint is capped at maxAttempts.
                    final int retryLimit = Math.min(result.optInt("retryHint", maxAttempts), maxAttempts);
                    if (getRunAttemptCount() > retryLimit) {
                        return Result.failure();
                    }
                    // Retry
                    userStore.markRetry();
                    return Result.retry();
                }
                Log.e("UserDataManager", "ProcessRequest for MessagingWorker: failed - " + result.toString(2));
                return Result.failure();
            } catch (JSONException e) {
                Log.e("UserDataManager", "ProcessRequest for MessagingWorker: Json error - " + e.getMessage());
            }
            return Result.failure();
        }
    }

    /**
     * One sign-in identity, sent with every BaseWorker request. Value equality over all three
     * fields lets the shared HashSet drop duplicates in addIdentity.
     */
    private static final class Identity {

        private final String source;
        private final boolean anonymous;
        private final String token;

        public Identity(String source, boolean anonymous, String token) {
            this.source = source;
            this.anonymous = anonymous;
            this.token = token;
        }

        /**
         * Builds an object keyed by source. Two identities with the same source but a different
         * token or flag collide, and the one iterated last wins, in an order HashSet leaves
         * undefined. Entries that fail to convert are skipped.
         */
        public static JSONObject toJsonObject(Collection<Identity> identities) {
            JSONObject result = new JSONObject();
            for (Identity identity : identities) {
                try {
                    final JSONObject identityObj = identity.toJson();
                    if (identityObj != null) {
                        result.put(identity.source, identityObj);
                    }
                } catch (JSONException ignored) {
                }
            }
            return result;
        }

        /**
         * Returns null on a JSONException, and toJsonObject skips such entries.
         */
        public JSONObject toJson() {
            try {
                final JSONObject result = new JSONObject()
                        .put("source", source)
                        .put("isAnonymous", anonymous)
                        .put("token", token);
                return result;
            } catch (JSONException e) {
                Log.e("UserDataManager", "Identity:toJson() error -" + e);
                return null;
            }
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) {
                return true;
            }
            // Uses an exact class match rather than instanceof.
            if (obj != null && Identity.class == obj.getClass()) {
                final Identity that = (Identity) obj;
                return source.equals(that.source) && token.equals(that.token) && anonymous == that.anonymous;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, which keeps HashSet lookups
            // consistent.
            return Objects.hash(source, anonymous, token);
        }
    }

}
