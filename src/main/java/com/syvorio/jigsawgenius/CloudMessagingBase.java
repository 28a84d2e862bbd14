/*
 * Keeps the device's cloud-messaging registration state (the current token, the previous token, a
 * 0 to 99 reference counter and a dirty flag) and turns it into a JSON payload describing the app,
 * device, locale and topic tags. setToken records a token, marks the state dirty and calls
 * onTokenChanged in the subclass. getPendingJson hands the payload out once and clears the flag.
 * clearRetiredToken drops the old token only when the acknowledged reference still matches.
 * sendNotification filters an incoming key/value message against versions, topics, entitlements
 * and usage conditions, may store it for in-app display, and may post a system notification.
 */
package com.syvorio.jigsawgenius;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import app.util.Strings;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public abstract class CloudMessagingBase {
    /**
     * Created lazily by getInstance; volatile so the double-checked lock publishes a fully built
     * object.
     */
    private static volatile CloudMessagingBase instance = null;
    /**
     * Device time-zone tag computed once in the static block, such as "GMT-05"; it is sent as
     * "timezone" and also used as a device topic.
     */
    private static final String gmtOffset;

    /**
     * Guards token, retiredToken, reference and dirty across setToken, getPendingJson,
     * hasPendingToken, markDirty and clearRetiredToken; the topic store uses its own monitor
     * instead.
     */
    private final Object lock = new Object();
    final SharedPreferences prefs;
    protected final TopicStore topicStore;
    private String token = "";
    private String retiredToken = "";
    /**
     * Bumped on each setToken and wrapped to 0..99; it goes into the payload so clearRetiredToken
     * can tell whether an acknowledgement matches the latest state.
     */
    private int reference = 0;
    /**
     * True while a payload has not yet been taken by getPendingJson.
     */
    private volatile boolean dirty = false;

    /**
     * Topic names held in memory and mirrored as a comma-joined string under "pTopics"; each
     * mutator is synchronized on the store itself.
     */
    protected class TopicStore {
        private final Set topics;

        TopicStore(SharedPreferences prefs) {
            String str = prefs.getString("pTopics", "");
            // The trailing comma makes an empty stored string yield an empty set: "".split(",")
            // gives one empty element, but ",".split(",") gives none because trailing empty
            // strings are dropped; "a,b" becomes "a,b," and then {a, b}.
            topics = new HashSet(Arrays.asList((str + ",").split(",")));
        }

        /**
         * Only called from the synchronized mutators, so the set cannot change while it is joined;
         * apply() writes asynchronously.
         */
        private void persistTopics_locked() {
            prefs.edit().putString("pTopics", String.join(",", topics)).apply();
        }

        synchronized boolean addTopic(String str) {
            // A duplicate add returns false and skips the write.
            boolean add = topics.add(str);
            if (add) {
                persistTopics_locked();
            }
            return add;
        }

        synchronized boolean removeTopic(String str) {
            boolean remove = topics.remove(str);
            if (remove) {
                persistTopics_locked();
            }
            return remove;
        }

        synchronized void clearTopics() {
            // Writes even when the set was already empty.
            topics.clear();
            persistTopics_locked();
        }

        synchronized Set copyTopics() {
            // Returns a copy so callers can iterate without holding the store's monitor.
            return new HashSet(topics);
        }
    }

    static {
        TimeZone defaultZone = TimeZone.getDefault();
        // getRawOffset is in milliseconds, so dividing by 60000 gives minutes; daylight saving is
        // not included.
        int rawOffset = (defaultZone != null ? defaultZone.getRawOffset() / 60000 : 0);
        StringBuilder sb = new StringBuilder(6);
        sb.append("GMT");
        // Negative offsets get a '-' sign, while positive ones get no sign at all.
        if (rawOffset < 0) {
            sb.append('-');
            rawOffset = -rawOffset;
        }
        // Whole hours only, capped at 12 and zero-padded: -300 minutes gives "GMT-05", +330
        // minutes gives "GMT05" and +840 minutes gives "GMT12".
        int hours = Math.min(12, rawOffset / 60);
        if (hours < 10) {
            sb.append('0');
        }
        sb.append(hours);
        gmtOffset = sb.toString();
        instance = null;
    }

    CloudMessagingBase(Context context) {
        // Restores the last stored token from "pCMToken" and the topics from "pTopics";
        // retiredToken, reference and dirty start fresh in each process.
        prefs = PreferenceDefaults.getPreferences(context.getApplicationContext());
        token = prefs.getString("pCMToken", "");
        topicStore = new TopicStore(prefs);
    }

    // Evaluates clauses such as "usedInDays(7)>=3" joined by "&&"; every clause must hold.
    private static boolean evaluateCondition(Context context, String str) {
        // If there are no clauses, as with a condition made only of "&&", the loop never runs and
        // false is returned.
        boolean result = false;
        // Whitespace is stripped first, so "usedInDays(7) >= 3" becomes "usedInDays(7)>=3"; an
        // empty clause does not match the pattern and fails the whole condition.
        String[] clauses = str.replaceAll("\\s", "").split("&&");
        UsageTracker usageTracker = UsageTracker.getInstance(context);
        // Groups are letters as the key, an optional "(n)" day argument, the operator and an
        // unsigned integer; "<=?" and ">=?" accept both the strict and the non-strict form.
        Pattern pattern = Pattern.compile("([A-Za-z]+)(\\([0-9]+\\))?(==|!=|<=?|>=?)([0-9]+)");
        for (String clause : clauses) {
            Matcher matcher = pattern.matcher(clause);
            if (!matcher.matches() || matcher.groupCount() != 4) {
                return false;
            }
            String key = Strings.nullToEmpty(matcher.group(1));
            int days;
            if (matcher.group(2) != null) {
                String argument = Strings.nullToEmpty(matcher.group(2));
                // Strips the parentheses, so "(7)" gives 7. A number too large for int makes
                // parseInt throw, here or for the expected value, and the exception leaves this
                // method.
                days = Integer.parseInt(argument.substring(1, argument.length() - 1));
            } else {
                // -1 marks a key written without a day argument.
                days = -1;
            }
            String operator = Strings.nullToEmpty(matcher.group(3));
            int expected = Integer.parseInt(Strings.nullToEmpty(matcher.group(4)));
            int value;
            switch (key) {
                case "purchasesInDays":
                    value = usageTracker.getPurchasesWithin(days);
                    break;
                case "firstPurchase":
                    value = usageTracker.getDaysSinceFirstPurchase();
                    break;
                case "lastPurchase":
                    value = usageTracker.getDaysSinceLastPurchase();
                    break;
                case "appVersion":
                    // Compared against the fixed version code 140, which also appears in the
                    // payload and in the device topics.
                    value = 140;
                    break;
                case "usedInDays":
                    value = usageTracker.getUsagesWithin(days);
                    break;
                case "lastUsed":
                    value = usageTracker.getDaysSinceLastUsed();
                    break;
                case "countOfPurchases":
                    value = usageTracker.getPurchaseCount();
                    break;
                case "firstUsed":
                    value = usageTracker.getDaysSinceFirstUsed();
                    break;
                default:
                    // Unknown keys evaluate as -1, so "foo>=0" fails but "foo!=5" holds.
                    value = -1;
                    break;
            }
            switch (operator) {
                case "<":
                    result = value < expected;
                    break;
                case "<=":
                    result = value <= expected;
                    break;
                case "!=":
                    result = value != expected;
                    break;
                case "==":
                    result = value == expected;
                    break;
                case ">":
                    result = value > expected;
                    break;
                case ">=":
                    result = value >= expected;
                    break;
                default:
                    result = false;
                    break;
            }
            // Example: "usedInDays(7)>=3&&lastUsed<2" with 4 uses in seven days and 1 day since
            // the last use passes both clauses and returns true; with 2 uses it stops at the first
            // clause.
            if (!result) {
                return false;
            }
        }
        return result;
    }

    private static void createNotificationChannel(Context context) {
        NotificationManager notificationManager;
        // Channels exist only from API 26, and "notification" is the NotificationManager service
        // name. Creating a channel whose id already exists keeps that channel, so this can run
        // before each notification.
        if (Build.VERSION.SDK_INT < 26 || (notificationManager = (NotificationManager) context.getSystemService("notification")) == null) {
            return;
        }
        String channelId = context.getString(R.string.notification_channel_id);
        NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(context.getString(R.string.notification_channel_description));
        notificationManager.createNotificationChannel(channel);
    }

    private static int getIntParam(Map map, String key, int defaultValue) {
        // Values are cast to String. A missing or empty value returns the default silently, while
        // a non-numeric one logs a warning first.
        String value = (String) map.get(key);
        if (value != null && !value.isEmpty()) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException ignored) {
                Log.w("CloudMessaging", "sendNotification: \"" + key + "\" parameter not a valid integer");
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private JSONObject buildJson() {
        try {
            // Carries both the current and the retired token together with the reference counter;
            // the version fields match the constants checked in sendNotification and
            // getDeviceTopics.
            JSONObject json = new JSONObject().put("platform", "FCM").put("accountId", prefs.getString("pAcId", "")).put("messagingVersion", 2).put("reference", reference).put("token", token).put("retiredToken", retiredToken).put("timezone", gmtOffset).put("market", "google").put("appName", "JigsawGenius").put("appVersion", "14.9").put("appVersionCode", 140).put("sdkVersion", Build.VERSION.SDK_INT).put("manufacturer", Strings.nullToEmpty(Build.MANUFACTURER)).put("model", Strings.nullToEmpty(Build.MODEL));
            Locale locale = Locale.getDefault();
            json.put("locale", locale.getCountry());
            json.put("language", locale.getLanguage());
            JSONArray topicArray = new JSONArray();
            // Lists the computed device topics, not the subscribed topics held in topicStore.
            Iterator it = getDeviceTopics().iterator();
            while (it.hasNext()) {
                topicArray.put((String) it.next());
            }
            json.put("topics", topicArray);
            return json;
        } catch (JSONException e) {
            Log.w("CloudMessaging", "getAsJson: Error building Json - " + e.getLocalizedMessage());
            // Returns null on a JSON error, and getPendingJson passes that null on.
            return null;
        }
    }

    private static Spanned getHtmlParam(Map map, String key, String fallback) {
        String value = (String) map.get(key);
        if (value == null) {
            value = fallback;
        }
        // Missing keys use the fallback; the text is parsed as HTML, so tags such as <b> become
        // styling.
        return Html.fromHtml(value);
    }

    public static CloudMessagingBase getInstance(Context context) {
        // Only the first caller's context builds the CloudMessaging subclass; later contexts are
        // ignored.
        if (instance == null) {
            synchronized (CloudMessagingBase.class) {
                if (instance == null) {
                    instance = new CloudMessaging(context);
                }
            }
        }
        return instance;
    }

    static Set getDeviceTopics() {
        HashSet hashSet = new HashSet();
        hashSet.add("platform-android");
        hashSet.add("market-" + "google");
        hashSet.add("model-" + "free");
        hashSet.add("appVersion-" + "14.9");
        hashSet.add("appVersionCode-" + "140");
        hashSet.add("androidVersion-" + Build.VERSION.SDK_INT);
        // The time-zone tag is added bare, such as "GMT01", with no prefix.
        hashSet.add(gmtOffset);
        String language = Locale.getDefault().getLanguage();
        // Only two-letter language codes become topics: "en" gives "language-en", and longer codes
        // are skipped.
        if (language.length() == 2) {
            hashSet.add("language-" + language);
        }
        return hashSet;
    }

    private static Object getParamOrDefault(Map map, String key, Object fallback) {
        Object value = map.get(key);
        return value != null ? value : fallback;
    }

    static void sendNotification(Context context, Map map) {
        EntitlementManager entitlements = EntitlementManager.getInstance(context);
        // Title, text and messageId are required. The checks below then run in order, and any
        // failing check drops the message without storing or showing it.
        if (Strings.isNullOrEmpty((String) map.get("title")) || Strings.isNullOrEmpty((String) map.get("text")) || Strings.isNullOrEmpty((String) map.get("messageId"))) {
            return;
        }
        // An absent or invalid version defaults to 1, which passes; a "minVersion" above 2 or an
        // "appMinVersion" above 140 drops the message.
        if (getIntParam(map, "minVersion", 1) > 2 || getIntParam(map, "appMinVersion", 1) > 140) {
            return;
        }
        if (Strings.isNotEmpty((String) map.get("topics"))) {
            HashSet hashSet = new HashSet();
            // Every listed topic must be a device topic. "platform-android,GMT01" on a device in
            // GMT01 leaves nothing after removeAll and passes, while one unknown tag leaves a
            // remainder and drops the message.
            Collections.addAll(hashSet, Strings.nullToEmpty((String) map.get("topics")).split(","));
            hashSet.removeAll(getDeviceTopics());
            if (!hashSet.isEmpty()) {
                return;
            }
        }
        // A message tied to a uid is dropped when EntitlementManager reports that uid as locked.
        if (Strings.isNotEmpty((String) map.get("uid")) && entitlements.isLocked(Strings.nullToEmpty((String) map.get("uid")))) {
            return;
        }
        if (Strings.isNotEmpty((String) map.get("targetUids")) && !entitlements.matchesPattern((String) map.get("targetUids"))) {
            return;
        }
        if (Strings.isNotEmpty((String) map.get("condition")) && !evaluateCondition(context, Strings.nullToEmpty((String) map.get("condition")))) {
            return;
        }
        if (Strings.isNotEmpty((String) map.get("motdModel"))) {
            try {
                // The whole map is stored as JSON under its messageId, next to a "flag" entry set
                // to the current time in milliseconds. This runs before the notify check, so a
                // stored message need not produce a notification; write errors are only logged.
                JSONObject jsonMessage = new JSONObject(map);
                String messageId = (String) map.get("messageId");
                context.getSharedPreferences("CloudMessages", 0).edit().putString(messageId, jsonMessage.toString()).putString("flag", String.valueOf(System.currentTimeMillis())).apply();
            } catch (Exception e) {
                Log.e("CloudMessaging", "sendNotification: error writing JSON message - " + e.getLocalizedMessage());
            }
        }
        if (Strings.isNullOrEmpty((String) map.get("notify"))) {
            return;
        }
        String notify = Strings.nullToEmpty((String) map.get("notify"));
        // A notify value of "background" shows the notification only while UsageTracker reports
        // not enabled, "none" never shows it, and any other non-empty value shows it.
        boolean show = notify.equals("background") ? !UsageTracker.getInstance(context).isEnabled() : !notify.equals("none");
        // 0 is PackageManager.PERMISSION_GRANTED; without the notification permission nothing is
        // posted.
        if (show && ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == 0) {
            createNotificationChannel(context);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            String string = context.getString(R.string.notification_channel_id);
            Intent intent = new Intent(context, ActivityLinkLaunch.class);
            // 67108864 is Intent.FLAG_ACTIVITY_CLEAR_TOP.
            intent.addFlags(67108864);
            // 1073741824 is PendingIntent.FLAG_ONE_SHOT; from API 31 FLAG_IMMUTABLE (67108864) is
            // added, because a mutability flag is required there.
            PendingIntent activity = PendingIntent.getActivity(context, 0, intent, Build.VERSION.SDK_INT >= 31 ? 1140850688 : 1073741824);
            // Fallback accent color, used if the resource lookup throws.
            int color = 15577118;
            try {
                color = ContextCompat.getColor(context, R.color.notification_accent);
            } catch (Resources.NotFoundException ignored) {
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, string).setDefaults(NotificationCompat.DEFAULT_ALL).setContentIntent(activity).setSmallIcon(R.drawable.ic_notification).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_large)).setColor(color).setContentTitle(getHtmlParam(map, "title", "")).setContentText(getHtmlParam(map, "text", "")).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_DEFAULT);
            // Only the style "bigText" expands the notification; a missing or empty "bigText"
            // value leaves the style with no expanded text.
            if (((String) getParamOrDefault(map, "style", "")).equals("bigText")) {
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                if (Strings.isNotEmpty((String) map.get("bigText"))) {
                    style.bigText(getHtmlParam(map, "bigText", ""));
                }
                builder.setStyle(style);
            }
            try {
                // The fixed id 0 makes each new notification replace the previous one; failures
                // while posting are ignored.
                notificationManager.notify(0, builder.build());
            } catch (Exception ignored) {
            }
        }
    }

    public JSONObject getPendingJson() {
        // Hands out the payload once. dirty is cleared before building, so a second call returns
        // null until setToken or markDirty sets it again, and a null from buildJson also clears
        // it.
        synchronized (lock) {
            if (!hasPendingToken()) {
                return null;
            }
            dirty = false;
            return buildJson();
        }
    }

    public boolean hasPendingToken() {
        boolean pending;
        synchronized (lock) {
            // An empty token never counts as pending, even when dirty.
            pending = dirty && !token.isEmpty();
        }
        return pending;
    }

    public void clearRetiredToken(int i) {
        synchronized (lock) {
            // Only an acknowledgement carrying the current reference clears the old token: if a
            // payload went out at reference 5 and setToken has since moved it to 6,
            // clearRetiredToken(5) keeps retiredToken.
            if (i == reference) {
                retiredToken = "";
            }
        }
    }

    public void markDirty() {
        synchronized (lock) {
            // Makes the next getPendingJson build a payload again without changing the token.
            dirty = true;
        }
    }

    public void setToken(String str) {
        // Null or empty tokens are ignored and change nothing.
        if (Strings.isNullOrEmpty(str)) {
            return;
        }
        synchronized (lock) {
            // A changed token is stored, wipes the stored topics and keeps the old token as
            // retired; the same token only bumps the reference.
            if (!str.equals(token)) {
                topicStore.clearTopics();
                retiredToken = token;
                prefs.edit().putString("pCMToken", str).apply();
            }
            token = str;
            // Wraps at 100, so 99 becomes 0. It also runs for a repeated token, so resending the
            // same token still yields a fresh reference and a pending payload.
            reference = (reference + 1) % 100;
            dirty = true;
        }
        // Called after the lock is released, so the subclass can call back into the locked
        // methods.
        onTokenChanged();
    }

    public abstract void initialize(Context context);

    /**
     * Hook run by setToken after each accepted token, whether new or repeated.
     */
    abstract void onTokenChanged();
}
