package contextcheck;

import android.content.Context;
import android.os.Process;

public final class ContextPermissions {
    /** PackageManager.PERMISSION_GRANTED when this process holds the permission, PERMISSION_DENIED when not. */
    public static int check(Context context, String permission) {
        // Checks against this process's own pid and uid, not a caller's.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
