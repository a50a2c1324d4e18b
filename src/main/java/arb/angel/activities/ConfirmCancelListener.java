/*
 * Dialog button listener for a page's JavaScript confirm dialog: tapping Cancel cancels the held
 * result, so the script's confirm call returns false.
 */
package arb.angel.activities;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class ConfirmCancelListener implements DialogInterface.OnClickListener {
    public final JsResult jsResult;

    public ConfirmCancelListener(JsResult jsResult) {
        this.jsResult = jsResult;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.jsResult.cancel();
    }
}
