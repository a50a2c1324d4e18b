package compat;

import android.app.Activity;

/** Runtime permission calls on an activity. */
public final class ActivityPermissions {
    /**
     * The answer comes back in the activity's onRequestPermissionsResult, tagged with requestCode.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
