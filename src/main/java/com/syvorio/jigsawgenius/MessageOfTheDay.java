/*
 * Builds display rules for in-app messages and promotions from three JSON shapes: a plain record,
 * a group paired with an item, and a theme pack's "promo" object. Each constructor parses the date
 * window, context flags, frequency list, count limit, version bounds and required ranges, then
 * marks the record valid only when validate passes and "enabled" is set. matches filters by
 * validity, locale, app and version, isInRange checks purchase and retention counts, and
 * shouldDisplay decides timing. The display history is kept as a "lastShown|count" string through
 * getStateString and restoreState, and markDisplayed advances it.
 */
package com.syvorio.jigsawgenius;

import android.content.Context;
import android.util.Log;

import app.util.DateTimeUtils;
import app.util.IntRange;
import app.util.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class MessageOfTheDay implements Comparable {
	/**
	 * Milliseconds before which the message may not show. Zero means no wait, and Long.MAX_VALUE
	 * means display is finished. It also orders messages in compareByPriority.
	 */
	long nextDisplayTime = 0;
	/**
	 * Shared by every instance and cleared at the start of each validate call.
	 */
	private static final StringBuilder errorLog;
	private final static long[] defaultFrequency = new long[]{7 * 86400000L}; // 1 week
	private static final SimpleDateFormat timestampFormat;
	private final String forApp;
	private final int forVersion;
	private final String forLocale;
	private final String id;
	private final Date validFrom;
	private final Date validTo;
	/**
	 * Intervals in milliseconds. Entry i is the wait after the (i+1)th display, and the last entry
	 * repeats.
	 */
	private final long[] frequency;
	private final int displayCount;
	private long lastShownTime = 0;
	private int shownCount = 0;
	private final String title;
	private final String message;
	private final String shopCategory;
	private final IntRange requiredPurchases;
	private final IntRange requiredRetentionDays;
	private final int minVersion;
	private final int maxVersion;
	private final String couponCode;
	private final int contextFlags;
	private final String type;
	private final boolean valid;
	private final String uid;
	private final static Date minDate;
	private final static Date maxDate;
	private final String messageId;
	private final String thumbnail;
	/**
	 * Tie-breaker when nextDisplayTime is equal. The lower value sorts first.
	 */
	int priority = 0;

	static {
		timestampFormat =
			new SimpleDateFormat("dd/MM/yy", Locale.getDefault());

		timestampFormat.setTimeZone(TimeZone.getDefault());
		errorLog = new StringBuilder();
		minDate = DateTimeUtils.minDate();
		maxDate = DateTimeUtils.maxDate();
	}

	public int compareByPriority(final MessageOfTheDay other) {
		if (this == other) return 0;
		// Earlier nextDisplayTime sorts first. For example, 100 sorts before 200 whatever the
		// priorities, and at equal times priority 1 sorts before 3.
		if (nextDisplayTime < other.nextDisplayTime) return -1;
		if (nextDisplayTime > other.nextDisplayTime) return 1;
		return Integer.compare(priority, other.priority);
	}

	@Override
	public int compareTo(final Object other) {
		// Passing anything but a MessageOfTheDay throws ClassCastException.
		return compareByPriority((MessageOfTheDay) other);
	}

	/**
	 * Create Message of the Day object from JSON formatted source repository object
	 *
	 * @param r source record
	 */
	MessageOfTheDay(final JSONObject r) {
		id = r.optString("id");
		type = r.optString("type", "msg"); // default - basic message
		forApp = r.optString("forApp");
		forVersion = r.optInt("forVersion", -1); // -1 = applies to all app versions
		forLocale = r.optString("forLocale");
		messageId = "";
		thumbnail = "";
		final int delayInDays = r.optInt("delayDisplayByDays");
		if (delayInDays > 0) {
			// A positive delay holds back the first display until delay days from construction.
			// Zero or a missing value leaves it displayable at once.
			nextDisplayTime = System.currentTimeMillis() + DateTimeUtils.daysToMillis(delayInDays);
		}
		// Dates use dd/MM/yy in the default time zone. A missing or unparsable date opens the
		// window to minDate or maxDate.
		validFrom = DateTimeUtils.parseDateOrDefault(timestampFormat, r.optString("validFrom"), minDate);
		validTo = DateTimeUtils.parseDateOrDefault(timestampFormat, r.optString("validTo"), maxDate);

		final JSONArray a = r.optJSONArray("frequency");
		if ((a == null) || (a.length() < 1)) {
			frequency = defaultFrequency;
		} else {
			frequency = new long[a.length()];
			for (int i = 0; i < frequency.length; i++) {
				// Days are converted to milliseconds, and a non-numeric entry counts as 7 days.
				// For example, [1,3] gives 86400000 and 259200000.
				frequency[i] = a.optLong(i, 7L) * 86400000L;
			}
		}
		displayCount = r.optInt("displayCount", 1);
		uid = r.optString("uid");
		contextFlags = parseContextFlags(r.optString("context", "onResume")); // default context
		title = r.optString("title");
		message = r.optString("message");
		shopCategory = r.optString("shopCategory");

		couponCode = r.optString("couponCode");
		requiredPurchases = IntRange.parse(r.optString("requiredPurchases"));
		requiredRetentionDays = IntRange.parse(r.optString("requiredRetentionDays"));
		minVersion = r.optInt("minVersion", 0);
		maxVersion = r.optInt("maxVersion", Integer.MAX_VALUE);
		boolean isOkToRun = r.optBoolean("enabled", false);
		// The record stays invalid unless "enabled" is true and the minVersion..maxVersion range
		// includes 140. The defaults 0 and Integer.MAX_VALUE always include it.
		isOkToRun = isOkToRun && (minVersion <= 140) && (maxVersion >= 140);
		valid = validate() && isOkToRun;
	}
	MessageOfTheDay(JSONObject json, JSONObject item) {
		// Fields read through JsonUtils.expandString take both the group json and the item. The
		// scheduling fields come from json alone, and messageId and thumbnail come from the item
		// alone.
		uid = JsonUtils.expandString("uid", json, item);
		id = JsonUtils.expandString("id", json, item);
		type = json.optString("type", "promo"); // default is 'promo'
		forApp = json.optString("forApp");
		forVersion = json.optInt("forVersion", -1); // -1 = applies to all app versions
		forLocale = json.optString("forLocale");
		messageId = item.optString("messageId");
		thumbnail = item.optString("thumbnail");

		final int delayInDays = json.optInt("delayDisplayByDays");
		if (delayInDays > 0) {
			nextDisplayTime = System.currentTimeMillis() + DateTimeUtils.daysToMillis(delayInDays);
		}

		final String validFromStr = JsonUtils.expandString("validFrom", json, item);
		final String validToStr = JsonUtils.expandString("validTo", json, item);

		validFrom = DateTimeUtils.parseDateOrDefault(timestampFormat, validFromStr,
			minDate);
		validTo = DateTimeUtils.parseDateOrDefault(timestampFormat, validToStr,
			maxDate);

		final JSONArray a = json.optJSONArray("frequency");
		if ((a == null) || (a.length() < 1)) {
			frequency = defaultFrequency;
		} else {
			frequency = new long[a.length()];
			for (int i = 0; i < frequency.length; i++) {
				frequency[i] = a.optLong(i, 7L) * 86400000L;
			}
		}
		displayCount = json.optInt("displayCount", 1);
		contextFlags = parseContextFlags(json.optString("context", "onResume")); // default context
		title = JsonUtils.expandString("title", json, item);
		message = JsonUtils.expandString("message", json, item);
		shopCategory = JsonUtils.expandString("shopCategory", json, item);
		couponCode = JsonUtils.expandString("couponCode", json, item);
		requiredPurchases = IntRange.parse(JsonUtils.expandString("requiredPurchases", json, item));
		requiredRetentionDays = IntRange.parse(JsonUtils.expandString("requiredRetentionDays", json, item));
		minVersion = json.optInt("minVersion", 0);
		maxVersion = json.optInt("maxVersion", Integer.MAX_VALUE);
		boolean isOkToRun = json.optBoolean("enabled", false);
		isOkToRun = isOkToRun && (minVersion <= 140) && (maxVersion >= 140);
		valid = validate() && isOkToRun;
	}

	MessageOfTheDay(final ThemePack pack, final JSONObject json) {
		final JSONObject promo = json.optJSONObject("promo");
		// With no "promo" object every field takes its default, and "enabled" defaults to false,
		// so such a record is never valid.
		final JSONObject r = promo != null ? promo : new JSONObject();
		uid = pack.getUid();
		// For example, uid "abc" with no "version" gives the id "abc-1".
		id = uid + "-" + r.optString("version", "1");
		type = r.optString("msgType", "promo"); // default - promo
		forApp = r.optString("forApp", "");
		forVersion = r.optInt("forVersion", -1); // -1 = applies to all app versions
		forLocale = r.optString("forLocale");
		messageId = "";
		thumbnail = "";
		final int delayInDays = r.optInt("delayDisplayByDays");
		if (delayInDays > 0) {
			nextDisplayTime = System.currentTimeMillis() + DateTimeUtils.daysToMillis(delayInDays);
		}
		validFrom = DateTimeUtils.parseDateOrDefault(timestampFormat, r.optString("validFrom"), minDate);
		validTo = DateTimeUtils.parseDateOrDefault(timestampFormat, r.optString("validTo"), maxDate);

		final JSONArray a = r.optJSONArray("frequency");
		if ((a == null) || (a.length() < 1)) {
			frequency = defaultFrequency;
		} else {
			frequency = new long[a.length()];
			for (int i = 0; i < frequency.length; i++) {
				frequency[i] = a.optLong(i, 7L) * 86400000L;
			}
		}
		displayCount = r.optInt("displayCount", 1);
		contextFlags = parseContextFlags(r.optString("context", "onResume")); // default context
		title = r.optString("title") + " - " + json.optString("name");
		// When the promo has no "message", the pack's "description" is used instead.
		message = r.optString("message", json.optString("description"));

		shopCategory = r.optString("shopCategory");
		couponCode = r.optString("couponCode");
		requiredPurchases = IntRange.parse(r.optString("requiredPurchases"));
		requiredRetentionDays = IntRange.parse(r.optString("requiredRetentionDays"));
		minVersion = r.optInt("minVersion", 0);
		maxVersion = r.optInt("maxVersion", Integer.MAX_VALUE);
		boolean isOkToRun = r.optBoolean("enabled", false);
		isOkToRun = isOkToRun && (minVersion <= 140) && (maxVersion >= 140);
		valid = validate() && isOkToRun;
	}

	private int parseContextFlags(final String s) {
		// Names are split on '|' and OR-ed together, and unknown names are ignored.
		// "onStart|onResume" gives 1|4 = 5, while "foo" alone gives 0.
		final String[] ss = s.split("\\|");
		int result = 0;
		for (final String mode : ss) {
			switch (mode) {
				case "onStart":
				case "onStartup":
					result |= DisplayContext.ON_STARTUP;
					break;

				case "onResume":
					result |= DisplayContext.ON_RESUME;
					break;
			}
		}
		return result;
	}

	private boolean validate() {
		errorLog.setLength(0);
		if (this.id.isEmpty()) errorLog.append("'id' must be present\n");
		if (this.message.isEmpty()) errorLog.append("'message' must be present and not empty\n");
		// An empty forApp is allowed. A non-empty one must be a name Edition recognises.
		if (!(this.forApp.isEmpty()) && (!Edition.isKnownName(this.forApp))) {
			errorLog.append("'forApp' is invalid\n");
		}
		if (!(this.type.equals("promo") || this.type.equals("complexPromo") || this.type.equals("msg"))) {
			errorLog.append("'type' must be 'msg', 'promo' or 'complexPromo\n");
		}

		if (!this.requiredPurchases.isValid()) errorLog.append("'requiredPurchase' has invalid range\n");
		if (!this.requiredRetentionDays.isValid()) errorLog.append("'requiredRetentionDays' has invalid range\n");
		// Every failed check is logged together before the record is rejected.
		if (errorLog.length() > 0) {
			Log.e("MessageOfTheDay", "MessageOfTheDay: id " + this.id + " - invalid\n" + errorLog);
			return false;
		} else return true;
	}

	private void updateNextDisplayTime() {
		// An empty restored state therefore also resets any delay set from delayDisplayByDays.
		if (this.lastShownTime == 0) { // never shown before
			this.nextDisplayTime = 0;
		} else if (this.shownCount >= this.displayCount) { // displays permanently finished
			this.nextDisplayTime = Long.MAX_VALUE;
		} else { // minus 1 because first display cycle is shownCount==1, frequency index=0
			// Example with frequency [1d,3d]: after one display the wait is 1d, after two it is
			// 3d, and after five it is min(5,2)-1 = index 1, so 3d again.
			final int index = Math.min(this.shownCount, this.frequency.length) - 1;
			this.nextDisplayTime = this.lastShownTime + this.frequency[index];
		}
	}

	boolean shouldDisplay(final long timeNow, final int context) {
		// Every bit of the caller's context must be in contextFlags. With flags 5, context 4
		// passes, while context 8 gives essentials 0 and fails.
		final int essentials = context & this.contextFlags;
		boolean result = ((context == essentials) && (timeNow >= this.validFrom.getTime()) && (timeNow < this.validTo.getTime()));
		// A message that has never been shown needs only a context match, the valid date
		// window and any first-display delay to have passed; the count and interval limits apply
		// after it has been shown.
		if (!(result && this.shownCount > 0)) {
			return result && this.nextDisplayTime <= timeNow; // context needs to match. never displayed before, display it once any delay has passed
		}
		//  it's been displayed before, can it be displayed again?
		//   has display count been reached?
		//   is it too soon to display it?
		return this.shownCount < this.displayCount && this.nextDisplayTime <= timeNow;
	}

	public String getCouponCode() {
		return this.couponCode;
	}

	public String getId() { return this.id; }

	String getShopCategory() {
		return this.shopCategory;
	}

	public String getMessage() {
		return this.message;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getType() {
		return this.type;
	}

	public String getTitle() {
		return this.title;
	}

	public String getUid() { return this.uid; }

	/**
	 * Round-trips with restoreState. For example, lastShownTime 5000 and two displays give
	 * "5000|2".
	 */
	String getStateString() {
		return String.valueOf(lastShownTime) + '|' + shownCount;
	}

	/**
	 * Unlike shouldDisplay, this ignores validFrom, so a not-yet-started message can still match.
	 */
	boolean matches(final Date timeNow, final String appTag) {
		boolean ok = this.valid && (this.validTo.getTime() > timeNow.getTime()); // not (yet) hidden after validDate

		if (ok && !this.forLocale.isEmpty()) {
			final String locale = Locale.getDefault().getCountry();
			// Compared against the device country code, with whitespace removed. "GB, US" on a US
			// device matches. "!US" alone on an FR device keeps ok true, while "GB,!US" on an FR
			// device ends false because the GB entry already set it.
			final String[] locales = this.forLocale.replaceAll("\\s", "").split(",");
			for (final String lang : locales) {
				if (lang.charAt(0) == '!') { // exclude this language?
					if (lang.substring(1).equalsIgnoreCase(locale)) {
						ok = false;
						break;
					}
				} else { // include this language?
					if (lang.equalsIgnoreCase(locale)) {
						ok = true;
						break;
					} else ok = false;
				}
			}
		}
		if (ok && !this.forApp.isEmpty()) ok = this.forApp.equals(appTag);
		// A forVersion of -1 matches any version. Any other value must equal 140.
		if (ok && ((this.forVersion != -1) && (this.forVersion != 140))) ok = false;
		if (ok && this.minVersion > 140) ok = false;
		return ok;
	}

	public boolean hasMessageId() {
		return !this.messageId.isEmpty();
	}

	boolean isInRange(final int retentionDays, final int purchaseCount) {
		return this.requiredPurchases.contains(purchaseCount) &&
			this.requiredRetentionDays.contains(retentionDays);
	}

	/**
	 * Expects the "time|count" form from getStateString. Null or empty input resets the history to
	 * never shown.
	 */
	void restoreState(final String state) {
		if ((state == null) || state.isEmpty()) {
			this.lastShownTime = 0;
			this.shownCount = 0;
		} else {
			final int len = state.indexOf('|');
			this.lastShownTime = Long.parseLong(state.substring(0, len));
			this.shownCount = Integer.parseInt(state.substring(len + 1));
		}
		updateNextDisplayTime();
	}

	void markDisplayed(final long time, final Context context) {
		this.lastShownTime = time;
		this.shownCount += 1;
		updateNextDisplayTime();
		// Once a message with a messageId reaches its display count, its entry is removed from the
		// "CloudMessages" preferences.
		if (!this.messageId.isEmpty() && (this.shownCount >= this.displayCount)) {
			// valid messageId but displayCount reached, remove it
			context.getSharedPreferences("CloudMessages", Context.MODE_PRIVATE)
				.edit()
				.remove(this.messageId)
				.apply();
		}
	}

	@Override
	public String toString() {
		return "MOTD: " + type + ": " + id + ": " + title + ": " + uid;
	}

	/**
	 * Enumerated display context bit flags
	 */
	private interface DisplayContext {
		/**
		 * Bit values combined by parseContextFlags and tested against the caller's context in
		 * shouldDisplay.
		 */
		int ON_STARTUP = 1;
		int ON_RESUME = 4;
	}
}
