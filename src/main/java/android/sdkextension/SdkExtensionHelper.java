/*
 * Reads platform SDK extension versions through stateless singletons and returns 0 on any platform
 * level where the matching lookup is not made. The runtime version is read from API 33 upward, and
 * the 31 extension only on API 31 and 32. For example, on API 30 both methods return 0, and on API
 * 34 only getRuntimeExtensionVersion reads a value.
 */
package android.sdkextension;

import android.os.Build;
import android.os.ext.SdkExtensions;

public final class SdkExtensionHelper {
    public static final SdkExtensionHelper INSTANCE = new SdkExtensionHelper();

    public final int getRuntimeExtensionVersion() {
        if (Build.VERSION.SDK_INT >= 33) {
            return SdkDevExtension.INSTANCE.getVersion();
        }
        return 0;
    }

    public final int getSdk31ExtensionVersion() {
        int i = Build.VERSION.SDK_INT;
        if (i == 31 || i == 32) {
            return Sdk31Extension.INSTANCE.getVersion();
        }
        return 0;
    }

    /**
     * Private, so INSTANCE is the only instance.
     */
    private SdkExtensionHelper() {
    }

    private static final class Sdk31Extension {
        public static final Sdk31Extension INSTANCE = new Sdk31Extension();

        public final int getVersion() {
            return SdkExtensions.getExtensionVersion(31);
        }
    }

    private static final class SdkDevExtension {
        public static final SdkDevExtension INSTANCE = new SdkDevExtension();

        public final int getVersion() {
            return SdkExtensions.getExtensionVersion(1000000);
        }
    }
}
