/*
 * Single entry point that starts in-app purchase requests, sharing one application context,
 * operation mode and error-dialog setting across them. A payment checks its arguments, claims the
 * InProgressHandler start flag, stores the listener in HelperHolder and opens PaymentActivity in a
 * new task with the request as extras. Owned-list, acknowledge, consume and product-detail
 * requests each build a service object, register it with ServiceScheduler, claim the start flag,
 * then bind the IAP service if a valid Galaxy Store is found.
 */
package iap;

import com.samsung.android.sdk.iap.lib.listener.OnAcknowledgePurchasesListener;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;

import com.samsung.android.sdk.iap.lib.service.AcknowledgePurchase;
import com.samsung.android.sdk.iap.lib.service.ConsumePurchasedItems;
import com.samsung.android.sdk.iap.lib.service.OwnedProduct;
import com.samsung.android.sdk.iap.lib.service.ProductsDetails;
import com.samsung.android.sdk.iap.lib.service.ServiceBinder;
import com.samsung.android.sdk.iap.lib.service.ServiceScheduler;

import com.samsung.android.sdk.iap.lib.util.HelperUtil;
import com.samsung.android.sdk.iap.lib.util.InProgressHandler;

import com.samsung.android.sdk.iap.lib.constants.HelperConstants;
import com.samsung.android.sdk.iap.lib.constants.HelperDefine;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.samsung.android.sdk.iap.lib.activity.PaymentActivity;

public class IapHelper extends HelperDefine {

	private static final String TAG = "IapHelper";
	/**
	 * The shared instance that getInstance creates and returns.
	 */
	private static IapHelper instance = null; 
	
	/**
	 * Starts at the production value and goes to every service helper and into the payment intent.
	 */
	private int operationMode = OperationMode.OPERATION_MODE_PRODUCTION.getValue();
	
	/**
	 * Always holds the application context, because initContext replaces whatever it is given, so
	 * the static instance never keeps an Activity alive.
	 */
	private Context        context;
	private String 			packageName = "";
	private HelperHolder   helperHolder = null;
	/**
	 * Passed to each service helper and to PaymentActivity as SHOW_ERROR_DIALOG.
	 */
	private boolean 		showErrorDialog = true;

	private IapHelper(Context context) {
		this.context = null;
		initContext(context);
		resetSession();
	}

	/**
	 * In the constructor helperHolder is still null, so this only fetches the shared holder; if a
	 * holder were attached, clearing it first would give a new one with empty listeners.
	 */
	private void resetSession() {	
		if (helperHolder != null) {
			HelperHolder.clearInstance();
			helperHolder = null;
		}
		helperHolder = HelperHolder.getInstance();
	}
	
	/**
	 * Returns true once startActivity has been called and false on a validation error, a busy
	 * start flag or any other exception, with each cause only logged or printed.
	 */
	private boolean startPaymentActivity(String itemId, String passThroughParam, String obfuscatedAccountId, String obfuscatedProfileId,
			OnPaymentListener listener) {
		Intent intent;
		try {
			
			// Checks run before setStartFlag and before the listener is stored, so a rejected or busy
			// request never replaces the listener of a payment already under way.
			validatePaymentArgs(itemId, passThroughParam, obfuscatedAccountId, obfuscatedProfileId, listener);
			
			// The catch below treats an IapInProgressException from here as another request still
			// running.
			InProgressHandler.setStartFlag();
			
			helperHolder.setPaymentListener(listener);
						
			intent = new Intent(context, PaymentActivity.class);
			intent.putExtra("ITEM_ID", itemId);
			
			// The limit checked earlier applies to the raw UTF-8 bytes, and the Base64 form is
			// what gets sent; for example "ab" becomes "YWI=" plus the line break that the DEFAULT
			// flag adds. A null value is sent as an empty string.
			if (passThroughParam != null) {
				passThroughParam = Base64.encodeToString(passThroughParam.getBytes("UTF-8"), Base64.DEFAULT);
			} else {
				passThroughParam = "";
			}
			
			// The current time in milliseconds written as a decimal string.
			String sdkToken = System.currentTimeMillis() + "";
			
			intent.putExtra("PASSTHROUGH_ID", passThroughParam);
			intent.putExtra("SHOW_ERROR_DIALOG", showErrorDialog);
			intent.putExtra("OPERATION_MODE", operationMode);
			intent.putExtra("SDK_TOKEN", sdkToken);
			// The account and profile ids are added as extras only when they are non-empty.
			if (!TextUtils.isEmpty(obfuscatedAccountId)) {
				intent.putExtra("OBFUSCATED_ACCOUNT_ID", obfuscatedAccountId);
			}
			if (!TextUtils.isEmpty(obfuscatedProfileId)) {
				intent.putExtra("OBFUSCATED_PROFILE_ID", obfuscatedProfileId);
			}
			
			Log.i(TAG, "startPayment: " + operationMode);
			
			// Needed because an activity is being started from the application context and not
			// from an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			
		} catch (InProgressHandler.IapInProgressException ex) {
			Log.e(TAG, "Since the first request is being processed, the payment request will be canceled. Please try again.");
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Each call points the shared instance at the given context's application context, and only
	 * the first call builds it.
	 */
	public static IapHelper getInstance(Context context) {
		Log.i(TAG, "IAP Helper version : " + HelperConstants.HELPER_VERSION);
		if (instance == null){
			instance = new IapHelper(context);
		} else {
			instance.initContext(context);
		}
		return instance;
	}

	private void initContext(Context context) {
		this.context = context.getApplicationContext();
	}
	
	/**
	 * Throws at the first check that fails. The pass-through limit counts UTF-8 bytes and not
	 * characters, so 128 two-byte characters (256 bytes) are rejected.
	 */
	private void validatePaymentArgs(String itemId, String passThroughParam, String obfuscatedAccountId, String obfuscatedProfileId, OnPaymentListener listener) throws Exception {
		if (listener == null) {
			throw new Exception("OnPaymentListener is null");
		}
		
		if (TextUtils.isEmpty(itemId)) {
			throw new Exception("_itemId is null or empty");
		}

		if (passThroughParam != null && ((passThroughParam.getBytes("UTF-8")).length > 255)) {
			throw new Exception("PassThroughParam length exceeded (MAX 255)");
		}
		
		validateAccountIds(obfuscatedAccountId, obfuscatedProfileId);
	}

	/**
	 * A profile id needs an account id. Each id may have at most 64 chars (UTF-16 units from
	 * length()) and must not pass HelperUtil.isEmailFormat; empty ids skip every check.
	 */
	private void validateAccountIds(String obfuscatedAccountId, String obfuscatedProfileId) throws Exception {
		if (!TextUtils.isEmpty(obfuscatedProfileId) && TextUtils.isEmpty(obfuscatedAccountId)) {
			throw new Exception("Setting the obfuscatedProfileId requests the obfuscatedAccountId");
		}

		if (!TextUtils.isEmpty(obfuscatedAccountId) && obfuscatedAccountId.length() > 64) {
			throw new Exception("obfuscatedAccountId is limited to 64 characters");
		}

		if (!TextUtils.isEmpty(obfuscatedProfileId) && obfuscatedProfileId.length() > 64) {
			throw new Exception("obfuscatedProfileId is limited to 64 characters");
		}

		if (!TextUtils.isEmpty(obfuscatedAccountId) && HelperUtil.isEmailFormat(obfuscatedAccountId)) {
			throw new Exception("obfuscatedAccountId must not be personally identifiable information in plain text.");
		}

		if (!TextUtils.isEmpty(obfuscatedProfileId) && HelperUtil.isEmailFormat(obfuscatedProfileId)) {
			throw new Exception("obfuscatedProfileId must not be personally identifiable information in plain text.");
		}
	}

	/**
	* Query purchases from Galaxy Store.
	* @return boolean (success : true, false : the request could not be started.)
	* @param listener
    */
	public boolean getOwnedList(String productType, OnGetOwnedListListener listener) {
		Log.i(TAG, "getOwnedList");
		try {

			// An empty product type is reported by returning false.
			if (TextUtils.isEmpty(productType)) {
				throw new Exception("_productType is null or empty");
			}
			
			OwnedProduct ownedListHelper = new OwnedProduct(context, showErrorDialog, operationMode, packageName, listener);
			ownedListHelper.setProductType(productType);
			// The helper is queued with ServiceScheduler before the start flag is claimed, and
			// binding the service comes last.
			ServiceScheduler.setServiceProcess(ownedListHelper);
			InProgressHandler.setStartFlag();

			// The IAP service is bound only when HelperUtil finds a valid Galaxy Store; otherwise
			// the store check answers the queued request.
			if (HelperUtil.isGalaxyStoreValid(context)) {
				ServiceBinder.bindIapService(context);
			}
			
		} catch (InProgressHandler.IapInProgressException ex) {
			Log.e(TAG, "Please wait for the first request to be processed. However, if the payment is in progress, the getOwnedList request will be canceled.");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	/**
	* Call acknowledge item list in Galaxy Store. 
	* @return boolean (success : true, false : the request could not be started.)
	* @param listener
    */
	public boolean acknowledgePurchases(String purchaseIds, OnAcknowledgePurchasesListener listener) {
		
		try {
			// The store version check comes before the argument check and returns false without
			// throwing.
			if (!HelperUtil.isAcknowledgeAvailable(context)) {
				Log.e(TAG, "Galaxy Store must be updated to version 4.5.90 or higher.");
				return false;
			}

			if (TextUtils.isEmpty(purchaseIds)) {
				throw new Exception("_purchaseIds is null or empty");
			}	
			
			AcknowledgePurchase acknowledgeHelper = new AcknowledgePurchase(context, showErrorDialog, operationMode, packageName, listener);	

			acknowledgeHelper.setPurchaseIds(purchaseIds);
			ServiceScheduler.setServiceProcess(acknowledgeHelper);
			InProgressHandler.setStartFlag();

			if (HelperUtil.isGalaxyStoreValid(context)) {
				ServiceBinder.bindIapService(context);
			}
		} catch (InProgressHandler.IapInProgressException ex) {
			Log.e(TAG, "Please wait for the first request to be processed. However, if the payment is in progress, the acknowledgePurchases request will be canceled.");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	* Call consume item list in Galaxy Store. 
	* @return boolean (success : true, false : the request could not be started.)
	* @param listener
    */
	
	public boolean consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
		try {
			// Empty purchase ids make the method return false before any helper is built.
			if (TextUtils.isEmpty(purchaseIds)) {
				throw new Exception("_purchaseIds is null or empty");
			}
			
			ConsumePurchasedItems consumeHelper = new ConsumePurchasedItems(context, showErrorDialog, operationMode, packageName, listener);	

			consumeHelper.setPurchaseIds(purchaseIds);
			ServiceScheduler.setServiceProcess(consumeHelper);
			InProgressHandler.setStartFlag();

			if (HelperUtil.isGalaxyStoreValid(context)) {
				ServiceBinder.bindIapService(context);
			}
		} catch (InProgressHandler.IapInProgressException ex) {
			Log.e(TAG, "Please wait for the first request to be processed. However, if the payment is in progress, the consumePurchasedItems request will be canceled.");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	/**
	 * itemIds goes to the helper without a check, and failures are only logged because there is no
	 * return value.
	 */
	public void getProductsDetails(String itemIds, OnGetProductsDetailsListener listener) {
		try {
			ProductsDetails productHelper = new ProductsDetails(context, showErrorDialog, operationMode, packageName, listener);

			productHelper.setProductId(itemIds);
			ServiceScheduler.setServiceProcess(productHelper);
			InProgressHandler.setStartFlag();
			if (HelperUtil.isGalaxyStoreValid(context)) {
				ServiceBinder.bindIapService(context);
			}
		} catch (InProgressHandler.IapInProgressException ex) {
			Log.e(TAG, "Please wait for the first request to be processed. However, if the payment is in progress, the getProductsDetails request will be canceled.");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a payment with no account or profile id, so none of those checks or extras apply.
	 */
	public boolean startPayment(String itemId, String passThroughParam, OnPaymentListener listener) {
        return startPaymentActivity(itemId, passThroughParam, null, null, listener);
	}
	
	public String getPackageName() {
		return packageName;
	}
}
