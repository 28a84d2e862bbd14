/*
 * Keeps the payment listener in one lazily created shared object that can be dropped and rebuilt.
 * IapHelper stores the listener here before it opens the payment screen, and clearInstance lets a
 * fresh session start with no listeners.
 */
package iap;

import com.samsung.android.sdk.iap.lib.listener.OnChangeSubscriptionPlanListener;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;

public class HelperHolder {
	private OnConsumePurchasedItemsListener	consumeListener;
	private OnPaymentListener 	paymentListener;
	private OnGetProductsDetailsListener	productDetailsListener;
	private OnGetOwnedListListener	ownedListListener;
	
	private static HelperHolder instance;
	
    private HelperHolder() {
    	consumeListener = null;
    	paymentListener = null;
    	productDetailsListener = null;
    	ownedListListener = null;
    }
    
	/**
	 * Builds a new holder on the first call and on the first call after clearInstance; otherwise
	 * it returns the same object, so a listener set earlier is still there.
	 */
	public static HelperHolder getInstance() {
		if ( instance == null ) {
			instance = new HelperHolder();
		} 
		return instance;
    }
	
    public void setPaymentListener(OnPaymentListener l) {
    	paymentListener = l;
    }
    
    public OnPaymentListener getPaymentListener() {
    	return paymentListener;
    }
    
	/**
	 * Drops only the static reference, so a caller still holding the old object keeps its
	 * listeners while the next getInstance starts with all of them null.
	 */
	public static void clearInstance() {
		instance = null;
	}

	public OnChangeSubscriptionPlanListener getBillingCallback() {
		return null;
	}

	public void setBillingCallback(OnChangeSubscriptionPlanListener billingCallback) {
	}
}
