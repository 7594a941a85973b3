/*
 * Dialog button handler with an empty body, for a button that needs a listener but no action.
 */
package kr.teltevex.magnifier;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // No operation
    }

}
