package base;

import android.app.Activity;

/** What the app's screens extend: a plain framework activity. */
public class BaseActivity extends Activity {
}
