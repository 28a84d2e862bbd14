/*
 * Process-wide singleton that caches store prices per SkuKey of uid alias and free-image count,
 * and tracks request status strings with expiry. A cache miss in getPrice or getCachedPrice
 * records a "pending" entry and asks the weakly held PriceRequester for the price. putPrice later
 * stores the price and clears the pending entry. Access to both maps is synchronized on the prices
 * map.
 */
package billing;

import app.util.DateTimeUtils;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class PriceCache {

	// //////////////////////////////////////////////////////////////////////////
	// Constants
	// //////////////////////////////////////////////////////////////////////////

	public static final PriceInfo defaultPrice = new PriceInfo("$0.0", 0, "USD");

	// //////////////////////////////////////////////////////////////////////////
	// State Variables -- Singleton
	// //////////////////////////////////////////////////////////////////////////
	private final Map<SkuKey, PriceInfo> prices;
	/**
	 * Holds status entries such as "pending" or "failed", guarded by the prices monitor.
	 */
	private final Map<SkuKey, CacheEntry> pendingRequests;
	/**
	 * Held weakly so that the cache does not keep the requester alive. Once it is collected,
	 * misses return "failed".
	 */
	private WeakReference<PriceRequester> listener;

	public static PriceCache getInstance() {
		return InstanceHolder.getInstance();
	}

	private PriceCache() {
		prices = new HashMap<>();
		pendingRequests = new HashMap<>();
		listener = new WeakReference<>(null);
	}

	// //////////////////////////////////////////////////////////////////////////
	// Public API
	// //////////////////////////////////////////////////////////////////////////
	public void setListener(PriceRequester onPriceRequested) {
		this.listener = new WeakReference<>(onPriceRequested);
	}

	/**
	 * Returns the formatted price when cached. Otherwise it returns requestPrice's status string,
	 * such as "pending" or "failed".
	 */
	public String getPrice(String uidAlias, int freeImages) {
		final SkuKey key = new SkuKey(uidAlias, freeImages);
		final PriceInfo priceInfo;

		synchronized (prices) {
			priceInfo = prices.get(key);
		}

		return priceInfo != null ? priceInfo.formattedPrice : requestPrice(key);
	}

	/**
	 * Returns null on a miss after firing a request. The caller should try again later.
	 */
	public PriceInfo getCachedPrice(String pack, int freeImages) {
		final SkuKey key = new SkuKey(pack, freeImages);
		synchronized (prices) {
			if (prices.containsKey(key)) {
				return prices.get(key);
			}
		}

		// only request a new price if no price exists in the cache
		requestPrice(key);

		// inform the caller they should return immediately
		return null;
	}

	/**
	 * Never triggers a request. A miss simply yields defaultPrice.
	 */
	public PriceInfo getPriceOrDefault(String pack, int freeImages) {
		final PriceInfo priceInfo;
		final SkuKey key = new SkuKey(pack, freeImages);

		synchronized (prices) {
			priceInfo = prices.get(key);
		}

		return priceInfo != null ? priceInfo : defaultPrice;
	}

	public void markPending(String pack, int freeImages, String status) {
		final SkuKey key = new SkuKey(pack, freeImages);

		synchronized (prices) {
			// Overwrites any existing status entry for the key, and its timestamp restarts the
			// expiry clock.
			pendingRequests.put(key, new CacheEntry(status));
		}
	}

	public void putPrice(String pack, int freeImages, PriceInfo info) {
		final SkuKey key = new SkuKey(pack, freeImages);

		synchronized (prices) {
			prices.put(key, info);
			// Storing a price also clears any pending or failed status for the key.
			pendingRequests.remove(key);
		}
	}

	void markFailed(Collection<SkuKey> keys) {
		synchronized (prices) {
			// A single entry is shared by every key, so they all expire together two minutes after
			// this call.
			final CacheEntry failed = new CacheEntry("failed");

			keys.stream()
					.map(key -> new SkuKey(key.uidAlias, key.freeImages))
					.forEach(key -> putPending(failed, key));
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// Private Methods
	// //////////////////////////////////////////////////////////////////////////

	private void putPending(CacheEntry entry, SkuKey key) {
		pendingRequests.put(key, entry);
	}

	// request should be queued
	private String requestPrice(SkuKey key) {
		final PriceRequester handler = listener.get();

		if (handler == null) {
			return "failed";
		}

		synchronized (prices) {
			final CacheEntry entry = pendingRequests.get(key);

			if (entry != null) {
				if (entry.isExpired()) {
					pendingRequests.remove(key);
					return "failed";
				}
				return entry.value;
			}

			// add a pending request
			final CacheEntry requestEntry = new CacheEntry("pending");
			pendingRequests.put(key, requestEntry);
		}

		// request the price
		handler.postRequest(key.uidAlias, key.freeImages);

		return "pending";
	}

	// //////////////////////////////////////////////////////////////////////////
	// Inner Classes
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Asks the store for a price that is not cached yet: the billing front, BillingManager.
	 */
	public interface PriceRequester {
		void postRequest(String uidAlias, int freeImages);
	}

	private abstract static class InstanceHolder {
		private static final PriceCache INSTANCE = new PriceCache();

		static PriceCache getInstance() {
			return INSTANCE;
		}
	}

	private static final class CacheEntry {
		/**
		 * Expiry windows: 20 seconds for "pending" entries, 2 minutes for any other status.
		 */
		private static final long PENDING_TIMEOUT = DateTimeUtils.secondsToMillis(20);
		private static final long FAILED_TIMEOUT = DateTimeUtils.minutesToMillis(2);

		String value;
		final long timestamp = System.currentTimeMillis();

		CacheEntry(String value) {
			this.value = value;
		}

		boolean isExpired() {
			if (value.equals("pending")) { // if PENDING
				return System.currentTimeMillis() - timestamp > PENDING_TIMEOUT;
			} else {
				return System.currentTimeMillis() - timestamp > FAILED_TIMEOUT;
			}
		}
	}

	/**
	 * formattedPrice is final, while amount and currencyCode remain assignable after construction.
	 */
	public static final class PriceInfo {

		public final String formattedPrice;
		public double amount;
		public String currencyCode;

		PriceInfo(String formattedPrice, double amount, String currencyCode) {
			this.formattedPrice = formattedPrice;
			this.amount = amount;
			this.currencyCode = currencyCode;
		}
	}
}
