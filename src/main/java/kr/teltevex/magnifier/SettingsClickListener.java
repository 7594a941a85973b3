/*
 * Snackbar action that opens the system app-details settings screen, where the user can grant
 * permissions; the package in the URI is a fixed literal, not read from the context.
 */
package kr.teltevex.magnifier;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

final class SettingsClickListener implements View.OnClickListener
{
    final Context context;
    
    SettingsClickListener(final Context c)
    {
        this.context = c;
    }
    
    @SuppressLint("InlinedApi")
    @Override
    public void onClick(final View v)
    {
        try
        {
            this.context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:kr.teltevex.magnifier")));
        }
        catch(final ActivityNotFoundException e)
        {
            // If no activity handles the intent, the failure is printed and nothing opens.
            e.printStackTrace();
        }
    }
}
