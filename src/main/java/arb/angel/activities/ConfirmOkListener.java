/*
 * Dialog button listener for a page's JavaScript confirm dialog: tapping OK confirms the held
 * result, so the script's confirm call returns true.
 */
package arb.angel.activities;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class ConfirmOkListener implements DialogInterface.OnClickListener {
    public final JsResult jsResult;

    public ConfirmOkListener(JsResult jsResult) {
        this.jsResult = jsResult;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.jsResult.confirm();
    }
}
