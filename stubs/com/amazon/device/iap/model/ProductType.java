// Stand-in for the Amazon Appstore SDK (com.amazon.device.iap), which is not served: called members only.
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE,
    ENTITLED
}
