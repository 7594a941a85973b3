/*
 * Dialog button handler that dismisses the dialog and logs an IllegalArgumentException from
 * dismiss instead of throwing it.
 */
package kr.teltevex.magnifier;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
