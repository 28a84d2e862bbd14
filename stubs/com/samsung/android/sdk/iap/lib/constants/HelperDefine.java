// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which is not served: called members only.
package com.samsung.android.sdk.iap.lib.constants;

public class HelperDefine {
    public static final int IAP_ERROR_NOT_AVAILABLE_SHOP = -1013;

    public enum OperationMode {
        OPERATION_MODE_TEST_FAILURE(-1),
        OPERATION_MODE_PRODUCTION(0),
        OPERATION_MODE_TEST(1);

        private final int value;

        OperationMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AcknowledgedStatus {
        UNSUPPORTED,
        NOT_ACKNOWLEDGED,
        ACKNOWLEDGED
    }
}
