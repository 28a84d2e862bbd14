/*
 * Parses one catalogue entry from JSON into a pack description, resolving defaults, a bit set of
 * flags and publication state against the supplied current time. The constructor does all the
 * work: it copies fields with fallbacks, sets flags from boolean keys through the Flags lookup
 * table, parses the phased, promo, release and retire dates, then validates required fields and
 * decides publication. Getters only read stored values, apart from retire(), which adds a flag
 * later, and getPictureJson, which writes into the stored extended JSON. Picture names are built
 * from the rounded picture count and the pack-type flags.
 */
package com.syvorio.jigsawgenius;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.DateTimeUtils;
import app.util.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BiConsumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a pack of content described by an entry in the content 'catalogue'.
 */
@SuppressWarnings({"unused", "BooleanMethodIsAlwaysInverted"})
public final class ThemePack {

	// Reused scratch space for validation messages, cleared at the start of each construction.
	private static final StringBuilder buffer = new StringBuilder();
	// Promo dates are read with time of day in Europe/London; HH is the 24-hour field.
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy-HH:mm", Locale.getDefault());
	// Day-only dates (phased start, release, retire) are read in the device's default zone, unlike
	// promo dates.
	private static final SimpleDateFormat dayFormat;
	private static final JSONObject EMPTY_JSON = new JSONObject();
	private static final Date defaultDate = DateTimeUtils.minDate();
	private static final Date fallbackDate = DateTimeUtils.maxDate();

	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/London"));
		dayFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
		dayFormat.setTimeZone(TimeZone.getDefault());
	}

	@NonNull private final String name;
	@NonNull private final String baseName;
	@NonNull private final String uid;
	@NonNull private final String uidAlias;
	@NonNull private final String samsungSku;
	private final int pictureCount;
	@NonNull private final String packName;
	private final int version;
	private final int minVersion;
	private final long lifecycleStart;
	private final long lifecycleEnd;
	private final long phasedStart;
	private final int phasePeriod;
	private final int phaseMultiplier;
	@NonNull private final String promoPackName;
	@NonNull private final String appType;
	private final int galleryFrequency;
	private final long promoDate;
	@Nullable public final JSONObject extendedInformation;
	private int flags = 0;

	public static boolean isValidPackType(@NonNull String packType) {
		// Accepts a type prefix and exactly three digits, e.g. "multi_012" but not "multi_12", the
		// same form getPictureName produces.
		return packType.matches("^(single|multi|mega)_\\d{3}$");
	}

	ThemePack(@NonNull Date now, @NonNull JSONObject json) {
		name = json.optString("name", "");
		baseName = json.optString("baseName", name);
		uid = json.optString("uid", "");
		uidAlias = json.optString("uidAlias", uid);
		String sku = json.optString("samsungSku", "");
		// A SKU ending in the uid is dropped; when the uid is empty every SKU ends with it, so the
		// SKU is always cleared.
		samsungSku = sku.endsWith(uid) ? "" : sku;
		pictureCount = json.optInt("pictureCount");
		String json_packName = json.optString("packName");
		// Without a packName, one is built from the uid, e.g. "spring_01" becomes "spring-01.zip".
		if (json_packName.isEmpty() && !uid.isEmpty()) json_packName = uid.replace(
		  '_',
		  '-'
		) + ".zip";
		packName = json_packName;
		version = json.optInt("version", 0);
		// Each table key whose boolean is true ORs in its flag; both "free" and "isFree" set
		// FREE_PACK.
		Flags.flagMap.forEach((BiConsumer<String, Integer>) (key, value) -> applyFlag(json, key, value));
		lifecycleStart = json.optLong("lifecycleStart", 1388534400000L);
		lifecycleEnd = json.optLong("lifecycleEnd", 4102358400000L);
		String phasedDateStr = JsonUtils.expandString("phasedStartDate", json, json);
		// Empty means not phased; "dynamic" in any case stores no date but sets DYNAMIC_PHASED;
		// anything else is parsed, falling back to defaultDate.
		if (phasedDateStr.isEmpty()) phasedStart = 0;
		else if (phasedDateStr.equalsIgnoreCase("dynamic")) {
			phasedStart = 0;
			flags |= Flags.DYNAMIC_PHASED;
		} else phasedStart = DateTimeUtils.parseDateOrDefault(
		  dayFormat,
		  phasedDateStr,
		  defaultDate // Use default date if not valid
		                                                     ).getTime();
		phasePeriod = json.optInt("phasePeriod", 1);
		phaseMultiplier = json.optInt("phaseMultiplier", 1);
		JSONObject promoJson = json.optJSONObject("promo");
		// A missing promo object is replaced by an empty one so the reads below return their
		// defaults.
		if (promoJson == null) promoJson = EMPTY_JSON;
		if (promoJson.optBoolean("enabled", false)) flags |= Flags.ON_PROMO;
		promoPackName = JsonUtils.expandString("packName", promoJson, json);
		// The app type falls back from "appType" to "type".
		appType = promoJson.optString("appType", promoJson.optString("type"));
		galleryFrequency = promoJson.optInt("galleryFrequency", 0);
		Date date = DateTimeUtils.parseDateOrDefault(
		  dateFormat,
		  promoJson.optString("date", ""),
		  null // No date if not valid
		                                            );
		// A promo date is kept only once it has been reached; an unparseable or future date stores
		// 0.
		if (date != null && date.getTime() <= now.getTime()) promoDate = date.getTime();
		else promoDate = 0;
		extendedInformation = json.optJSONObject("extendedInformation");
		minVersion = json.optInt("minVersion", 1);
		boolean    published = json.optBoolean("published", false);
		// Entries needing a minimum version above 140 are never published, and isPublished repeats
		// this check.
		if (minVersion > 140) published = false;
		String forApp = json.optString("forApp", "");
		buffer.setLength(0);
		if (uid.isEmpty()) buffer.append("'uid' must be present and not empty\n");
		if (name.isEmpty()) buffer.append("'name' must be present and not empty\n");
		if (packName.isEmpty()) buffer.append("'packName' must be present and not empty\n");
		// All failures are collected before deciding, so one log line reports every problem, and
		// any one of them unpublishes the pack.
		if (!forApp.isEmpty() && !Edition.isKnownName(forApp))
			buffer.append("'forApp' is invalid\n");
		if (buffer.length() > 0) {
			Log.e("ThemePack", "ThemePack: - " + buffer);
			published = false;
		}
		// A non-empty forApp keeps the entry published only when it equals the name of
		// AppConfig.game.
		if (published && !forApp.isEmpty())
			published = forApp.equals(AppConfig.game.name());
		if (json.optBoolean("retired", false)) flags |= Flags.RETIRED;
		if (published) {
			String releaseDate = json.optString("releaseDate");
			// A release date still in the future unpublishes the entry; an unparseable one falls
			// back to defaultDate.
			if (!releaseDate.isEmpty())
				published = DateTimeUtils.parseDateOrDefault(
				  dayFormat,
				  releaseDate,
				  defaultDate // Use default date if not valid
				                ).getTime() <= now.getTime();
			String retireDate = json.optString("retireDate");
			// Runs even if the release check just unpublished the entry; a retire date already
			// reached marks it retired, and an unparseable one falls back to fallbackDate.
			if (!retireDate.isEmpty()) {
				if (DateTimeUtils.parseDateOrDefault(
				   dayFormat,
				   retireDate,
				   fallbackDate // Use fallback date if not valid
				                    ).getTime() <= now.getTime())
					flags |= Flags.RETIRED;
			}
		}
		// A zero picture count forces legacy pricing, which turns off picture names and count
		// matching.
		if (pictureCount == 0) flags |= Flags.LEGACY_PRICE;
		// Runs after every RETIRED source in the constructor, so a pack retired here loses its
		// promo flag.
		if (hasFlag(Flags.RETIRED)) flags &= ~Flags.ON_PROMO; // Remove promo flag if retired
		if (published) flags |= Flags.PUBLISHED;
	}

	private void applyFlag(@NonNull JSONObject json, String json_key, Integer flag) {
		if (json.optBoolean(json_key, false)) flags |= flag;
	}

	private void addFlags(int new_flags) {
		flags |= new_flags;
	}

	private boolean hasFlag(int mask) {
		// True only if every bit of the mask is set.
		return (flags & mask) == mask;
	}

	private int getRoundedPictureCount() {
		// Rounds to the nearest multiple of five: 12 gives 10 and 13 gives 15.
		return Math.round((float) pictureCount / 5f) * 5;
	}

	public boolean isMegaPack() {
		return hasFlag(Flags.MEGA_PACK);
	}

	public boolean isMultiPack() {
		return hasFlag(Flags.MULTI_PACK);
	}

	@SuppressWarnings("SameReturnValue")
	boolean isPromo() {
		return hasFlag(Flags.ON_PROMO);
	}

	public boolean isPhased() {
		// Phased either dynamically or by a parsed non-zero start date.
		return isDynamicPhased() || phasedStart != 0;
	}

	@SuppressWarnings("SameReturnValue")
	boolean isDynamicPhased() {
		return hasFlag(Flags.DYNAMIC_PHASED);
	}

	@SuppressWarnings("SameReturnValue")
	boolean isPublished() {
		return hasFlag(Flags.PUBLISHED) && minVersion <= 140;
	}

	@SuppressWarnings("SameReturnValue")
	boolean isRetired() {
		return hasFlag(Flags.RETIRED);
	}

	void retire() {
		addFlags(Flags.RETIRED);
	}

	@SuppressWarnings("SameReturnValue")
	boolean hidesPictures() {
		return hasFlag(Flags.HIDE_PICTURES);
	}

	@SuppressWarnings("SameReturnValue")
	public boolean wasFree() {
		return hasFlag(Flags.WAS_FREE);
	}

	public boolean wasFreeAt(long timestamp) {
		// Free status counts only for times before the lifecycle end.
		return timestamp < lifecycleEnd && wasFree();
	}

	public String getBaseName() {
		return baseName;
	}

	@Nullable
	JSONObject getPictureJson(int idx, String name) {
		if (extendedInformation == null) return null;
		// Per-picture entries are keyed by the picture index as a string, e.g. "3".
		JSONObject picinf = extendedInformation.optJSONObject(String.valueOf(idx));
		if (picinf == null) return null;
		try {
			// Writes the name into the stored per-picture object itself, so later lookups see it
			// too.
			picinf.put("pictureName", name);
		} catch (JSONException e) {
			return null;
		}
		// Merge template information with picture information
		JSONObject template = extendedInformation.optJSONObject("template");
		if (template == null) return picinf;
		JsonUtils.merge(picinf, template, false);
		return picinf;
	}

	public String getName() {
		return name;
	}

	@NonNull
	public String getPackName() {
		return packName;
	}

	int getPhaseMultiplier() {
		return phaseMultiplier;
	}

	int getPhasePeriod() {
		return phasePeriod;
	}

	long getPhasedStart() {
		return phasedStart;
	}

	int getPictureCount() {
		return pictureCount;
	}

	public String getPictureName(int picIndex) {
		if (isLegacyPrice()) {
			return null;
		}
		int pictureCount = getRoundedPictureCount();
		// Indices run from 0 to the rounded count inclusive and map in reverse: with a rounded
		// count of 10, index 0 gives "single_010" and index 10 gives "single_000". Mega takes
		// precedence over multi.
		if (picIndex >= 0 && picIndex <= pictureCount) {
			String formatString;
			if (isMegaPack()) formatString = "mega_%03d";
			else if (isMultiPack()) formatString = "multi_%03d";
			else formatString = "single_%03d";
			return String.format(Locale.US, formatString, pictureCount - picIndex);
		} else return null;
	}

	public long getPromoDate() {
		return promoDate;
	}

	int getGalleryFrequency() {
		return galleryFrequency;
	}

	@NonNull
	public String getPromoPackName() {
		// An empty promo package name falls back to the pack name with a "promo-" prefix, e.g.
		// "promo-spring-01.zip".
		return promoPackName == null || promoPackName.isEmpty()
		 ? "promo-" + packName
		 : promoPackName;
	}

	@NonNull
	String getAppType() {
		return appType;
	}

	@NonNull
	public String getSamsungSku() {
		return samsungSku;
	}

	@NonNull
	public String getUid() {
		return uid;
	}

	@NonNull
	String getUidAlias() {
		return uidAlias;
	}

	public int getVersion() {
		return version;
	}

	@NonNull
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ThemePack\n");
		sb.append("\tName: ").append(name).append('\n');
		sb.append("\tUid: ").append(uid).append('\n');
		sb.append("\tUidAlias: ").append(uidAlias).append('\n');
		sb.append("\tMinVersion: ").append(minVersion).append('\n');
		sb.append("\tFlags: ").append(Flags.describe(flags)).append('\n');
		sb.append("\tPackName: ").append(packName).append('\n');
		if (isPhased()) {
			sb.append("\tPhased details:\n");
			// Dynamic phasing stores no date, so a marker is printed instead of formatting 0.
			sb.append("\t\tStartDate: ")
			  .append(hasFlag(Flags.DYNAMIC_PHASED)
			   ? "dynamic:"
			   : dayFormat.format(phasedStart))
			  .append("\tPeriod: ")
			  .append(phasePeriod)
			  .append("\tMultiplier: ")
			  .append(phaseMultiplier)
			  .append('\n');
		}
		if (isPromo()) {
			sb.append("\tPromo details:\n");
			sb.append("\t\tpackName: ")
			  .append(promoPackName)
			  .append("\tDate: ")
			  .append(promoDate)
			  .append("\tType: ")
			  .append(appType)
			  .append('\n');
		}
		return sb.toString();
	}

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	boolean isLegacyPrice() {
		return hasFlag(Flags.LEGACY_PRICE);
	}

	public boolean hasSamsungSku() {
		return !samsungSku.isEmpty();
	}

	public boolean isCategoryEntry() {
		return hasFlag(Flags.CATEGORY_ENTRY);
	}

	public boolean shouldDeferDownload() {
		return hasFlag(Flags.DEFERRED);
	}

	public boolean isFree() {
		return hasFlag(Flags.FREE_PACK);
	}

	public boolean matchesPictureCount(int picCountFilter) {
		// Legacy-priced packs never match; others compare against the rounded count, so 12
		// pictures match a filter of 10.
		return !isLegacyPrice() && picCountFilter == getRoundedPictureCount();
	}

	private abstract static class Flags {
		/**
		 * Index i names bit i, so this order must follow the constants below, with MULTI_PACK
		 * (0x1) first and MEGA_PACK (0x800) last.
		 */
		static final String[] names = {
		  "MULTI_PACK",
		  "FREE_PACK",
		  "PUBLISHED",
		  "DEFERRED",
		  "PHASED_DYNAMIC",
		  "ON_PROMO",
		  "WAS_FREE",
		  "RETIRED",
		  "HIDE_PICTURES",
		  "CATEGORY_ENTRY",
		  "LEGACY_PRICE",
		  "MEGA_PACK"
		};
		/**
		 * Exactly nine pairs, as mapOf requires; the constants declared below can be used here
		 * because they are compile-time constants.
		 */
		static Map flagMap = PairMap.mapOf(
		  "multiPack",
		  Flags.MULTI_PACK,
		  "megaPack",
		  Flags.MEGA_PACK,
		  "free",
		  Flags.FREE_PACK,
		  "wasFree",
		  Flags.WAS_FREE,
		  "hidePictures",
		  Flags.HIDE_PICTURES,
		  "shouldDeferDownload",
		  Flags.DEFERRED,
		  "categoryEntry",
		  Flags.CATEGORY_ENTRY,
		  "legacyPrice",
		  Flags.LEGACY_PRICE,
		  "isFree",
		  Flags.FREE_PACK
		                          );

		static String describe(int flags) {
			StringBuilder    builder = new StringBuilder();
			builder.append("Flags(");
			boolean isFirst = true;
			// Walks the bits from the lowest, shifting unsigned until none remain, e.g. 0x85
			// yields "Flags(MULTI_PACK, PUBLISHED, RETIRED)".
			for (int i = 0; i < names.length && flags != 0; i++) {
				if ((flags & 1) != 0) {
					if (isFirst) isFirst = false;
					else builder.append(", ");
					builder.append(names[i]);
				}
				flags >>>= 1;
			}
			builder.append(")");
			return builder.toString();
		}

		static final int MULTI_PACK = 0x1;
		static final int FREE_PACK = 0x2;
		static final int PUBLISHED = 0x4;
		static final int DEFERRED = 0x8;
		static final int DYNAMIC_PHASED = 0x10;
		static final int ON_PROMO = 0x20;
		static final int WAS_FREE = 0x40;
		static final int RETIRED = 0x80;
		static final int HIDE_PICTURES = 0x100;
		static final int CATEGORY_ENTRY = 0x200;
		static final int LEGACY_PRICE = 0x400;
		static final int MEGA_PACK = 0x800;
	}
}
