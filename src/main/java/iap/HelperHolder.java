package iap;

import listener.BillingCallback;
import listener.ConsumeListener;
import listener.ProductListener;
import listener.PurchaseListener;
import listener.ResponseListener;

/**
 * Holds the listeners for the current session, with one shared instance created lazily.
 */
public class HelperHolder {
	private ConsumeListener   	consumeListener;
	private ProductListener 	paymentListener;
	private PurchaseListener    productDetailsListener;
	private ResponseListener    ownedListListener;
	
	private static HelperHolder instance;
	
    private HelperHolder() {
    	consumeListener = null;
    	paymentListener = null;
    	productDetailsListener = null;
    	ownedListListener = null;
    }
    
	public static HelperHolder getInstance() {
		if ( instance == null ) {
			instance = new HelperHolder();
		} 
		return instance;
    }
	
    public void setPaymentListener(ProductListener l) {
    	paymentListener = l;
    }
    
    public ProductListener getPaymentListener() {
    	return paymentListener;
    }
    
	/**
	 * The next getInstance builds a new holder with every listener null. References that already
	 * exist keep the old one.
	 */
	public static void clearInstance() {
		instance = null;
	}

	public BillingCallback getBillingCallback() {
		return null;
	}

	public void setBillingCallback(BillingCallback billingCallback) {
	}
}
