/*
 * Builds an immutable-after-load catalogue of theme packs, message-of-the-day entries,
 * entitlements and feature flags from a versioned JSON document, held in one shared static
 * instance. Loading reads a downloaded catalogue from the app's Json directory and deletes it on
 * any failure, then falls back to the bundled asset copy, which must succeed or the app throws.
 * The constructor strips store-specific sections for other stores, merges templates, platform
 * overrides and dated lifecycle data into each entry, and keeps only entries that match the load
 * time. Asynchronous loading publishes the instance from a worker thread and notifies the
 * registered listener on the main looper.
 */
package com.syvorio.jigsawgenius;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.util.CharShuffle;
import app.util.DateTimeUtils;
import app.util.FileUtils;
import app.util.JsonUtils;
import app.util.Strings;
import app.util.TcfConsent;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Formatters are static and shared; SimpleDateFormat is not thread-safe, so parsing through them
 * relies on catalogue construction not overlapping.
 */
@SuppressLint("SimpleDateFormat")
public final class Catalogue {
	
	private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("dd/MM/yy-hh:mm", Locale.getDefault());
	static {
		// Pins this formatter to the London zone so its output does not depend on the device's
		// zone.
		timestampFormat.setTimeZone(TimeZone.getTimeZone("Europe/London"));
	}
	
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/London"));
	}
	
	/** Date format of the lifecycle dates in the catalogue, in the device's time zone */
	private static final SimpleDateFormat dayFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
	static {
		dayFormat.setTimeZone(TimeZone.getDefault());
	}
	/**
	 * Guards the write of instance in loadAsync.
	 */
	private final static Object lock = new Object();

	/**
	 * Replaced wholesale by loadAsync or reload, never mutated in place; volatile lets readers on
	 * other threads see the new reference.
	 */
	public static volatile Catalogue instance = null;
	private static Listener listener;
	
	private final boolean loadedFromAssets;
	private final String installMarket;
	private final Handler handler;
	private final List<MessageOfTheDay> messages = new ArrayList<>();
	/**
	 * Holds only pack uids that contain no full-stop and exist in packsByUid, as filtered in the
	 * constructor.
	 */
	private final Set<String> entitlements = new HashSet<>();
	private final List<String> promoOrder = new ArrayList<>();
	private final List<ThemePack> freePacks = new ArrayList<>();
	private final Map<String, ThemePack> packsByUid = new HashMap<>();
	private final Map<String, ThemePack> packsByAlias = new HashMap<>();
	/**
	 * Maps a Samsung SKU to the pack's alias, not its uid.
	 */
	private final Map<String, String> packsBySamsungSku = new HashMap<>();
	private final Map<String, String> features = new HashMap<>();
	/**
	 * Scratch calendar used by applyLifecycle to add weeks and months to a period start.
	 */
	private final Calendar calendar = Calendar.getInstance(Locale.US);
	public final boolean adsEnabled;
	public final Date loadTime;
	
	/**
	 * Stays 0 when appDetails or this game's entry is missing.
	 */
	private int appVersion = 0;

	/**
	 * Copied from the catalogue's "timestamp" key; empty when absent.
	 */
	String timestamp;


	/** Builds the catalogue of theme packs and messages from its JSON */
	@SuppressWarnings({"deprecation", "WeakerAccess"})
	private Catalogue(Context context, JSONObject catalogue) throws JSONException {
		super();
		
		adsEnabled = ConsentManager.getInstance(context).getServingStatus().isAtLeast(TcfConsent.AdsStatus.LIMITED_ADS);
		installMarket = PreferenceDefaults.getInstallMarket(context);
		String appName = AppConfig.game.name();
		Date loadTime = new Date();
		loadedFromAssets = catalogue.optBoolean("loadedFromAssets");
		timestamp = catalogue.optString("timestamp", "");
		
		try {
			// Any version other than 2, including a missing key read as -1, aborts construction so
			// load can fall back to the asset copy.
			if (catalogue.optInt("version", -1) != 2)
				throw new JSONException("Requires a catalogue version of 2");

			// Add base Messages of the Day
			messages.clear();
			JSONObject motD = catalogue.getJSONObject("motd");
			JSONObject motDTemplate = motD.optJSONObject("template");
			stripOtherStores(motDTemplate);
			JSONArray motDMessages = motD.getJSONArray("messages");
			for (int i = 0; i < motDMessages.length(); i++) {
				JSONObject msgJson = motDMessages.getJSONObject(i);
				if (motDTemplate != null)
					JsonUtils.merge(msgJson, motDTemplate, false);
				
				applyOverrides(msgJson);
				MessageOfTheDay msg = new MessageOfTheDay(msgJson);
				if (msg.matches(loadTime, appName)) {
					// Priority is the insertion index, so earlier-added messages rank lower in
					// getMessages' sort unless MessageOfTheDay's ordering says otherwise.
					msg.priority = messages.size();
					messages.add(msg);
				}
			}
			
			// Add Cloud Messages
			final SharedPreferences storedMessages = context.getSharedPreferences("CloudMessages", Context.MODE_PRIVATE);
			List<String> purgedMessageKeys = new ArrayList<>();
			for (String key : storedMessages.getAll().keySet()) {
				if (key.equals("flag"))
					continue;

				// A stored key is purged unless it yields a matching message: a missing motdModel,
				// a JSON error or a non-matching message all leave remove true, and the finally
				// block records it.
				boolean remove = true;
				try {
					String msgData = Strings.nonEmptyOr(storedMessages.getString(key, "{}"), "{}");
					JSONObject json = new JSONObject(msgData);
					String modName = json.optString("motdModel");
					if (!modName.isEmpty()) {
						// getJSONObject throws if the model is absent from motd, which is caught
						// below and purges the key.
						JSONObject motdJson = motD.getJSONObject(modName);
						// Model objects can be shared by several cloud messages and packs, so
						// overrides are applied once per object and marked with "__injected".
						applyOverridesOnce(motdJson);
						MessageOfTheDay msg = new MessageOfTheDay(motdJson, json);
						if (msg.matches(loadTime, appName)) {
							// Cloud messages are given -1 as their next display time here, unlike
							// base messages.
							msg.nextDisplayTime = -1;
							msg.priority = messages.size();
							messages.add(msg);
							remove = false;
						}
					}
				} catch (JSONException e) {
					Log.e("PuzzleCatalogue", "init:catch: " + e.getLocalizedMessage());
				} finally {
					if (remove)
						purgedMessageKeys.add(key);
				}
			}
			if (!purgedMessageKeys.isEmpty()) {
				// Removals are batched into one editor after iteration so the preference map is
				// not changed while its keys are being walked.
				SharedPreferences.Editor modifier = storedMessages.edit();
				for (String key : purgedMessageKeys)
					modifier.remove(key);
				modifier.apply();
			}

			// Add valid Puzzle Packs
			packsByUid.clear();
			packsByAlias.clear();
			packsBySamsungSku.clear();
			promoOrder.clear();
			freePacks.clear();
			JSONObject packs = catalogue.getJSONObject("themePacks");
			JSONObject packTemplate = packs.optJSONObject("template");
			stripOtherStores(packTemplate);
			JSONArray packModels = packs.getJSONArray("packs");
			for (int i = 0; i < packModels.length(); i++) {
				JSONObject tpJson = packModels.getJSONObject(i);
				if (packTemplate != null)
					JsonUtils.merge(tpJson, packTemplate, false);
				applyOverrides(tpJson);
				// Lifecycle runs after the template and platform override, so dated data and
				// models overwrite both.
				applyLifecycle(loadTime, tpJson, packs);
				ThemePack pack = new ThemePack(loadTime, tpJson);
				// Unpublished packs are dropped entirely: no lookup, free list, message or promo
				// entry.
				if (pack.isPublished()) {
					String packUid = pack.getUid();
					packsByUid.put(packUid, pack);
					packsByAlias.put(pack.getUidAlias(), pack);
					if (!pack.getSamsungSku().isEmpty())
						packsBySamsungSku.put(pack.getSamsungSku(), pack.getUidAlias());
					// Kept even if currently paid, so getFreeUidsAt can report packs that were
					// free at an earlier time.
					if (pack.wasFree())
						freePacks.add(pack);
					
					if (pack.extendedInformation != null) {
						String modName = pack.extendedInformation.optString("model");
						if (!modName.isEmpty() && packs.has(modName)) {
							JSONObject modJson = packs.optJSONObject(modName);
							JsonUtils.merge(pack.extendedInformation, modJson, false);
						}
						applyOverrides(pack.extendedInformation);
					}
					
					// When consent allows at least limited ads, currently free packs are retired,
					// which also skips their messages and promo entry below.
					if (adsEnabled && pack.isFree())
						pack.retire();
					
					if (!pack.isRetired()) {
						String modName = tpJson.optString("motdModel");
						if (!modName.isEmpty()) {
							JSONObject motdJson = motD.optJSONObject(modName);
							if (motdJson != null) {
								applyOverridesOnce(motdJson);
								MessageOfTheDay msg = new MessageOfTheDay(motdJson, tpJson);
								if (msg.matches(loadTime, appName)) {
									msg.priority = messages.size();
									messages.add(msg);
								}
							}
						}

						// promoOrder follows the order packs appear in the catalogue's packs
						// array.
						if (pack.isPromo()) {
							promoOrder.add(packUid);
							JSONObject promoJson = tpJson.optJSONObject("promo");
							applyOverrides(promoJson);
							MessageOfTheDay msg = new MessageOfTheDay(pack, tpJson);
							if (msg.matches(loadTime, appName)) {
								msg.priority = messages.size();
								messages.add(msg);
							}
						}
					}
				}
			}

			// Throwing here lets load delete a bad downloaded catalogue and fall back to assets.
			if (packsByUid.isEmpty())
				throw new JSONException("No valid Theme Packs found");
			
			JSONObject appDetails = catalogue.optJSONObject("appDetails");
			if (appDetails != null) {
				JSONObject appDetail = appDetails.optJSONObject(appName);
				if (appDetail != null) {
					applyOverrides(appDetail);
					JSONArray entitlement = appDetail.optJSONArray("entitlement");
					entitlements.clear();
					if (entitlement != null) {
						for (int i = 0; i < entitlement.length(); i++) {
							// Only entitlements without a full-stop that name a known pack are kept
							String sku = entitlement.getString(i);
							// For example "forest" is kept if a pack with that uid was published,
							// while "com.x.forest" is always dropped.
							if (sku.indexOf('.') == -1 && packsByUid.containsKey(sku))
								entitlements.add(sku);
						}
					}
					appVersion = appDetail.optInt("appVersion", 0);
	
					JSONObject features = appDetail.optJSONObject("features");
					this.features.clear();
					if (features != null) {
						for (Iterator<String> it = features.keys(); it.hasNext(); ) {
							String key = it.next();
							String value = features.optString(key);
							if (!value.isEmpty()) {
								final char SHUFFLED = '~';
								// A value beginning with the marker has the marker removed and the
								// rest passed through CharShuffle.unshuffle with a fixed seed;
								// other values, including empty ones, are stored as read.
								if (value.charAt(0) == SHUFFLED)
									value = CharShuffle.unshuffle(value.substring(1), 102871L);
							}
							this.features.put(key, value);
						}
					}
				}
			}
			
			handler = new Handler(Looper.getMainLooper());
			this.loadTime = loadTime;
		} catch (Exception err) {
			Log.e("PuzzleCatalogue", "PuzzleCatalogue: Error parsing catalogue file - " +
					err.getMessage());
			// Logged then rethrown so callers see the failure and can try the next source.
			throw err;
		}
	}

	private static void loadAsync(final Context context) {
		// Runs load off the main thread; load throws a RuntimeException from this thread if the
		// asset copy also fails.
		new Thread(() -> {
			final Catalogue catalogue = load(context);
			synchronized (lock) {
				instance = catalogue;
			}
			// The listener is read when the posted runnable runs, so a listener set after loading
			// finishes still receives this callback.
			catalogue.handler.post(() -> {
				Listener listener = Catalogue.listener;
				if (listener != null)
					listener.onLoaded(catalogue, catalogue.loadTime);
			});
		}).start();
	}
	
	private static Catalogue load(Context context) {
		Catalogue catalogue = null;

		final File dir = FileUtils.getDirectory(context, "Json");
		if (dir != null) {
			File file = new File(dir, "catalogue.json");
			if (file.exists()) {
				try {
					// When the file is unreadable or its JSON is null, both are logged and
					// catalogue stays null, triggering deletion and the asset fallback.
					if (file.exists() && file.canRead()) {
						JSONObject json = FileUtils.readJsonFile(file, null);
						if (json != null)
							catalogue = new Catalogue(context, json);
						else
							Log.e("PuzzleCatalogue", "loadCatalogue: Error found with external Catalogue, " +
									"falling back to Asset copy");
					} else
						Log.e("PuzzleCatalogue", "loadCatalogue: Error found with external Catalogue, " +
								"falling back to Asset copy");
				} catch (Exception err) {
					Log.e("PuzzleCatalogue", "loadCatalogue: Exception found with external Catalogue, " +
							"falling back to Asset copy");
				} finally {
					// Deletes any downloaded catalogue that could not be built, so the next load
					// goes straight to assets.
					if (file.exists() && catalogue == null)
						file.delete();
				}
			}
		}

		if (catalogue == null) {
			final AssetManager assets = context.getAssets();
			InputStream stream = null;
			try {
				try {
					stream = assets.open("catalogue.json");
					JSONObject json = FileUtils.readJson(stream, null);
					if (json != null) {
						// Marks the source so isLoadedFromAssets reports true for this copy.
						json.put("loadedFromAssets", true);
						catalogue = new Catalogue(context, json);
						// Promotions are discarded whenever the bundled copy is used.
						catalogue.promoOrder.clear();
					}
				} catch (Exception err) {
					Log.e("PuzzleCatalogue", "loadLocalCatalogue: Error found with Asset " +
							"Catalogue file, nowhere to go from here!\n" + err.getMessage());
					throw new RuntimeException("loadLocalCatalogue fatal error - " +
							err.getMessage());
				}
			} finally {
				FileUtils.closeInputStream(stream);
			}
		}
		
		return catalogue;
	}
	
	private void stripOtherStores(JSONObject json) {
		if (json != null) {
			for (Platform store: Platform.values()) {
				try {
					String name = store.getStoreName();
					// In org.json, putting null removes the key, so every store name other than
					// the install market is deleted at this level.
					if (!installMarket.equals(name))
						json.put(name, null);
				} catch (JSONException ignored) {
					// Nothing
				}
			}
		
			// Recurses into every nested object after this level's removal, so other stores'
			// sections are stripped at any depth.
			for (Iterator<String> it = json.keys(); it.hasNext(); ) {
				Object obj = json.opt(it.next());
				if (obj instanceof JSONObject)
					stripOtherStores((JSONObject) obj);
			}
		}
	}
	
	public interface Listener {
		void onLoaded(Catalogue catalogue, Date loadTime);
	}
	
	/**
	 * Delivers the current instance at once if one exists, so late registrants do not miss a
	 * completed load.
	 */
	public static void setListener(Listener listener) {
		Catalogue.listener = listener;
		if (listener != null && instance != null)
			listener.onLoaded(instance, instance.loadTime);
	}
	
	public static void preload(Context context) {
		loadAsync(context);
	}
	
	private void applyOverrides(JSONObject json) {
		if (json == null) return;
		normalize(json);
		applyPlatformOverride(json);
	}
	
	private void applyOverridesOnce(JSONObject json) {
		// Returns without changes for null or already-marked objects, so a shared model gets its
		// platform override merged at most once.
		if (json == null || json.has("__injected")) return;
		normalize(json);
		applyPlatformOverride(json);
		try {
			json.put("__injected", true);
		} catch (JSONException ignored) {
			// Nothing
		}
	}

	static void reload(Context context) {
		// Replaces the instance synchronously on the caller's thread and does not notify the
		// listener.
		instance = load(context);
	}
	
	public static String uidToAlias(String uid) {
		// Null or empty input yields ""; an unknown uid, or no loaded catalogue, returns the input
		// unchanged.
		if (Strings.isNullOrEmpty(uid))
			return "";
		
		Catalogue catalogue = instance;
		if (catalogue != null) {
			ThemePack pack = catalogue.getPack(uid);
			if (pack != null)
				uid = pack.getUidAlias();
		}
		return uid;
	}
	
	public static String aliasToUid(String alias) {
		// Mirror of uidToAlias: unknown aliases pass through unchanged.
		if (Strings.isNullOrEmpty(alias))
			return "";
		
		Catalogue catalogue = instance;
		if (catalogue != null) {
			ThemePack pack = catalogue.getPackByAlias(alias);
			if (pack != null)
				alias = pack.getUid();
		}
		return alias;
	}
	
	
	
	/** Hook for normalising values; currently does nothing */
	private void normalize(JSONObject json) {
	}
	
	private void applyLifecycle(Date loadTime, JSONObject packJson, JSONObject packs) {
		JSONArray lifecycles = packJson.optJSONArray("lifecycle");
		if (lifecycles != null) {
			for (int i = 0; i < lifecycles.length(); i++) {
				JSONObject lifecycle = lifecycles.optJSONObject(i);
				if (lifecycle != null) {
					String periodStartText = "";
					Date periodEnd;
					// Defaults give an open range when only "to" or only "from" is given, bounded
					// by DateTimeUtils' fixed early and late dates.
					Date periodStart = DateTimeUtils.year2014Date();
					Date periodEnd2014 = DateTimeUtils.year2100Date();
					if (lifecycle.has("forWeek")) {
						periodStartText = lifecycle.optString("forWeek");
						periodStart = DateTimeUtils.parseDate(dayFormat, periodStartText);
						if (periodStart == null)
							continue;
						// A forWeek start at midnight of day D ends at midnight of D plus seven
						// days, in the device zone used by dayFormat.
						periodEnd = DateTimeUtils.addWeeks(calendar, periodStart, 1);
					} else if (lifecycle.has("forMonth")) {
						periodStartText = lifecycle.optString("forMonth");
						periodStart = DateTimeUtils.parseDate(dayFormat, periodStartText);
						if (periodStart == null)
							continue;
						periodEnd = DateTimeUtils.addMonths(calendar, periodStart, 1);
					} else if (lifecycle.has("from") || lifecycle.has("to")) {
						if (lifecycle.has("from")) {
							periodStartText = lifecycle.optString("from");
							periodStart = DateTimeUtils.parseDate(dayFormat, periodStartText);
							if (periodStart == null)
								continue;
						}
						if (lifecycle.has("to")) {
							String periodEndText = lifecycle.optString("to");
							periodEnd = DateTimeUtils.parseDate(dayFormat, periodEndText);
							if (periodEnd == null)
								continue;
						} else {
							periodEnd = periodEnd2014;
						}
						// An unparseable date or an end before the start skips the entry, leaving
						// earlier entries' effects in place.
						if (periodEnd.getTime() < periodStart.getTime())
							continue;
					} else
						continue;
					
					try {
						// Each valid entry overwrites these, so the last valid entry in the array
						// decides the recorded range.
						packJson.put("lifecycleStart", periodStart.getTime());
						packJson.put("lifecycleEnd", periodEnd.getTime());
					} catch (JSONException ignored) {
					}

					// Before the start nothing is merged; between start and end "dataModel" then
					// "data" apply, and from the end onwards "atEndModel" then "atEnd".
					if (loadTime.getTime() >= periodStart.getTime()) {
						// Only set when the entry gave a start text, so a "to"-only entry never
						// records periodStart.
						if (!periodStartText.isEmpty()) {
							try {
								packJson.put("periodStart", periodStartText);
							} catch (JSONException ignored) {
								// Nothing
							}
						}
						
						String modelKey, dataKey;
						if (loadTime.getTime() < periodEnd.getTime()) {
							dataKey = "data";
							modelKey = "dataModel";
						} else {
							dataKey = "atEnd";
							modelKey = "atEndModel";
						}
						
						if (lifecycle.has(modelKey)) {
							// Models are looked up by name among the themePacks object's own keys.
							JSONObject modelOverwrite = packs.optJSONObject(lifecycle.optString(modelKey));
							if (modelOverwrite != null)
								JsonUtils.merge(packJson, modelOverwrite, true);
						}
						
						if (lifecycle.has(dataKey)) {
							JSONObject dataOverwrite = lifecycle.optJSONObject(dataKey);
							if (dataOverwrite != null)
								JsonUtils.merge(packJson, dataOverwrite, true);
						}
					}
				}
			}
		}
	}
	
	private void applyPlatformOverride(JSONObject json) {
		if (json != null) {
			// Merges the section named after the install market over the object itself;
			// stripOtherStores has already removed other stores' sections.
			JSONObject platform = json.optJSONObject(installMarket);
			if (platform != null)
				JsonUtils.merge(json, platform, true);
		}
	}

	void saveState(SharedPreferences storedMessages) {
		SharedPreferences.Editor modifier = storedMessages.edit();
		// Clears every stored key first, so states of messages not in this catalogue are dropped.
		modifier.clear();
		for (MessageOfTheDay msg: messages)
			modifier.putString(msg.getId(), msg.getStateString());
		modifier.apply();
	}
	
	void loadState(SharedPreferences storedMessages) {
		for (MessageOfTheDay msg: messages)
			msg.restoreState(storedMessages.getString(msg.getId(), ""));
	}
	
	public ThemePack getPack(String packUid) {
		return packsByUid.get(packUid);
	}
	
	public ThemePack getPackByAlias(String alias) {
		return packsByAlias.get(alias);
	}

	public String getAliasForSamsungSku(String sku) {
		// Returns "" for an unknown SKU.
		return packsBySamsungSku.getOrDefault(sku, "");
	}


	int getAppVersion() {
		return appVersion;
	}
	
	Set<String> getEntitlements() {
		return entitlements;
	}
	
	public boolean hasFeature(String feature) {
		String value = features.get(feature);
		// Only "yes" or "true", in any case, count as enabled; a missing feature gives null and so
		// false.
		return "yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
	}
	
	public Map<String, String> getFeatures() {
		return features;
	}
	
	List<String> getFreeUidsAt(long when) {
		List<String> freeUids = new ArrayList<>(freePacks.size());
		for (ThemePack pack: freePacks) {
			// Reports packs that are paid now but were free at the given time.
			if (!pack.isFree() && pack.wasFreeAt(when))
				freeUids.add(pack.getUid());
		}
		return freeUids;
	}
	
	List<String> getPromoOrder() {
		return promoOrder;
	}
	
	int getPromoRank(String uid) {
		// The first promo gets the list size and the last gets 1; with order a, b, c, a ranks 3
		// and c ranks 1, while an unknown uid gives 4.
		return promoOrder.size() - promoOrder.indexOf(uid);
	}
	
	MessageOfTheDay[] getMessages() {
		// Sorts a copy, leaving the internal insertion order unchanged.
		MessageOfTheDay[] sorted = new MessageOfTheDay[messages.size()];
		messages.toArray(sorted);
		Arrays.sort(sorted);
		return sorted;
	}
	
	boolean hasEntitlement(ThemePack pack) {
		return entitlements.contains(pack.getUid());
	}
	
	boolean hasEntitlement(String uid) {
		return entitlements.contains(uid);
	}
	
	public boolean isLoadedFromAssets() {
		return loadedFromAssets;
	}
	
	boolean isPromoPack(ThemePack pack) {
		return promoOrder.contains(pack.getUid());
	}
}
