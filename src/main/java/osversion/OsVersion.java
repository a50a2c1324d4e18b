package osversion;

import android.os.Build;

public final class OsVersion {
    /** True on Android 13 (SDK 33) and later. */
    public static boolean isAtLeastT() {
        return Build.VERSION.SDK_INT >= 33;
    }
}
