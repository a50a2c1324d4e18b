package contextcheck;

import android.content.Context;
import android.os.Process;

public final class ContextPermissions {
    /** 0 when this process holds the permission, -1 when not. */
    public static int check(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
