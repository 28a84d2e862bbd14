/*
 * Queues account, progress, event, purchase and cloud-messaging requests to a server through
 * WorkManager, and applies successful replies to shared preferences, the favourites store and
 * billing. One process-wide instance observes the app lifecycle: each start may schedule a delayed
 * progress query and begins a repeating main-thread message that periodically sends pending
 * messaging data, and each stop clears everything queued on that handler. The public enqueue
 * methods pack values into network-constrained one-time work requests; the nested workers rebuild
 * a JSON payload through BaseWorker.buildPayload, post it with processRequest and, on resultCode
 * 0, call processResponse. A reply whose account or connect count differs from the stored one
 * posts the query and audit runnables back onto the main handler, so responses can schedule
 * further requests. The static identity set is sent with each request built by BaseWorker.
 */
package com.syvorio.jigsawgenius.services;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.syvorio.jigsawgenius.billing.BillingManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.syvorio.jigsawgenius.ApplicationBase;
import com.syvorio.jigsawgenius.CloudMessagingBase;
import com.syvorio.jigsawgenius.FavouritesStore;
import com.syvorio.jigsawgenius.CutterCollection;
import com.syvorio.jigsawgenius.AppConfig;
import com.syvorio.jigsawgenius.PreferenceDefaults;
import com.syvorio.jigsawgenius.R;
import com.syvorio.jigsawgenius.Notifier;

import app.util.DateTimeUtils;
import app.util.NetUtils;
import app.util.RateLimiter;
import app.util.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Custom management of the messages passed to and from the server API.
// Uses WorkManager to guarantee that actions are completed without compromising user experience.
// This class is a Singleton as there should only ever be one instance present.
public final class UserDataManager implements DefaultLifecycleObserver, Handler.Callback {
    private static final String LOG_TAG = "UserDataManager";
    /**
     * Passed whole to enqueueAudit by runInstallAudit, which splits it into batches; it is read
     * directly from this shared array, so whatever it holds when the audit runs is what gets sent.
     */
    final JSONArray pendingPurchases; //Purchases sent with each install audit
    private final Context appContext;
    /**
     * volatile is required by the double-checked locking in getInstance, so another thread never
     * sees a reference to a partly constructed instance.
     */
    private static volatile UserDataManager instance;
    /**
     * Period of the repeating message 1 chain (30 seconds); the messageGate decides which of these
     * ticks actually enqueue messaging work.
     */
    private static final long messageDelayMs = DateTimeUtils.secondsToMillis(30);
    /**
     * Bound to the main looper, so the query runnable, audit runnable, message 1 and the firstUsed
     * post all run on the main thread, even when posted from a worker thread.
     */
    private final Handler handler;
    /**
     * tick() decides whether onStart schedules a query; onStop calls reset() on it.
     */
    private final RateLimiter startGate; //Prevents spamming on rapid minimise/restore events
    /**
     * Both runnables are stored once because removeCallbacks matches by object identity; a fresh
     * method reference at each call site would not be the same object and would never be removed.
     */
    private final Runnable queryRunnable = this::runQueryProgress;
    private final Runnable auditRunnable = this::runInstallAudit;
    private static final long startGateIntervalMs = DateTimeUtils.minutesToMillis(30);
    /**
     * Delay before the first query after a start that passes the start gate.
     */
    private static final long postStartDelayMs = DateTimeUtils.secondsToMillis(15);

    private static final long messageGateIntervalMs = DateTimeUtils.floatMinutesToMillis(30);
    private static final long messageGateDelayMs = DateTimeUtils.minutesToMillis(5);
    /**
     * Built with a 5 minute delay and a 30 minute interval; only handleMessage ticks it.
     */
    private final RateLimiter messageGate; //Limits configureable frequency of cloud message updates
    /**
     * Static, so worker threads reach it through getIdentities; every read and write synchronizes
     * on the set itself, as addIdentity and buildPayload do.
     */
    private static final Set<Identity> identities = new HashSet<>(); //All the Identity objects collected

    // Thread safe initialisation to ensure only one instance of class will ever exist when singleton requested
    public static UserDataManager getInstance(Context context) {
        if (instance == null) {
            synchronized (UserDataManager.class) {
                if (instance == null) {
                    instance = new UserDataManager(context);
                }
            }
        }
        return instance;
    }

    private UserDataManager(Context context) {
        startGate = new RateLimiter(0L, startGateIntervalMs);
        pendingPurchases = new JSONArray();
        messageGate = new RateLimiter(messageGateDelayMs, messageGateIntervalMs);

        // Only the application context is kept, so passing an Activity does not keep that Activity
        // alive for the life of the singleton.
        appContext = context.getApplicationContext();
        handler = new Handler(Looper.getMainLooper(), this);
        // Registering with the process lifecycle makes onStart and onStop follow the whole app,
        // not a single screen. An app already started calls onStart at once, so the handler comes first.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    // Adds a user identification token to the identities array. Triggers a queryProgress event if needed
    public void addIdentity(@NonNull String source, boolean isAnonymous, @NonNull String token) {
        if (!Strings.isNullOrEmpty(source) && !Strings.isNullOrEmpty(token)) {
            boolean isNew;
            synchronized (identities) {
                isNew = identities.add(new Identity(source, isAnonymous, token));
            }
            if (isNew) {
                handler.removeCallbacks(queryRunnable);
                handler.post(queryRunnable);
            }
        }
    }


    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        if (startGate.tick()) {
            // Send query request on first connect, then release after start gate interval. Throttles queries
            // after a rapid minimise / restore.
            handler.removeCallbacks(queryRunnable);
            handler.postDelayed(queryRunnable, postStartDelayMs);
        }
        // Trigger Message sending to occur at configured intervals if cloud messaging enabled.
        handler.sendEmptyMessageDelayed(1, messageDelayMs);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // Resets the start gate
        startGate.reset();
        // Drops any pending callbacks and messages in the handler
        handler.removeCallbacksAndMessages(null);
    }

    // Normalise a JSONArray to a list of non empty strings
    private static List<String> nonBlankStrings(JSONArray source) {
        if (source != null && source.length() != 0) {
            int size = source.length();
            List<String> list;
            list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                if (Strings.isNotEmpty(source.optString(i))) {
                    list.add(source.optString(i));
                }
            }
            return Collections.unmodifiableList(list);
        }
        return Collections.emptyList();
    }

    /**
     * Package-level entry point used by PurchasesWorker for the ownedProducts and consumableTokens
     * arrays.
     */
    static List<String> toStringList(JSONArray source) {
        return nonBlankStrings(source);
    }

    /**
     * These static accessors let the static nested workers reach the singleton's handler and the
     * exact runnable objects, which removeCallbacks needs.
     */
    static Handler getHandler(UserDataManager manager) {
        return manager.handler;
    }

    static Runnable getAuditRunnable(UserDataManager manager) {
        return manager.auditRunnable;
    }

    static Runnable getQueryRunnable(UserDataManager manager) {
        return manager.queryRunnable;
    }

    /**
     * Returns the live set, not a copy; callers must synchronize on it while reading.
     */
    static Set<Identity> getIdentities() {
        return identities;
    }

    // Purchases are split into batches of roughly 6KB, each sent by its own work request.
    private void enqueueWork(@NonNull String action, String requestId, String market, @NonNull JSONArray purchases) {
        // Every batch, like every request built in this class, waits for a connected network
        // before WorkManager runs it.
        Constraints constraints =  new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        // All batches share one unique work sequence and are appended to it.
        // The caller may supply the request id, otherwise a random one is used.
        String batchId;
        // Reusing a requestId gives the same unique work name, so later batches append to a chain
        // that may already exist for that id.
        if (Strings.isNotEmpty(requestId)) {
            batchId = action + ":" + requestId;
        } else {
            batchId = action + ":" + UUID.randomUUID().toString();
        }
        int i = 0;
        StringBuilder sb = new StringBuilder();
        do {
            sb.setLength(0);
            sb.append("{\"purchases\":[");
            boolean hasPurchases = false;
            // Length is measured before adding the next object, so the limit bounds when a batch
            // stops growing, not its final size.
            while ((i < purchases.length()) && (sb.length() < (6 * 1024))) {
                JSONObject json = purchases.optJSONObject(i);
                if (json != null) {
                    if (hasPurchases)
                        sb.append(',');
                    sb.append(json.toString());
                    hasPurchases = true;
                }
                i++;
            }
            sb.append("]}");
            // auditComplete is true only for the batch that consumed the last array entry, so the
            // server can tell the final batch of a sequence.
            Data inputData = new Data.Builder()
                    .putString("action", action)
                    .putString("requestId", Strings.nullToEmpty(requestId))
                    .putString("market", market)
                    .putString("payload", sb.toString())
                    .putBoolean("auditComplete", !(i < purchases.length()))
                    .build();

            OneTimeWorkRequest purchaseRequest = new OneTimeWorkRequest.Builder(PurchasesWorker.class)
                    .setInputData(inputData)
                    .setConstraints(constraints)
                    .addTag(action)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5L, TimeUnit.MINUTES)
                    .build();

            // APPEND runs batches one after another in enqueue order; under WorkManager's APPEND
            // rules, if an earlier batch in the chain fails or is cancelled, the batches appended
            // after it end the same way.
            WorkManager.getInstance(appContext).beginUniqueWork(batchId, ExistingWorkPolicy.APPEND, purchaseRequest).enqueue();
        } while (i < purchases.length());
    }

    /**
     * Same batching as enqueueAudit; only the action name differs, and that name decides in
     * processResponse which follow-up requests a reply skips.
     */
    public void enqueuePurchase(String requestId, String market, @NonNull JSONArray purchases) {
        enqueueWork("processPurchase", requestId, market, purchases);
    }

    /**
     * Called by runInstallAudit with a null requestId, which makes each audit a new unique chain
     * with a random id.
     */
    public void enqueueAudit(String requestId, String market, @NonNull JSONArray purchases) {
        enqueueWork("processAudit", requestId, market, purchases);
   }

    // Requests the stored progress for the current account
    public void enqueueQueryProgress() {
        SharedPreferences prefs = PreferenceDefaults.getPreferences(appContext);
        Data inputData = new Data.Builder()
                .putString("market", prefs.getString("pInstallMarket", "google"))
                .putString("action", "queryProgress")
                .build();
        Constraints constraints =  new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest queryRequest = new OneTimeWorkRequest.Builder(ProgressWorker.class)
                .setInputData(inputData)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5L, TimeUnit.MINUTES)
                .addTag("queryProgress")
                .build();
        WorkManager.getInstance(appContext).beginUniqueWork("queryProgress", ExistingWorkPolicy.REPLACE, queryRequest).enqueue();
    }

    /**
     * Plain enqueue with no unique name, so every event is sent as its own request and none
     * replaces another. A null eventDetails is sent as an empty string.
     */
    public void enqueueEvent(String eventType, String eventDetails, int coinsEarned) {
        SharedPreferences prefs = PreferenceDefaults.getPreferences(appContext);
        Data inputData = new Data.Builder()
                .putString("market", prefs.getString("pInstallMarket", "google"))
                .putString("action", "recordEvent")
                .putString("eventType", eventType)
                .putString("eventDetails", Strings.nullToEmpty(eventDetails))
                .putInt("coinsEarned", coinsEarned)
                .build();
        Constraints constraints =  new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        WorkRequest eventRequest = new OneTimeWorkRequest.Builder(EventWorker.class)
                .setInputData(inputData)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5L, TimeUnit.MINUTES)
                .addTag("recordEvent")
                .build();
        WorkManager.getInstance(appContext).enqueue(eventRequest);
    }

    // Sends the state of a puzzle, either at once or after a one minute delay
    public void enqueueProgress(String cutterId, String uid, int pictureNumber, boolean rotation, boolean puzzleComplete, boolean immediate) {
        SharedPreferences prefs = PreferenceDefaults.getPreferences(appContext);
        if (Strings.isNullOrEmpty(cutterId) || Strings.isNullOrEmpty(uid) || pictureNumber < 0) {
            Log.e(LOG_TAG, "recordProgress: invalid fields supplied");
            return;
        }
        Data inputData = new Data.Builder()
                .putString("market", prefs.getString("pInstallMarket", "google"))
                .putString("action", "recordProgress")
                .putString("cutterId", cutterId)
                .putString("uid", uid)
                .putInt("pictureNumber", pictureNumber)
                .putBoolean("rotation", rotation)
                .putBoolean("puzzleComplete", puzzleComplete)
                .build();
        Constraints constraints =  new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest.Builder progressBuilder = new OneTimeWorkRequest.Builder(ProgressWorker.class)
                .setInputData(inputData)
                .setConstraints(constraints);
        // A non-immediate request waits one minute before it may run.
        long delay = immediate ? 0L : 1L;
        TimeUnit unit = TimeUnit.MINUTES;
        OneTimeWorkRequest progressRequest = progressBuilder
                .setInitialDelay(delay, unit)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5L, unit)
                .addTag("recordProgress")
                .build();
        String uniqueName = cutterId + "-" + uid + "-" + pictureNumber + "-" + rotation;
        WorkManager.getInstance(appContext).beginUniqueWork(uniqueName, ExistingWorkPolicy.REPLACE, progressRequest).enqueue();
    }

    // Sends pending cloud messaging data if cloud messaging has a token waiting to be sent
    public void enqueueMessaging() {
        if (!CloudMessagingBase.getInstance(appContext).hasPendingToken())
            return;
        Data inputData = new Data.Builder().build();
        Constraints constraints =  new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest messagingRequest = new OneTimeWorkRequest.Builder(MessagingWorker.class)
                .setInputData(inputData)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5L, TimeUnit.MINUTES)
                .addTag("logMessaging")
                .build();
        WorkManager.getInstance(appContext).beginUniqueWork("logMessaging", ExistingWorkPolicy.REPLACE, messagingRequest).enqueue();
    }

    /**
     * Value type whose equals and hashCode both cover all three fields, which is what lets the
     * HashSet in identities reject exact duplicates.
     */
    private static final class Identity {
        private final String source;
        private final boolean anonymous;
        private final String token;

        public Identity(@NonNull String source, boolean anonymous, @NonNull String token) {
            this.source = source;
            this.anonymous = anonymous;
            this.token = token;
        }
        /**
         * Entries are keyed by source, so two identities sharing a source write the same key and
         * the one iterated last remains; entries whose JSON fails to build are skipped.
         */
        public static JSONObject toIdentitiesJson(@NonNull Collection<Identity> from) {
            JSONObject json = new JSONObject();
            for (Identity id : from) {
                try {
                    JSONObject identityJson = id.toJson();
                    if (identityJson != null)
                        json.put(id.source, identityJson);
                } catch (JSONException je) {
                    // ignore
                }
            }
            return json;
        }

        /**
         * Returns null when building fails; toIdentitiesJson skips null results.
         */
        public JSONObject toJson() {
            JSONObject json = null;
            try {
                json = new JSONObject()
                        .put("source", source)
                        .put("isAnonymous", anonymous)
                        .put("token", token);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Identity:toJson() error -" + e);
            }
            return json;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final Identity identity = (Identity) o;
            return (source.equals(identity.source)) && (token.equals(identity.token)) && (anonymous == identity.anonymous);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.source, this.anonymous, this.token);
        }
    }

    // Actions whose responses do not re-trigger the matching follow-up request
    private abstract static class ActionSets {
        private static final Set<String> progressActions = new HashSet<String>();
        private static final Set<String> purchaseActions = new HashSet<String>();
        static {
            progressActions.add("recordProgress");
            progressActions.add("queryProgress");

            purchaseActions.add("processPurchase");
            purchaseActions.add("processAudit");
        }
        static Set<String> getPurchaseActions() {
            return purchaseActions;
        }
        static  Set<String> getProgressActions() {
            return progressActions;
        }
    }

    /**
     * Returning false for any other what lets the Handler fall through to its own handling.
     */
    @Override
    public boolean handleMessage(Message message) {
        if (message.what != 1)
            return false;
        // Dropping any other pending message 1 keeps a single repeating chain, even if onStart
        // queued another.
        handler.removeMessages(1);

        if (messageGate.tick())
            enqueueMessaging();

        // Re-arms itself every messageDelayMs, so the chain runs until onStop clears the handler.
        handler.sendEmptyMessageDelayed(1, messageDelayMs);
        return true;
    }

    /**
     * Without a stored account id nothing is queried; processResponse stores the id and then posts
     * this runnable again.
     */
    private void runQueryProgress() {
        handler.removeCallbacks(queryRunnable);
        SharedPreferences prefs = PreferenceDefaults.getPreferences(appContext);
        String accountId = prefs.getString("pAcId", "");
        if (Strings.isNullOrEmpty(accountId))
            return;

        enqueueQueryProgress();
    }

    /**
     * Same account-id check as runInstallAudit's query counterpart; the market falls back to the
     * default market string when unset.
     */
    private void runInstallAudit() {
        handler.removeCallbacks(auditRunnable);
        SharedPreferences prefs = PreferenceDefaults.getPreferences(appContext);
        String accountId = prefs.getString("pAcId", "");
        if (Strings.isNullOrEmpty(accountId))
            return;

        String market = prefs.getString("pInstallMarket", "google");
        enqueueAudit(null, Strings.nullToEmpty(market), pendingPurchases);
    }

    @Keep
    public static final class MessagingWorker extends Worker {
        /**
         * Upper bound on retries; a server retryHint can only lower it.
         */
        int maxRetryCount = 10;

        public MessagingWorker(Context context, WorkerParameters params) {
            super(context, params);
        }

        private static final String URL_START = "https://api.example/shop-v4/php";
        @SuppressWarnings("SpellCheckingInspection")
        private static final String REF_STR_ANDR = "platform=android";

        /**
         * Builds the receiver address from the fixed base and the given query string.
         */
        String requestURL(String refString) {
            return URL_START + "/data-receiver.php?" + refString;
        }

        @NonNull
        @Override
        public Result doWork() {
            JSONObject msgJson = null;
            JSONObject response = null;
            int serverResponse;

            try {
                // Abort if worker stopped
                if (this.isStopped()) {
                    return Result.failure();
                }
                // Get current pending data to process
                Context context = getApplicationContext();
                CloudMessagingBase cloudMessaging = CloudMessagingBase.getInstance(context);
                msgJson = cloudMessaging.getPendingJson();

                // No retries if nothing to do.
                if (msgJson == null)
                    return Result.success();

                // Wrap as per server protocol
                msgJson = new JSONObject()
                        .put("dataType", "cmRegistration")
                        .put("data", msgJson);

                // Send data to server
                String url = requestURL(REF_STR_ANDR);
                msgJson = NetUtils.postJson(url, msgJson.toString(), false);
                serverResponse = msgJson.optInt("serverResponse");

                if (serverResponse != 200) {
                    // Server busy
                    if (serverResponse == 503) {
                        int maxRetriesAllowedByServer = msgJson.optInt("retryHint", maxRetryCount);
                        int maxRetries = Math.min(maxRetriesAllowedByServer, maxRetryCount);
                        if (this.getRunAttemptCount() > maxRetries) {
                            return Result.failure();
                        } else {
                            cloudMessaging.markDirty();
                            return Result.retry();
                        }
                    }
                    Log.e(LOG_TAG, "ProcessRequest for MessagingWorker: failed - " + msgJson.toString(2));
                    return Result.failure();
                }
                // Server returned a response
                response = msgJson.optJSONObject("response");
                int resultCode = -1;
                if (response != null) {
                    resultCode = response.optInt("resultCode", -1);
                }
                if (resultCode == 0) {
                    // Remove successful item and notify success
                    int referenceCode = response.optInt("reference", -1);
                    cloudMessaging.clearRetiredToken(referenceCode);
                    return Result.success();
                }

                // Server response not ok, retry
                if (this.getRunAttemptCount() > maxRetryCount) {
                    return Result.failure();
                }
                cloudMessaging.markDirty();
                return Result.retry();
            } catch (JSONException e) {
                Log.e(LOG_TAG, "ProcessRequest for MessagingWorker: Json error - " + e.getMessage());
                return Result.failure();
            }
        }
    }

    @Keep
    public static abstract class BaseWorker extends Worker {
        int maxRetryCount = 10;

        public BaseWorker(Context context, WorkerParameters params) {
            super(context, params);
        }

        /**
         * Identities are copied into JSON while holding the set's lock, so a concurrent
         * addIdentity cannot change the set mid-iteration. Market and action come from this
         * worker's input data; the rest comes from preferences. On a JSONException the partly
         * filled payload is still returned.
         */
        public JSONObject buildPayload() {
            SharedPreferences prefs = PreferenceDefaults.getPreferences(getApplicationContext());
            JSONObject payload = new JSONObject();
            JSONObject jsonIdentities;
            synchronized (getIdentities()) {
                jsonIdentities = Identity.toIdentitiesJson(getIdentities());
            }
            Data inputData = getInputData();

            try {
                payload.put("accountId", prefs.getString("pAcId", ""))
                        .put("protocolVersion", 1)
                        .put("connectCount", prefs.getInt("pConnectCount", 0))
                        .put("savePoint", prefs.getInt("pSavePoint", 0))
                        .put("market", inputData.getString("market"))
                        .put("appName", AppConfig.game.name())
                        .put("appVersion", 140)
                        .put("firstUsedDate", prefs.getLong("pFirstUsed", 0))
                        .put("action", inputData.getString("action"))
                        .put("identities", jsonIdentities);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return payload;
        }

        // Posts the JSONObject to the user manager endpoint
        @NonNull
        public final Result processRequest(JSONObject payload) {
            // Declare variables
            JSONObject jsonResponse = null;
            int serverResponse;
            String action = Strings.nullToEmpty(getInputData().getString("action"));

            try {
                // Abort if worker stopped
                if (this.isStopped()) {
                    return Result.failure();
                }

                // Send data to server
                jsonResponse = NetUtils.postJson("https://api.example/shop-v4/php/user-manager.php?platform=android", payload.toString(), false);
                serverResponse = jsonResponse.optInt("serverResponse");

                if (serverResponse != 200) {
                    // Server busy
                    if (serverResponse == 503) {
                        int maxRetriesAllowedByServer = jsonResponse.optInt("retryHint", maxRetryCount);
                        int maxRetries = Math.min(maxRetriesAllowedByServer, maxRetryCount);
                        if (this.getRunAttemptCount() > maxRetries) {
                            return Result.failure();
                        } else {
                            return Result.retry();
                        }
                    }
                    Log.e(LOG_TAG, "ProcessRequest for " + action + ": failed - " + jsonResponse.toString(2));
                    return Result.failure();
                }
                // Server returned a response
                JSONObject response = jsonResponse.optJSONObject("response");
                int resultCode = (response != null) ? response.optInt("resultCode", -1) : -1;
                if (resultCode == 0) {
                    processResponse(response);
                    return Result.success();
                }

                // Server response not ok, retry
                if (this.getRunAttemptCount() > maxRetryCount) {
                    return Result.failure();
                }
                return Result.retry();
            } catch (JSONException e) {
                Log.e(LOG_TAG, "ProcessRequest for " + action + ": Json error - " + e.getMessage());
                return Result.failure();
            }
        }

        // Applies the account values of a successful response; derived classes handle their own items.
        public void processResponse (@NonNull JSONObject response) {
            String accountId = response.optString("accountId");
            if (accountId.isEmpty())
                return;

            Context context = getApplicationContext();
            SharedPreferences prefs = PreferenceDefaults.getPreferences(context);
            UserDataManager userDataManager = getInstance(context);
            String prevAcId = Strings.nullToEmpty(prefs.getString("pAcId", ""));

            // If account changes notify to Log
            if (!accountId.equals(prevAcId)) {
                Notifier eventLog = Notifier.getInstance(context);
                if (prevAcId.isEmpty()) {
                    eventLog.log(Notifier.UserEvent.Severity.INFO, context.getString(R.string.log_ac_id_created, accountId));
                } else {
                    eventLog.log(Notifier.UserEvent.Severity.INFO, context.getString(R.string.log_ac_id_changed, accountId));
                }
            }

            // Make any changes to prefs after account
            boolean doQueryAndAudit = false;
            SharedPreferences.Editor editPrefs = null;
            int prevConnectCount = prefs.getInt("pConnectCount", 0);
            int connectCount = response.optInt("connectCount", 0);
            // Account or connect count changed
            if (!accountId.equals(prevAcId) || (connectCount != prevConnectCount)) {
                editPrefs = prefs.edit();
                doQueryAndAudit = true;
                editPrefs.putString("pAcId", accountId)
                        .putInt("pConnectCount", connectCount);
            }

            try {
                // getInt throws when either coin field is missing, which skips only the coin
                // update. The +1 defaults make a missing stored value always differ: with
                // coinsEarned 50 and nothing stored, prev is 51, so both values are written on the
                // first reply.
                int coinsEarned = response.getInt("coinsEarned");
                int coinsSpent = response.getInt("coinsSpent");
                int prevCoinsEarned = prefs.getInt("pCoinsEarned", coinsEarned + 1);
                int prevCoinsSpent = prefs.getInt("pCoinsSpend", coinsSpent + 1);
                if ((coinsEarned != prevCoinsEarned) || (coinsSpent != prevCoinsSpent)) {
                    if (editPrefs == null)
                        editPrefs = prefs.edit();
                    editPrefs.putInt("pCoinsEarned", coinsEarned)
                            .putInt("pCoinsSpend", coinsSpent);
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "processValidResponse: " + e.getMessage());
            }

            // -1 marks a missing value, so an absent savePoint or puzzle count never overwrites
            // the stored one.
            int savePoint = response.optInt("savePoint", -1);
            if ((savePoint != -1) && (savePoint != prefs.getInt("pSavePoint", -1))){
                if (editPrefs == null)
                    editPrefs = prefs.edit();
                editPrefs.putInt("pSavePoint", savePoint);
            }

            int countOfCompletedPuzzles = response.optInt("countOfCompletedPuzzles", -1);
            if ((countOfCompletedPuzzles != -1) && (countOfCompletedPuzzles != prefs.getInt("pCountOfCompletedPuzzles", -1))) {
                if (editPrefs == null)
                    editPrefs = prefs.edit();
                editPrefs.putInt("pCountOfCompletedPuzzles", countOfCompletedPuzzles);
            }

            if (editPrefs != null)
                editPrefs.apply();

            // Runnables are posted to the main handler with a 10 ms delay because this method runs
            // on a worker thread; removing first leaves one pending copy of each. runQueryProgress
            // and runInstallAudit read the account id stored above.
            if (doQueryAndAudit) {
                String receivedAction = response.optString("action", "");

                if (!ActionSets.getProgressActions().contains(receivedAction)) {
                    getHandler(userDataManager).removeCallbacks(getQueryRunnable(userDataManager));
                    getHandler(userDataManager).postDelayed(getQueryRunnable(userDataManager), 10);
                }
                if (!ActionSets.getPurchaseActions().contains(receivedAction)) {
                    getHandler(userDataManager).removeCallbacks(getAuditRunnable(userDataManager));
                    getHandler(userDataManager).postDelayed(getAuditRunnable(userDataManager), 10);
                }
            }
            final long firstUsedDate = response.optLong("firstUsedDate", 0);
            if (firstUsedDate > 0) {
                // recordFirstUsed is posted to the main thread, and is skipped if no application
                // instance is available then.
                getHandler(userDataManager).post(() -> {
                    ApplicationBase application = ApplicationBase.getInstance();
                    if (application != null) {
                        application.recordFirstUsed(firstUsedDate);
                    }
                });
            }
        }
    }

    @Keep
    public static final class ProgressWorker extends BaseWorker {
        public ProgressWorker(Context context, WorkerParameters params) {
            super(context, params);
        }

        @Override
        public void processResponse (@NonNull JSONObject response) {
            super.processResponse(response);

            Context context = getApplicationContext();
            if (!response.has("puzzleStates"))
                return;
            // Parse array of stored puzzle states
            JSONArray ar = response.optJSONArray("puzzleStates");
            if (ar == null || ar.length() <= 0)
                return;

            List<FavouritesStore.BatchFavouriteItem> favouriteUpdates = new ArrayList<>();
            CutterCollection jigsawCutters = CutterCollection.getInstance(context);
            SharedPreferences.Editor spEdit = null;
            String lastUID = null;

            for (int i = 0; i < ar.length(); i++) {
                JSONObject json = ar.optJSONObject(i);
                if (json == null)
                    continue;

                String cutterId = json.optString("cutterId");
                String uid = json.optString("uid");
                int pictureNumber = json.optInt("pictureNumber", -1);
                boolean rotation = json.optBoolean("rotation", false);
                boolean puzzleComplete = json.optBoolean("puzzleComplete", false);
                String puzzleState = json.optString("puzzleState", "{}");
                if (Strings.isNullOrEmpty(cutterId) || Strings.isNullOrEmpty(uid) || (pictureNumber < 0))
                    continue;

                CutterCollection.Cutter cutter = jigsawCutters.getCutterByName(cutterId);
                if (cutter == null)
                    continue;

                if (!uid.equals(lastUID)) {
                    if (spEdit != null) {
                        spEdit.apply();
                    }
                    spEdit = context.getSharedPreferences(uid, Context.MODE_PRIVATE).edit();
                    lastUID = uid;
                }
                String cacheKey = cutter.getCacheKey(uid, pictureNumber, rotation);
                if (puzzleComplete) {
                    String completeKey = uid + pictureNumber;
                    spEdit.remove(cacheKey)
                            .putBoolean(completeKey, true);
                } else if ("{}".equals(puzzleState)) {
                    puzzleComplete = true;
                    spEdit.remove(cacheKey);
                } else {
                    spEdit.putString(cacheKey, puzzleState);
                }
                // Every accepted entry adds one favourites update, whose third argument is false
                // for complete puzzles; they are sent together in one batch after the loop.
                favouriteUpdates.add(new FavouritesStore.BatchFavouriteItem(uid, pictureNumber, !puzzleComplete));
            }
            if (spEdit != null) {
                spEdit.apply();
            }
            if (!favouriteUpdates.isEmpty())
                FavouritesStore.getInstance(context).addBatchAsync(favouriteUpdates);
        }

        @NonNull
        @Override
        public Result doWork() {
            Context context = getApplicationContext();
            Data inputData = getInputData();
            try {
                JSONObject payload = new JSONObject();
                if ("recordProgress".equals(inputData.getString("action"))) {
                    String cutterId = Strings.nullToEmpty(inputData.getString("cutterId"));
                    String uid = Strings.nullToEmpty(inputData.getString("uid"));
                    int pictureNumber = inputData.getInt("pictureNumber", -1);
                    boolean rotation = inputData.getBoolean("rotation", false);
                    boolean puzzleComplete = inputData.getBoolean("puzzleComplete", false);
                    CutterCollection jigsawCutters = CutterCollection.getInstance(context);
                    CutterCollection.Cutter cutter = jigsawCutters.getCutterByName(cutterId);
                    if (cutter == null) {
                        Log.e(LOG_TAG, "ProgressWorker: failed to find cutter with ID - " + cutterId);
                        return Result.failure();
                    }
                    int coinsEarned = puzzleComplete ? cutter.getCoinCost(context) : 0;
                    SharedPreferences favourites = context.getSharedPreferences(uid, Context.MODE_PRIVATE);
                    String puzzleState = favourites.getString(cutter.getCacheKey(uid, pictureNumber, rotation), "{}");
                    payload.put("cutterId", cutterId)
                            .put("uid", uid)
                            .put("pictureNumber", pictureNumber)
                            .put("rotation", rotation)
                            .put("puzzleComplete", puzzleComplete)
                            .put("puzzleState", puzzleState)
                            .put("coinsEarned", coinsEarned);
                }
                payload = buildPayload().put("payload", payload);
                return processRequest(payload);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "ProgressWorker:doWork: JSON exception encountered");
                return Result.failure();
            }
        }
    }

    @Keep
    public static final class EventWorker extends BaseWorker {
        public EventWorker(Context context, WorkerParameters params) {
            super(context, params);
        }

        @Override
        public void processResponse (@NonNull JSONObject response) {
            super.processResponse(response);
        }

        @NonNull
        @Override
        public Result doWork() {
            JSONObject payload;
            try {
                Data inputData = getInputData();
                payload = buildPayload().put("payload", new JSONObject()
                        .put("eventType", inputData.getString("eventType"))
                        .put("eventDetails", inputData.getString("eventDetails"))
                        .put("coinsEarned", inputData.getInt("coinsEarned", 0))
                );
                return processRequest(payload);
            } catch (JSONException e) {
                return Result.failure();
            }
        }
    }

    @Keep
    public static final class PurchasesWorker extends BaseWorker {
        public PurchasesWorker(Context context, WorkerParameters params) {
            super(context, params);
        }

        @Override
        public void processResponse (@NonNull JSONObject response) {
            super.processResponse(response);

            Context context = getApplicationContext();
            String requestId = response.optString("requestId");
            boolean auditComplete = response.optBoolean("auditComplete", false);
            List<String> ownedProducts = toStringList(response.optJSONArray("ownedProducts"));
            List<String> consumableTokens = toStringList(response.optJSONArray("consumableTokens"));
            BillingManager.getInstance(context).handlePurchaseUpdate(requestId, auditComplete, consumableTokens, ownedProducts);
        }

        @NonNull
        @Override
        public Result doWork() {
            JSONObject payload;
            Data inputData = getInputData();
            try {
                JSONObject purchases = new JSONObject(Strings.nullToDefault(inputData.getString("payload"), "{}"));
                payload = buildPayload().put("auditComplete", inputData.getBoolean("auditComplete", false))
                        .put("requestId", Strings.nullToEmpty(inputData.getString("requestId")))
                        .put("payload", purchases);
                return processRequest(payload);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "PurchasesWorker:doWork: - JSON Exception");
                return Result.failure();
            }
        }
    }
}
