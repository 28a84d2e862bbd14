/*
 * Connects to Google Play Billing and turns its asynchronous callbacks into purchase, price and
 * failure notifications for the shared billing base class. connect() sets the started flag and
 * builds a client. Three RetryTimers share one main-thread Handler and drive connecting, the
 * periodic purchase audit and the consumption of queued tokens. Store callbacks hand their results
 * to TaskRunner, where purchases are unpacked into JSON records, matched to a BillingContext,
 * reported and queued for upload. pendingTokens and purchaseUserIds are shared between the
 * purchase, audit and consume paths. A token enters them when a purchase is consumable or fails to
 * unpack, and leaves once consumption succeeds.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import app.util.DateTimeUtils;
import app.util.Strings;
import app.util.TaskRunner;

import com.syvorio.jigsawgenius.ApplicationBase;
import com.syvorio.jigsawgenius.PreferenceDefaults;
import com.syvorio.jigsawgenius.ThemePack;
import com.syvorio.jigsawgenius.UsageTracker;
import com.syvorio.jigsawgenius.services.UserDataManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GooglePlayBilling extends BillingImplementation
	implements Handler.Callback,
		PurchasesUpdatedListener,
		ProductDetailsResponseListener,
		ConsumeResponseListener
{
	//region Declarations
	private static final long retryDelay = DateTimeUtils.secondsToMillis(5);

	/**
	 * Built without a refresh interval, so it goes quiet after a successful setup and only retries
	 * on failure.
	 */
	private final RetryTimer connectionRetryTimer;
	/**
	 * Refreshes every TIMEOUT after a successful audit, so owned purchases are re-read
	 * periodically while connected.
	 */
	private final RetryTimer purchaseQueryTimer;
	private final RetryTimer consumeTimer;

	/**
	 * Kept as fields so that the exact same Runnable instance can later be passed to
	 * handler.removeCallbacks.
	 */
	private final Runnable skuRetryRunnable = this::queryInventory;
	private final Runnable connectRunnable = this::startClientConnection;
	private final Runnable purchaseQueryRunnable = this::queryPurchases;
	private final Runnable consumeRunnable = this::consumePendingPurchase;

	private BillingClient billingClient;

	/**
	 * Set by connect() and cleared by disconnect(). While false, startBillingClient does nothing
	 * and a service disconnect is not followed by a reconnect.
	 */
	private boolean started = false;

	private final Handler handler;

	/**
	 * Any code not listed here, including 0 and unknown codes, falls through to FAILED in
	 * toBillingResponse. For example, 12 gives SERVICE_UNAVAILABLE and 99 gives FAILED.
	 */
	private static final Map<Integer, BillingError> responseCodeMap = new HashMap<>();

	static {
		responseCodeMap.put(1, BillingError.CANCELLED);
		responseCodeMap.put(2, BillingError.SERVICE_UNAVAILABLE);
		responseCodeMap.put(3, BillingError.SERVICE_UNAVAILABLE);
		responseCodeMap.put(12, BillingError.SERVICE_UNAVAILABLE);
		responseCodeMap.put(4, BillingError.FAILED);
		responseCodeMap.put(5, BillingError.FAILED);
		responseCodeMap.put(6, BillingError.FAILED);
		responseCodeMap.put(7, BillingError.ITEM_ALREADY_OWNED);
		responseCodeMap.put(8, BillingError.ITEM_NOT_OWNED);
	}

	/**
	 * Keyed by the unprefixed SKU and filled by handleSkuDetails. Lookups for prices and purchase
	 * flows read this map.
	 */
	private final Map<String, ProductDetails> productDetails = new HashMap<>();
	/**
	 * Purchase token mapped to the uid reported for it. Filled for consumable packs and for
	 * purchases that failed to process, and emptied per token when consumption succeeds.
	 */
	private final Map<String, String> purchaseUserIds = new HashMap<>();

	/**
	 * Tokens waiting to be consumed. They are drained one per consume-timer tick.
	 */
	private final Set<String> pendingTokens = new HashSet<>();
	//endregion

	public GooglePlayBilling(Context ctx, Map<String, String> pending, PurchaseListener listener) {
		super(ctx, pending, listener);

		// All timers post to this handler, so connection attempts and timer callbacks run on the
		// main thread. Clearing this handler also cancels every timer's pending attempt.
		handler = new Handler(Looper.getMainLooper(), this);
		connectionRetryTimer = new RetryTimer.Builder()
			.setHandler(handler)
			.setCallback(connectRunnable)
			.build();

		purchaseQueryTimer = new RetryTimer.Builder()
			.setHandler(handler)
			.setCallback(purchaseQueryRunnable)
			.setRefreshInterval(TIMEOUT)
			.build();

		consumeTimer = new RetryTimer.Builder()
			.setHandler(handler)
			.setCallback(consumeRunnable)
			.setRefreshInterval(retryDelay)
			.build();
	}

	// region methods
	private BillingError toBillingResponse(int responseCode) {
		return responseCodeMap.getOrDefault(responseCode, BillingError.FAILED);
	}

	private void logBillingResult(String message, BillingResult result) {
		final int responseCode = result.getResponseCode();
		final String debugMessage = result.getDebugMessage();

		final String logText = Strings.isNullOrEmpty(debugMessage)
			? String.format(Locale.US, "%1$s - %2$s", message, responseCode)
			: String.format(Locale.US, "%1$s - %2$s %3$s", message, responseCode, debugMessage);

		Log.e("GoogleBilling", logText);
	}

	/**
	 * Builds a fresh client and schedules a connection attempt. It only does anything after
	 * connect() has set started.
	 */
	private void startBillingClient() {
		if (!started) return;

		// Ending a ready client also clears every pending callback on the shared handler, timers
		// included.
		if (isConnected()) {
			endClientConnection();
		}

		billingClient = BillingClient.newBuilder(context)
			.enablePendingPurchases(
				PendingPurchasesParams.newBuilder()
					.enableOneTimeProducts()
					.build()
			)
			.setListener(this)
			.build();


		// reset() makes the timer idle, so scheduleNext posts the first attempt after the
		// builder's minimum delay of 125 ms.
		connectionRetryTimer.reset();
		connectionRetryTimer.scheduleNext();
	}

	private void startClientConnection() {
		// Each timer attempt runs this, and RetryTimer.runAttempt schedules the next retry as a
		// failure right afterwards. A successful setup cancels that retry. Otherwise it fires
		// after 2 minutes, then 2.4, then 2.88, growing by 20% each time up to 30 minutes.
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult result) {
				// Only code 0 counts as success. The handler is cleared before the new work is
				// posted, so any stale timer attempts are dropped. The audit timer, the consume
				// timer and a product query 10 ms later are then started. Reversing that order
				// would cancel the freshly scheduled work.
				if (result.getResponseCode() == 0) {
					connectionRetryTimer.recordSuccess();
					handler.removeCallbacksAndMessages(null);
					purchaseQueryTimer.scheduleNext();
					consumeTimer.scheduleNext();
					handler.postDelayed(skuRetryRunnable, 10L);
					return;
				}

				// Only logged here. The retry already queued by the connection timer's attempt
				// carries the reconnect.
				logBillingResult("initialise: Connection failed", result);
			}

			@Override
			public void onBillingServiceDisconnected() {
				// Drops all queued timer work tied to the lost connection. Reconnection restarts
				// the backoff from its minimum delay.
				handler.removeCallbacksAndMessages(null);

				// reconnect unless the billing has been stopped
				if (started) {
					connectionRetryTimer.reset();
					connectionRetryTimer.scheduleNext();
				}
			}
		});
	}

	private void endClientConnection() {
		// The handler is cleared before the client is dropped, so no queued attempt runs after
		// billingClient becomes null.
		handler.removeCallbacksAndMessages(null);
		if (isConnected()) {
			billingClient.endConnection();
		}
		billingClient = null;
	}

	private void consumePurchase(String token) {
		final ConsumeParams params = ConsumeParams.newBuilder()
			.setPurchaseToken(token)
			.build();

		// The result arrives in onConsumeResponse, which moves the handling onto TaskRunner.
		billingClient.consumeAsync(params, this);
	}

	/**
	 * On failure the token stays in pendingTokens and is tried again on a later tick. On success
	 * it is removed from both token collections.
	 */
	private void handleConsumeResponse(int responseCode, BillingResult result, String token) {
		if (responseCode != 0) {
			logBillingResult("onConsumeResponse: failed to consume item", result);

			consumeTimer.noteFailure();
			return;
		}

		consumeTimer.recordSuccess();
		pendingTokens.remove(token);
		purchaseUserIds.remove(token);
	}

	private void consumePendingPurchase() {
		if (pendingTokens.isEmpty()) {
			consumeTimer.recordSuccess();
			return;
		}

		// Consumes at most one token per tick, whichever the HashSet iterator yields first. Three
		// queued tokens therefore need three successful ticks, roughly five seconds apart.
		pendingTokens.stream().limit(1)
			.forEach(this::consumePurchase);
	}

	private void handleAcknowledgeResult(BillingResult result) {
		final int responseCode = result.getResponseCode();

		if (responseCode != 0) {
			logBillingResult("acknowledge: failed to acknowledge purchase", result);
		}
	}

	private void acknowledgePurchase(Purchase purchase) {
		// Skips purchases whose state is not 1, ones already acknowledged, and any call made while
		// the client is not ready.
		if (purchase.getPurchaseState() != 1 ||
			purchase.isAcknowledged() ||
			!isConnected()) return;

		final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
			.setPurchaseToken(purchase.getPurchaseToken())
			.build();

		billingClient.acknowledgePurchase(params, this::handleAcknowledgeResult);
	}

	/**
	 * Receives the audit result. Any non-zero code is only logged. The audit timer then gets no
	 * recordSuccess, so the failure-path retry queued by its attempt stays in place.
	 */
	private void handlePurchaseAudit(BillingResult result, List list) {
		final int responseCode = result.getResponseCode();

		if (responseCode != 0) {
			logBillingResult("requestAudit: failed", result);
			return;
		}

		// copy to array list
		final ArrayList<Purchase> arrayList = new ArrayList<>(list);
		// The list is copied before the background handoff so the worker does not share the
		// library's list.
		TaskRunner.execute(() -> handleQueryPurchases(arrayList));

	}

	private void queryPurchases() {
		if (!isConnected()) return;

		final QueryPurchasesParams request = QueryPurchasesParams.newBuilder()
			.setProductType("inapp")
			.build();

		// Queries only one-time ("inapp") products. Results flow through handlePurchaseAudit to
		// handleQueryPurchases.
		billingClient.queryPurchasesAsync(request, this::handlePurchaseAudit);
	}

	private JSONObject unpackPurchase(Purchase purchase, boolean isFromAudit) throws BillingException {
		try {
			if (purchase.getProducts().isEmpty()) {
				throw new BillingException(BillingError.DATA_ERROR, "No SKU in product details");
			}

			final JSONObject record = new JSONObject();
			record.put("isFromAudit", isFromAudit);

			final String sku = unprefixSku(purchase.getProducts().get(0));
			record.put("sku", sku);
			record.put("purchaseToken", purchase.getPurchaseToken());
			record.put("purchaseTime", purchase.getPurchaseTime());
			record.put("userId", PreferenceDefaults.getAcId(context));

			// the purchase flow stores the user and the purchase fields in the account identifiers
			final AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
			if (identifiers != null) {
				final String userId = unpackFields(identifiers.getObfuscatedAccountId());
				if (userId != null) {
					record.put("userId", userId);
				}
				extractComponents(identifiers.getObfuscatedProfileId(), record);
			}

			// A record without a uid is rejected for pack-type SKUs, and otherwise falls back to
			// the SKU itself.
			if (!record.has("uid")) {
				if (ThemePack.isValidPackType(sku)) {
					throw new BillingException(BillingError.DATA_ERROR, "Price tier purchase but no UID");
				}
				record.put("uid", sku);
			}

			final String uid = record.optString("uid");

			String orderId = purchase.getOrderId();
			// Purchases without an order id get one built from the SKU and purchase time, such as
			// "pack_a:12345", and are flagged with hasGeneratedId.
			if (Strings.isNullOrEmpty(orderId)) {
				orderId = sku + ":" + purchase.getPurchaseTime();
				record.put("hasGeneratedId", true);
			}
			record.put("orderId", orderId);

			// Pack-type purchases are marked consumable, and their token is mapped to the uid so
			// it can be consumed later.
			if (ThemePack.isValidPackType(sku)) {
				purchaseUserIds.put(purchase.getPurchaseToken(), uid);
				record.put("isConsumable", true);
			}

			// optInt yields 0 for absent keys, so records without these counts pass the check.
			if (record.optInt("coinsPurchased") < 0 || record.optInt("coinsSpent") < 0
				|| record.optInt("freeImages") < 0) {
				throw new BillingException(BillingError.DATA_ERROR, "Either Coins Earned, Coins Spent or Free Images is negative");
			}

			return record;
		} catch (JSONException e) {
			// JSON failures are logged and rethrown as DATA_ERROR, so callers only need to handle
			// BillingException.
			Log.e("GoogleBilling", "unpackPurchase: JSON exception: " + e.getMessage());
			throw new BillingException(BillingError.DATA_ERROR, "JSON Error unpacking Receipts");
		}
	}
	//endregion

	// region Billing listeners

	// purchases updated response
	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
		// Non-zero codes go to handlePurchaseError. A null or empty success list is ignored.
		// Otherwise a copy of the list is processed on TaskRunner.
		final int responseCode = result.getResponseCode();

		if (responseCode != 0) {
			TaskRunner.execute(() -> handlePurchaseError(result));
			return;
		}

		if (list == null || list.isEmpty()) return;

		// copy to an array list
		final ArrayList<Purchase> arrayList = new ArrayList<>(list);

		TaskRunner.execute(() -> processPurchases(arrayList));
	}

	@Override
	public void onProductDetailsResponse(BillingResult result, List<ProductDetails> list) {
		// On success, details are re-keyed by unprefixed SKU before being merged on the background
		// thread. On failure, price retries are handled by handlePriceFailure.
		final int responseCode = result.getResponseCode();

		if (responseCode != 0) {
			TaskRunner.execute(() -> handlePriceFailure(result));
			return;
		}

		final HashMap<String, ProductDetails> detailsCache = new HashMap<>();

		for (ProductDetails detail : list) {
			final String sku = unprefixSku(detail.getProductId());

			detailsCache.put(sku, detail);
		}

		TaskRunner.execute(() -> handleSkuDetails(detailsCache));
	}

	@Override
	public void onConsumeResponse(BillingResult result, String token) {
		final int responseCode = result.getResponseCode();

		// The response code is read here, and the rest of the work runs on TaskRunner.
		TaskRunner.execute(() -> handleConsumeResponse(responseCode, result, token));
	}

	/**
	 * Handles purchases reported by the purchase flow. Each purchase in state 1 is unpacked and
	 * matched to its BillingContext by key and token. It is then reported through notifyPurchased
	 * and the listener, with a Transaction priced from the cache, and finally acknowledged.
	 * Records that succeed are uploaded together as one batch.
	 */
	private void processPurchases(ArrayList<Purchase> list) {
		final JSONArray purchases = new JSONArray();

		for (Purchase purchase : list) {
			if (purchase.getPurchaseState() != 1) continue;
			// Starts as the active context, so that if unpacking fails the catch block can still
			// report and release it.
			BillingContext context = purchaseStore.getActiveContext();

			try {
				final JSONObject record = unpackPurchase(purchase, false);

				final String key = buildPurchaseKey(record);
				final String check = record.optString("purchaseToken");

				context = purchaseStore.findContext(key, check);

				if (context == null) {
					throw new BillingException(BillingError.UNKNOWN, "no billing context found");
				}

				purchases.put(record);

				final String itemSku = record.optString("uid");
				final int freeImages = record.optInt("freeImages");
				final int coinsSpent = record.optInt("coinsSpent");


				notifyPurchased(itemSku);

				// Falls back to defaultPrice when no price is cached for this uid and free-image
				// count.
				final PriceCache.PriceInfo info = PriceCache.getInstance().
					getPriceOrDefault(itemSku, freeImages);

				final Transaction entry = new Transaction.Builder("google", Strings.nullToEmpty(purchase.getOrderId()), info)
					.freeImages(freeImages)
					.coinsUsed(coinsSpent)
					.coupon(context.coupon)
					.reference(context.reference)
					.build(this.context);

				listener.onPurchaseComplete(itemSku, entry);

				final long purchaseTime = purchase.getPurchaseTime();
				// A non-positive purchase time is not recorded as usage.
				if (purchaseTime > 0) {
					UsageTracker.getInstance(this.context).recordPurchase(purchaseTime);
				}

				// Acknowledged only after the listener has been told of the completed purchase.
				acknowledgePurchase(purchase);

			} catch (BillingException ex) {
				// The token is queued for consumption and mapped to the context's alias when a
				// context was found, or to the SKU when none was.
				final String token = purchase.getPurchaseToken();
				final String itemSku = purchase.getProducts().isEmpty() ? "" : unprefixSku(purchase.getProducts().get(0));
				final String uid = context != null ? context.uidAlias : itemSku;

				if (Strings.isNotEmpty(token)) {
					pendingTokens.add(token);
					if (!itemSku.isEmpty()) {
						purchaseUserIds.put(token, uid);
					}
				}

				purchaseStore.releaseContext(context);

				Log.e("GoogleBilling", String.format(Locale.US, "onPurchaseResponse: Error - %s. item is %s", ex.getMessage(), uid));

				notifyFailure(uid, ex.getError());

			}
		}

		if (purchases.length() > 0) {
			// context here is the instance field again, because the loop's BillingContext local is
			// out of scope.
			UserDataManager.getInstance(context).enqueuePurchase(null, "google", purchases);
		}
	}

	/**
	 * Handles the audit of owned purchases. Each state-1 purchase becomes a record marked
	 * isFromAudit, and its time is kept if DateTimeUtils.isInValidRange accepts it. Only the
	 * filled prefix of purchaseDates is sorted. For example, times 300 and 100 give [100, 300],
	 * and 100 is passed as the first-used time.
	 */
	private void handleQueryPurchases(ArrayList<Purchase> purchases) {
		final long[] purchaseDates = new long[purchases.size()];
		int validPurchaseCount = 0;
		final JSONArray records = new JSONArray();

		for (Purchase record : purchases) {
			try {
				if (record.getPurchaseState() != 1) {
					continue;
				}

				records.put(unpackPurchase(record, true));

				final long reference = record.getPurchaseTime();
				if (DateTimeUtils.isInValidRange(reference)) {
					purchaseDates[validPurchaseCount++] = reference;
				}

				acknowledgePurchase(record);

			} catch (BillingException e) {
				// Failed audit entries are queued for consumption under their SKU rather than a
				// context alias.
				final String token = record.getPurchaseToken();
				final String input = record.getProducts().isEmpty() ? "" : unprefixSku(record.getProducts().get(0));

				if (Strings.isNotEmpty(token)) {
					pendingTokens.add(token);
					if (!input.isEmpty()) {
						purchaseUserIds.put(token, input);
					}
				}

				Log.e("GoogleBilling", String.format(Locale.US, "queryPurchasesAsync: Error - %s. item is %s", e.getMessage(), input));


			}
		}

		if (validPurchaseCount > 0) {
			Arrays.sort(purchaseDates, 0, validPurchaseCount);
			UsageTracker.getInstance(context).restorePurchases(purchaseDates, validPurchaseCount);

			final ApplicationBase instance = ApplicationBase.getInstance();
			if (instance != null) {
				instance.recordFirstUsed(purchaseDates[0]);
			}
		}

		// Enqueued even when records is empty. The audit timer is marked successful afterwards,
		// which schedules the next refresh.
		UserDataManager.getInstance(context).enqueueAudit(null, "google", records);

		purchaseQueryTimer.recordSuccess();
	}

	private void handleSkuDetails(HashMap<String, ProductDetails> details) {
		// Details are merged into the lasting map so that earlier results stay available. All
		// pending price requests are then resolved against the whole map.
		productDetails.putAll(details);

		// resolve all the pending price requests
		resolvePendingPrices(productDetails, this::toPriceInfo);
	}

	/**
	 * Pending price keys are marked failed so callers stop waiting. The product query is retried
	 * after 60 seconds.
	 */
	private void handlePriceFailure(BillingResult result) {
		logBillingResult("getPrices: failed to get price", result);

		// mark the pending requests as failed in the cache
		PriceCache.getInstance().markFailed(pendingPurchases);

		// try again in a minute
		handler.postDelayed(skuRetryRunnable, 60000L);
	}
	
	private void handlePurchaseError(BillingResult result) {
		logBillingResult("onPurchasesUpdated: failed", result);

		final BillingError response = toBillingResponse(result.getResponseCode());

		// if purchasing flow error we need to get the key from the purchase store
		final BillingContext context = purchaseStore.getActiveContext();
		final String itemSku;
		if (context == null) {
			itemSku = "";
		} else {
			itemSku = context.uidAlias;
			purchaseStore.releaseContext(context);
		}

		notifyFailure(itemSku, response);
	}

	private QueryProductDetailsParams.Product buildProductParams(SkuKey key) {
		return QueryProductDetailsParams.Product.newBuilder()
			.setProductId(prefixSku(key.sku))
			.setProductType("inapp")
			.build();
	}

	// endregion

	// region Timer Related Methods
	@Override
	public boolean handleMessage(Message msg) {
		// Returns true for every message, marking it handled.
		return true;
	}
	// endregion

	// region BillingImplementation methods
	@Override
	String getSourceName() {
		return Strings.nullToEmpty("Google Play");
	}

	@Override
	public void queryInventory() {
		// Cancels any queued retry first, so only one product query is in flight from this path.
		handler.removeCallbacks(skuRetryRunnable);

		if (pendingPurchases.isEmpty()) {
			// nothing to query
			return;
		}
		if (!isConnected()) {
			// not connected so cannot continue
			PriceCache.getInstance().markFailed(pendingPurchases);
			return;
		}

		// build product request
		final List<QueryProductDetailsParams.Product> productList = pendingPurchases.stream()
			.distinct()
			.map(this::buildProductParams)
			.collect(Collectors.toList());

		final QueryProductDetailsParams builtParams = QueryProductDetailsParams.newBuilder()
			.setProductList(productList)
			.build();

		billingClient.queryProductDetailsAsync(builtParams, this);
	}

	@Override
	public void handlePurchases(String userId, boolean isFromReceipt, List<String> list) {
		if (list.isEmpty()) return;

		// The tokens are handed to purchaseStore. Those already known in purchaseUserIds, which
		// are consumables and failed purchases, are queued for consumption.
		purchaseStore.processTokens(list);

		pendingTokens.addAll(
			list
				.stream()
				.filter(purchaseUserIds::containsKey)
				.collect(Collectors.toList())
		);
	}

	@Override
	public void restorePurchases() {
		// Runs an audit straight away. It does nothing when the client is not ready.
		queryPurchases();
	}

	@Override
	public boolean isConnected() {
		return billingClient != null && billingClient.isReady();
	}

	@Override
	public void connect() {
		// started must be set first, because startBillingClient returns early while it is false.
		started = true;
		startBillingClient();
	}

	@Override
	public void disconnect() {
		// Cleared before ending the connection, so onBillingServiceDisconnected does not schedule
		// a reconnect.
		started = false;
		endClientConnection();
	}

	@Override
	public void acknowledge(String packId, int freeImages) {
		// Requests a price for the pack and free-image count using the cached product details.
		requestPriceFor(packId, freeImages, productDetails, this::toPriceInfo);
	}

	private void startPurchaseFlow(Activity activity, BillingContext context, ProductDetails details) {
		// reference
		final String user = PreferenceDefaults.getAcId(this.context);
		final String reference = context.buildParams();

		final BillingFlowParams.ProductDetailsParams productParam = BillingFlowParams.ProductDetailsParams.newBuilder()
			.setProductDetails(details)
			.build();

		final BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
			.setProductDetailsParamsList(Collections.singletonList(productParam))
			.setObfuscatedAccountId(packFields(user))
			.setObfuscatedProfileId(packFields(reference))
			.build();

		final BillingResult result = billingClient.launchBillingFlow(activity, purchaseParams);

		if (result.getResponseCode() == 0) {
			// On a successful launch the context becomes active under its key, so that
			// processPurchases and handlePurchaseError can find it. Other codes are mapped through
			// responseCodeMap and reported as failures.
			purchaseStore.setActiveContext(context, context.buildKey());
			return;
		}

		logBillingResult("requestPurchase: failed", result);

		final BillingError response = toBillingResponse(result.getResponseCode());
		notifyFailure(context.uidAlias, response);
	}

	@Override
	public void launchPurchaseFlow(Activity activity, String pack, int freeImages, int coins, String source, String coupon) {
		requestPurchase(pack, freeImages, coins, source, coupon, productDetails, (c, d) -> startPurchaseFlow(activity, c, d));
	}
	// endregion

	private PriceCache.PriceInfo toPriceInfo(ProductDetails details) {
		// Products without a one-time offer get defaultPrice. Micros are divided by one million,
		// so 990000 becomes 0.99.
		final ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();

		if (offer == null) {
			return PriceCache.defaultPrice;
		}

		final String price = offer.getFormattedPrice();
		final double amount = offer.getPriceAmountMicros() / 1_000_000d;
		final String currency = offer.getPriceCurrencyCode();

		return new PriceCache.PriceInfo(price, amount, currency);
	}
}
