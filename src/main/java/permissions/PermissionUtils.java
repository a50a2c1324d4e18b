package permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import contextcheck.ContextPermissions;

public final class PermissionUtils {
    /** What the upload chooser needs: the camera first, then storage for the photo saved under DCIM. */
    public static String[] getRequiredPermissions() {
        return new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    /**
     * True only when every permission is granted, and true for an empty array. Stops at the first
     * one missing.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextPermissions.check(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
