/*
 * Dialog button handler that writes false under the "smartcomment" key through the editor given at
 * construction and saves with apply, which writes asynchronously; the pressed button is not
 * checked.
 */
package kr.teltevex.magnifier;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class SmartCommentDisabler implements DialogInterface.OnClickListener {

    final SharedPreferences.Editor editor;

    SmartCommentDisabler(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        editor.putBoolean("smartcomment", false);
        editor.apply();
    }

}
