package kr.teltevex.magnifier;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the store page for this app, using the package name read at run time. A missing handler
 * for market: links is not caught here.
 */
final class MarketClickListener implements DialogInterface.OnClickListener
{
    final Context context;
    
    MarketClickListener(final Context c)
    {
        this.context = c;
    }
    
    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.context.getPackageName())));
    }
}
