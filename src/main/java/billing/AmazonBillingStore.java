/*
 * Connects the app's billing layer to the Amazon in-app purchasing service, turning its
 * asynchronous callbacks into price-cache updates, purchase notifications and queued server
 * records. connect registers this object as the listener and requests user data, then uses the
 * main-thread handler to post a product query and to arm purchase-update fetches through the retry
 * timer. Product responses fill the products map, which acknowledge and launchPurchaseFlow use for
 * pricing and buying. Purchase responses are matched to the billing context that startPurchase
 * stored under the request id. Purchase-update pages collect in pendingReceipts and, after the
 * last page, are restored oldest first and queued as one audit.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.syvorio.jigsawgenius.ApplicationBase;
import com.syvorio.jigsawgenius.EntitlementManager;
import com.syvorio.jigsawgenius.PreferenceDefaults;
import com.syvorio.jigsawgenius.services.UserDataManager;
import com.syvorio.jigsawgenius.ThemePack;
import com.syvorio.jigsawgenius.UsageTracker;

import app.util.DateTimeUtils;
import app.util.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing implementation used on Amazon.
 */
public final class AmazonBillingStore
    extends BillingImplementation implements Handler.Callback, PurchasingListener {

  private static final String TAG = "AmazonBilling";

  /**
   * Set from the user-data response and empty until then, or when the service names no
   * marketplace; passed as the transaction country code.
   */
  private String marketplace = "";
  /**
   * Becomes "Amazon-" plus the marketplace once user data names one, e.g. "Amazon-DE"; reported by
   * getSourceName and used as the transaction source.
   */
  private String storeName = "Amazon";
  /**
   * Currency of the marketplace's country; while it is empty, toProductInfo leaves every parsed
   * amount at 0.
   */
  private String currencyCode = "";
  private String userId = "";
  /**
   * Products keyed by unprefixed SKU, added by each successful product-data response and never
   * removed here; read when pricing and purchasing.
   */
  private final Map<String, Product> products = new HashMap<>();
  /**
   * Id of the most recent getPurchaseUpdates call, including follow-up pages; handlePurchases
   * compares an audit id with it to end full syncing.
   */
  private RequestId purchaseUpdatesRequestId = null;
  /**
   * Starts true, so the first update fetch asks for the whole purchase history; cleared once the
   * audit for the latest request has been handled, after which fetches ask only for changes.
   */
  private boolean fullSync = true;
  /**
   * Receipts gathered across the pages of one purchase-updates sync; cleared when a fetch starts
   * and after the last page is processed.
   */
  private final List<Receipt> pendingReceipts = new ArrayList<>();
  /**
   * Doubles as the connection flag returned by isConnected.
   */
  private boolean userDataReady = false;
  private final Runnable fetchUpdatesTask = () -> fetchPurchaseUpdates();
  private final Runnable fetchProductsTask = this::queryInventory;
  private boolean started = false;

  private final Handler handler = new Handler(Looper.getMainLooper(), this);
  /**
   * Runs fetchUpdatesTask on the handler; connectIfNeeded arms it with scheduleNext, and
   * recordSuccess is reported only after a complete sync.
   */
  private final RetryTimer retryScheduler = new RetryTimer.Builder()
      .setHandler(handler)
      .setCallback(fetchUpdatesTask)
      .setRefreshInterval(TIMEOUT)
      .build();

  public AmazonBillingStore(Context context, Map<String, String> prices, PurchaseListener listener) {
    super(context, prices, listener);
  }

  /**
   * notifyFulfillment tells the service the receipt was handled; an empty or null receipt id is
   * skipped, so no call is made without one.
   */
  private void fulfill(final String receiptId) {
    if (Strings.isNotEmpty(receiptId)) {
      PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
    }
  }

  /**
   * Removing every callback and message cancels both the pending product query and any scheduled
   * purchase-update retry before the connection flag is cleared.
   */
  private void resetConnection() {
    handler.removeCallbacksAndMessages(null);
    if (isConnected()) {
      userDataReady = false;
    }
  }

  /**
   * The amount keeps only digits and separators and treats a comma as the decimal point: "€1,99"
   * becomes "1.99" and parses to 1.99. "1,299.00" becomes "1.299.00", fails to parse and leaves 0.
   * Parsing is skipped until the marketplace currency is known.
   */
  private PriceCache.PriceInfo toProductInfo(final Product product) {
    final String priceString = product.getPrice();
    double amount = 0;
    if (!currencyCode.isEmpty()) {
      try {
        amount = Double.parseDouble(
            priceString.replaceAll("[^,.0-9]", "").replace(',', '.'));
      } catch (NumberFormatException ignore) {
        // not a number
      }
    }
    return new PriceCache.PriceInfo(priceString, amount, currencyCode);
  }

  /**
   * Marks the store connected right after registering, so the product query posted 10 ms later and
   * the fetch armed by the retry timer pass their isConnected checks before user data returns. The
   * handler is cleared first so tasks left from an earlier connection are not doubled.
   */
  private void connectIfNeeded() {
    if (isConnected()) {
      return;
    }
    PurchasingService.registerListener(context, this);
    userDataReady = true;
    PurchasingService.getUserData();
    handler.removeCallbacksAndMessages(null);
    retryScheduler.scheduleNext();
    handler.postDelayed(fetchProductsTask, 10L);
  }

  /**
   * Maps a pending price key to the prefixed SKU the service expects.
   */
  private String skuOf(final SkuKey key) {
    return prefixSku(key.sku);
  }

  /**
   * The request id is kept with the active context so onPurchaseResponse can find the context for
   * this call's response.
   */
  private void startPurchase(BillingContext context, Product product) {
    RequestId requestId = PurchasingService.purchase(prefixSku(context.sku));
    purchaseStore.setActiveContext(context, requestId.toString());
  }

  /**
   * Clearing pendingReceipts first keeps pages from an earlier, unfinished sync out of this one;
   * the returned id is saved so handlePurchases can match the resulting audit.
   */
  private void fetchPurchaseUpdates() {
    if (!isConnected()) {
      return;
    }
    pendingReceipts.clear();
    purchaseUpdatesRequestId = PurchasingService.getPurchaseUpdates(fullSync);
  }

  /**
   * Builds the JSON record sent for one receipt. The uid is the unprefixed SKU unless that SKU is
   * a pack type. A billing context found by receipt id replaces the uid with its alias and marks
   * the item consumable. With neither, the uid is empty and DATA_ERROR is thrown. JSON failures
   * are rethrown as DATA_ERROR as well, so callers handle a single exception type.
   */
  private JSONObject unpackPurchase(Receipt receipt, boolean isAudit)
      throws BillingException {
    try {
      final JSONObject purchase = new JSONObject();
      purchase.put("isFromAudit", isAudit);
      String purchaseToken = receipt.getReceiptId();
      BillingContext context = purchaseStore.findContext(null, purchaseToken);
      final String itemKey = unprefixSku(receipt.getSku());
      String uid = (!ThemePack.isValidPackType(itemKey)) ? itemKey : "";
      if (context != null) {
        uid = context.uidAlias;
        purchase.put("isConsumable", true);
        if (context.coinsSpent > 0) {
          purchase.put("coinsSpent", context.coinsSpent);
        }
        if (context.freeImages > 0) {
          purchase.put("freeImages", context.freeImages);
        }
      }
      if (uid.isEmpty()) {
        throw new BillingException(BillingImplementation.BillingError.DATA_ERROR, "Price tier purchase but no UID");
      }
      purchase.put("sku", itemKey);
      purchase.put("uid", uid);
      purchase.put("userId", PreferenceDefaults.getAcId(this.context));
      purchase.put("purchaseTime", receipt.getPurchaseDate().getTime());
      // Example: SKU "p.item" bought at time 1000 gives "p.item:1000", which then serves as both
      // order id and purchase token.
      if (Strings.isNullOrEmpty(purchaseToken)) {
        // No receipt id: derive one from the SKU and purchase time
        purchaseToken = receipt.getSku() + ":" +
            purchase.getLong("purchaseTime");
        purchase.put("hasGeneratedId", true);
      }
      purchase.put("orderId", purchaseToken);
      purchase.put("purchaseToken", purchaseToken);
      return purchase;
    } catch (JSONException e) {
      Log.e(TAG, "unpackPurchase: JSON exception: " + e.getMessage());
      throw new BillingException(BillingImplementation.BillingError.DATA_ERROR, e.getMessage());
    }
  }

  @Override
  String getSourceName() {
    return Strings.nullToEmpty(storeName);
  }

  // Handler

  @Override
  public boolean handleMessage(Message message) {
    // Every message counts as handled; the handler is used only for posted Runnables, which
    // Android runs without calling this callback.
    return true;
  }

  /**
   * Removes its own posted run so a direct call is not repeated by the handler. With nothing
   * pending it returns at once. While disconnected, every pending key is marked failed in the
   * price cache instead of waiting. Otherwise the distinct prefixed SKUs are requested, and the
   * answer arrives in onProductDataResponse.
   */
  @Override
  public void queryInventory() {
    handler.removeCallbacks(fetchProductsTask);
    if (pendingPurchases.isEmpty()) {
      return;
    }
    if (!isConnected()) {
      PriceCache.getInstance().markFailed(pendingPurchases);
      return;
    }
    PurchasingService.getProductData(pendingPurchases
        .stream()
        .map(this::skuOf)
        .collect(Collectors.toSet()));
  }

  /**
   * Passes any source tokens to the purchase store. When the batch is an audit whose id matches
   * the latest purchase-updates request, fullSync is cleared so later fetches ask only for
   * changes.
   */
  @Override
  public void handlePurchases(String purchasesId, boolean isAudit, List<String> sources) {
    if (!sources.isEmpty()) {
      purchaseStore.processTokens(sources);
    }
    if (isAudit && Strings.isNotEmpty(purchasesId)) {
      final RequestId requestId = purchaseUpdatesRequestId;
      if (requestId != null && purchasesId.equals(requestId.toString())) {
        fullSync = false;
      }
    }
  }

  // Listener

  @Override
  public void onProductDataResponse(ProductDataResponse prodResp) {
    final ProductDataResponse.RequestStatus status = prodResp.getRequestStatus();
    final PriceCache cache = PriceCache.getInstance();
    switch(status) {
    case SUCCESSFUL:
      // Unavailable SKUs come back prefixed; once unprefixed, they pick out the pending keys to
      // drop and mark failed, so those prices stop waiting.
      Set<String> invalidProds = prodResp.getUnavailableSkus();
      if (!invalidProds.isEmpty()) {
        final Set<String> unprefixedSkus = invalidProds
            .stream()
            .map(this::unprefixSku)
            .collect(Collectors.toSet());
        final Set<SkuKey> failedKeys = pendingPurchases.stream()
            .filter(r -> unprefixedSkus.contains(r.sku))
            .collect(Collectors.toSet());
        pendingPurchases.removeAll(failedKeys);
        cache.markFailed(failedKeys);
      }

      // Access the price details for requested purchases
      final Map<String, Product> productData = prodResp.getProductData();
      // Entries with a null product are skipped; products are stored under the unprefixed SKU that
      // pending keys use.
      for (final String prodId : productData.keySet()) {
        final Product product = productData.get(prodId);
        if (product == null) {
          continue;
        }
        final String itemId = unprefixSku(product.getSku());
        products.put(itemId, product);
      }
      // Resolves against the whole accumulated map, so products from earlier responses can also
      // satisfy pending keys.
      resolvePendingPrices(products, this::toProductInfo);
      break;

    // Either failure marks every still-pending key failed; any other status leaves them pending.
    case FAILED:
    case NOT_SUPPORTED:
      Log.e(TAG, "onProductDataResponse: Failed - " + status);
      cache.markFailed(pendingPurchases);
      break;

    default:
      break;
    }
  }

  @Override
  public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
    // Successful responses are validated, matched to their context and recorded. Any
    // BillingException on that path releases the context, reports the failure and still fulfills
    // the receipt.
    final PurchaseResponse.RequestStatus requestStatus = purchaseResponse.getRequestStatus();
    final String requestId = Strings.toStringSafe(purchaseResponse.getRequestId());
    if (requestStatus == PurchaseResponse.RequestStatus.SUCCESSFUL) {
      final Receipt receipt = purchaseResponse.getReceipt();
      final String receiptId = Strings.nullToEmpty(receipt.getReceiptId());
      final String sku = unprefixSku(receipt.getSku());
      // Starts from the context of the payment under way, so the error path below discards it even
      // when the lookup by request and receipt finds nothing.
      BillingContext context = purchaseStore.getActiveContext(); 
      try {
        // Both ids are needed: the request id locates the context and the receipt id is what gets
        // fulfilled.
        if (requestId.isEmpty() || receiptId.isEmpty()) {
          throw new BillingException(BillingError.UNKNOWN, "receiptId and/or requestId is blank");
        }
        // A canceled receipt is reported as CANCELLED under the context's alias, or under the SKU
        // if none matches, and returns without fulfillment or context release.
        if (receipt.isCanceled()) {
          context = purchaseStore.findContext(requestId, null);
          notifyFailure(context != null ? context.uidAlias : sku,
                        BillingError.CANCELLED);
          return;
        }
        // Get pending purchase context
        context = purchaseStore.findContext(requestId, receiptId);
        if (context == null) {
          throw new BillingException(BillingError.UNKNOWN, "no billing context found");
        }

        // isAudit false marks this record as coming from a live purchase rather than a restore.
        final JSONObject purchase = unpackPurchase(receipt, false);
        final JSONArray transactions = new JSONArray().put(purchase);
        notifyPurchased(context.uidAlias);
        // Extract transaction detail
        final Transaction t = new Transaction.Builder(
            "amazon", receiptId,
            PriceCache.getInstance().getPriceOrDefault(
                context.uidAlias, context.freeImages))
            .freeImages(context.freeImages)
            .coinsUsed(context.coinsSpent)
            .source(storeName)
            .countryCode(marketplace)
            .coupon(context.coupon)
            .reference(context.reference)
            .build(this.context);

        listener.onPurchaseComplete(context.uidAlias, t);
        final Date pt = receipt.getPurchaseDate();
        // Only a present, positive purchase time is recorded for usage.
        if (pt != null) {
          final long ptt = pt.getTime();
          if (ptt > 0) {
            UsageTracker.getInstance(this.context).recordPurchase(ptt);
          }
        }
        // Queued under the request id, not the receipt id, together with the one-record array
        // built above.
        UserDataManager.getInstance(this.context)
            .enqueuePurchase(requestId, "amazon", transactions);

        // Fulfillment comes last, after the listener and the queue have the purchase.
        fulfill(receiptId);

      } catch (BillingException e) {
        // Reached from blank ids, a missing context or an unpack failure; the receipt is fulfilled
        // here too, as on success.
        purchaseStore.releaseContext(context);
        Log.e(TAG, String.format(Locale.US, "onPurchaseResponse: Error - %s. item is %s",
                                 e.getMessage(), (context != null) ? context.uidAlias : sku));
        notifyFailure((context != null) ? context.uidAlias : sku, e.getError());
        fulfill(receiptId);
      }
    } else {
      // Non-success responses carry no receipt, so only the request id can locate the context;
      // without a match the failure is reported with an empty uid.
      final BillingContext context = purchaseStore.findContext(requestId, null);
      final String uid = (context == null) ? "" : context.uidAlias;
      // FAILED and NOT_SUPPORTED both map to FAILED; any unlisted status becomes UNKNOWN.
      switch (requestStatus) {
      case ALREADY_PURCHASED:
        notifyFailure(uid, BillingError.ITEM_ALREADY_OWNED);
        break;

      case INVALID_SKU:
        notifyFailure(uid, BillingError.INVALID_SKU);
        break;

      case FAILED:
      case NOT_SUPPORTED:
        notifyFailure(uid, BillingError.FAILED);
        break;

      default:
        notifyFailure(uid, BillingError.UNKNOWN);
        break;
      }
    }
  }

  @Override
  public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
    final PurchaseUpdatesResponse.RequestStatus status = purchaseUpdatesResponse.getRequestStatus();
    switch (status) {
    case SUCCESSFUL:
      // Each page is appended; the batch is processed only after the page that reports no more.
      if (!purchaseUpdatesResponse.getReceipts().isEmpty()) {
        pendingReceipts.addAll(purchaseUpdatesResponse.getReceipts());
      }
      if (purchaseUpdatesResponse.hasMore()) {
        // Follow-up pages are always requested with false; the new id replaces the stored one, so
        // the audit below carries the last page's id.
        purchaseUpdatesRequestId = PurchasingService.getPurchaseUpdates(false);
      } else {
        // Sort the records
        Collections.sort(pendingReceipts, Comparator.comparing(Receipt::getPurchaseDate));

        // Restore purchases, oldest first.
        final long[] times = new long[pendingReceipts.size()];
        // times has a slot for every receipt, but only numTimes slots are filled. Example: five
        // receipts, one canceled, one untracked and one with an out-of-range time, leave numTimes
        // at 2.
        int numTimes = 0;
        final JSONArray purchases = new JSONArray();
        for (final Iterator<Receipt> it = pendingReceipts.iterator(); it.hasNext();) {
          final Receipt receipt = it.next();
          final ProductType type = receipt.getProductType();
          // Only entitled and consumable receipts are restored; other types are neither recorded
          // nor fulfilled.
          if ((type == ProductType.ENTITLED || type == ProductType.CONSUMABLE)) {
            final String itemKey = unprefixSku(receipt.getSku());
            try {
              // Canceled receipts are skipped without being fulfilled or recorded.
              if (receipt.isCanceled()) {
                continue;
              }
              // Untracked keys go to the catch, which logs and fulfills them without adding a
              // record.
              if (!EntitlementManager.isTrackedKey(itemKey)) {
                throw new BillingException(BillingError.INVALID_SKU);
              }
              // Marked as an audit record; a failure here also leads to fulfillment without a
              // record.
              purchases.put(unpackPurchase(receipt, true));
              fulfill(receipt.getReceiptId());
              Date pt = receipt.getPurchaseDate();
              if (pt != null) {
                final long ptt = pt.getTime();
                if (DateTimeUtils.isInValidRange(ptt)) {
                  times[numTimes++] = ptt;
                }
              }
            } catch (BillingException e) {
              Log.e(TAG, String.format(Locale.US, "onPurchaseUpdatesResponse: Error - %s. item is %s",
                                       e.getMessage(), itemKey));
              fulfill(receipt.getReceiptId());
            }
          }
        }
        // Empties the batch once processed so the next sync starts fresh.
        pendingReceipts.clear();

        if (numTimes > 0) {
          // Sorting only the filled prefix keeps the unused zero slots out of the order passed to
          // restorePurchases.
          Arrays.sort(times, 0, numTimes);
          UsageTracker.getInstance(context).restorePurchases(times, numTimes);
          ApplicationBase appBase = ApplicationBase.getInstance();
          if (appBase != null) {
            // Set the first-used date to the oldest valid transaction
            appBase.recordFirstUsed(times[0]);
          }
        }

        final String reqId = purchaseUpdatesResponse.getRequestId().toString();
        // Queued even when empty, under the last page's request id, which handlePurchases later
        // compares with purchaseUpdatesRequestId.
        UserDataManager.getInstance(context).enqueueAudit(reqId, "amazon", purchases);
        // Reached only after the last page; a FAILED or NOT_SUPPORTED response below skips it.
        retryScheduler.recordSuccess();
      }
      break;

    case FAILED:
    case NOT_SUPPORTED:
      Log.e(TAG, "onPurchaseUpdatesResponse: Failed - " + status);
      break;

    default:
      break;
    }
  }

  @Override
  public void onUserDataResponse(UserDataResponse userDataResponse) {
    final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();
    switch(status) {
    case SUCCESSFUL:
      userId = Strings.nullToEmpty(userDataResponse.getUserData().getUserId());
      final String userMarketplace = userDataResponse.getUserData().getMarketplace();
      if (userMarketplace != null && !userMarketplace.isEmpty()) {
        marketplace = userMarketplace;
        storeName = "Amazon-" + userMarketplace;
        try {
          // The marketplace is used as a country code, e.g. "DE" gives EUR; an unsupported code
          // throws and leaves the currency code empty.
          final Currency currency = Currency.getInstance(new Locale("", marketplace));
          currencyCode = currency.getCurrencyCode();
          if (currencyCode == null) {
            currencyCode = "";
          }
        } catch (Exception ignore) {
          currencyCode = "";
          Log.e(TAG, "onUserDataResponse: Failed to extract currency code");
        }
      } else {
        // Without a marketplace the name and country reset, but currencyCode keeps any earlier
        // value.
        marketplace = "";
        storeName = "Amazon";
      }
      if (Strings.isNotEmpty(userId)) {
        UserDataManager.getInstance(context)
            .addIdentity("amazon", false, userId);
      }
      // Set only on success; failures log and leave the flag as it was.
      userDataReady = true;
      break;

    case FAILED:
    case NOT_SUPPORTED:
      Log.e(TAG, "onUserDataResponse: Failed - " + status);
      break;

    default:
      break;
    }
  }

  // Base APIs

  @Override
  public void restorePurchases() {
    // Starts a sync in the current fullSync mode; it does nothing while disconnected.
    fetchPurchaseUpdates();
  }

  @Override
  public boolean isConnected() {
    return userDataReady;
  }

  @Override
  public void connect() {
    started = true;
    connectIfNeeded();
  }

  @Override
  public void disconnect() {
    started = false;
    resetConnection();
  }

  @Override
  public void acknowledge(String itemId, int index) {
    // Pricing comes from the products filled by onProductDataResponse, converted by toProductInfo.
    requestPriceFor(itemId, index, products, this::toProductInfo);
  }

  @Override
  public void launchPurchaseFlow(Activity activity, String sku, int rc, int index, 
                                 String rid, String coupon) {
    requestPurchase(sku, rc, index, rid, coupon, products, this::startPurchase);
  }
}
