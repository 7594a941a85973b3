/*
 * Static helpers shared across the app: pixel heights for bars computed from screen density and
 * size class, runtime permission requests whose codes are answered in the activities'
 * onRequestPermissionsResult, snackbars with an app-settings action, a network check, a timestamp
 * with seconds, intents for a video and the store page, and two dialogs. One static screen-bright
 * wake lock is shared by acquireWakeLock and releaseWakeLock, so a release undoes whatever lock
 * the last acquire created. FreezeActivity and ImgViewTouch read maxZoom as the top zoom step.
 */
package kr.teltevex.magnifier;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AppUtils
{
    /**
     * Highest zoom step; step n is shown at (n + 1) times the fit scale, so 5 allows up to six
     * times the fitted size.
     */
    public static int maxZoom = 5;
    
    public final static GregorianCalendar expiryDate = new GregorianCalendar(2019, Calendar.DECEMBER, 30);
    
    /**
     * Shared by acquireWakeLock and releaseWakeLock; null until the first acquire creates one.
     */
    @SuppressWarnings("deprecation")
    private static android.os.PowerManager.WakeLock wakeLock;
    
    private static String wakeLockTag = "Smart Tools";
    
    /**
     * 액션 바의 디폴트 높이를 리턴
     * 
     * @param context
     * @return 액션 바의 디폴트 높이 (픽셀)
     */
    public static int getActionBarHeight(final Context context, final boolean landscape)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        final boolean largeScreen = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_LARGE) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        final boolean xlargeScreen = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        // dp 값을 픽셀로 변환
        int size = landscape ? 48 : 56;
        // 64 dp applies when exactly one of the two size tests passes; otherwise it is 48 dp in
        // landscape or 56 dp in portrait.
        if((largeScreen && !xlargeScreen) || (!largeScreen && xlargeScreen))
        {
            size = 64;
        }
        // Example: density 2.0 in portrait on a screen passing neither test gives 2.0 × 56 = 112
        // px; the cast truncates any fraction.
        return (int)(scale * size);
    }
    
    /**
     * 화면 크기에 맞는 바의 높이를 리턴
     * 
     * @return 바의 높이 (픽셀)
     */
    public static int getBarHeight(final Context context, final boolean landscape, final boolean tablet)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        final boolean largeScreen = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_LARGE) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        final boolean xlargeScreen = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        // dp 값을 픽셀로 변환
        int size = 55;
        // Screens passing neither size test get 50 dp, others 55 dp; at density 1.5 that is 75 px
        // or 82 px (82.5 truncated).
        if(!largeScreen && !xlargeScreen)
        {
            size = 50;
        }
        
        size = (int)(scale * size);
        return size;
    }
    
    public static void releaseWakeLock()
    {
        // Does nothing when no lock was created or it is no longer held, so it may be called any
        // number of times.
        if((null != wakeLock) && wakeLock.isHeld())
        {
            wakeLock.release();
        }
    }
    
    public static void requestCameraPermission(final Activity thisActivity)
    {
        // Here, thisActivity is the current activity
        if(ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            // Request code 1 marks the camera request in the activity's permission result
            // callback; nothing is asked when the permission is already granted.
            ActivityCompat.requestPermissions(thisActivity, new String[]{ Manifest.permission.CAMERA }, 1);
        }
    }
    
    public static void showSnackbar(final Context context, final View container, final String message)
    {
        // Plain variant: long duration and default action colour.
        showSnackbarStyled(context, container, message, false);
    }
    
    @SuppressWarnings("deprecation")
    private static void showSnackbarStyled(final Context context, final View container, final String message, final boolean error)
    {
        // A null context or container shows nothing.
        if((null != context) && (null != container))
        {
            // Error messages stay until dismissed or acted on; ordinary ones time out.
            final int duration = error ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG;
            try
            {
                // The action always opens this app's system settings page, so the user can change
                // permissions straight from the message.
                final Snackbar snackbar = Snackbar.make(container, message, duration).setAction(context.getString(R.string.menu_settings), new SettingsClickListener(context));
                ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(4);
                if(error)
                {
                    snackbar.setActionTextColor(Color.RED);
                }
                
                snackbar.show();
            }
            catch(final RuntimeException e)
            {
                // Any runtime failure while building or showing the snackbar is printed and the
                // message is dropped instead of reaching the caller.
                e.printStackTrace();
            }
        }
    }
    
    public static void showMessage(final Context context, final String text)
    {
    }
    
    public static boolean isNetworkAvailable(final Context context)
    {
        final ConnectivityManager manager = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));
        if(null != manager)
        {
            try
            {
                final NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
                // True only for a connected Wi-Fi or mobile network; any other connected type, no
                // active network or a missing service gives false.
                if((null != activeNetwork) && activeNetwork.isConnected())
                {
                    if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                    {
                        return true;
                    }
                    else if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                    {
                        return true;
                    }
                }
            }
            catch(final SecurityException e)
            {
                // A SecurityException, raised when the network-state permission is not granted, is
                // treated as no network.
                e.printStackTrace();
            }
        }
        return false;
    }
    
    public static String getCurrentTimeText(final Context context)
    {
        final long date = System.currentTimeMillis();
        @SuppressWarnings("deprecation")
        String dateString = "-";
        try
        {
            // Abbreviated month, date, year and time; this time format shows minutes but not
            // seconds.
            final int dateFormat = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME;
            dateString = DateUtils.formatDateTime(context, date, dateFormat);
            // Swaps the ':mm' text for ':mm:ss' from the same instant, e.g. ':07' becomes
            // ':07:42', which inserts the seconds after the minutes.
            dateString = dateString.replace(DateFormat.format(":mm", date), DateFormat.format(":mm:ss", date)); // Add the seconds
        }
        catch(final NullPointerException e)
        {
            e.printStackTrace();
            // Falls back to the same '-' placeholder set before formatting.
            dateString = "-";
        }
        return dateString;
    }
    
    public static void requestStoragePermission(final Activity thisActivity)
    {
        // Here, thisActivity is the current activity
        if(ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Code 2 is handled in the onRequestPermissionsResult of SmartMagnifier and FreezeActivity.
            ActivityCompat.requestPermissions(thisActivity, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
        }
    }
    
    public static void showErrorSnackbar(final Context context, final View container, final String message)
    {
        // Error variant: indefinite duration and red action text.
        showSnackbarStyled(context, container, message, true);
    }
    
    public static void openYoutubeVideo(final Context context, final String videoId)
    {
        try
        {
            Intent intent;
            // Devices whose manufacturer string matches the literal get the web watch URL; all
            // others get the vnd.youtube scheme plus a VIDEO_ID extra for an installed app.
            if(Build.MANUFACTURER.equals("Amazon"))
            {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));
            }
            else
            {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                intent.putExtra("VIDEO_ID", videoId);
            }
            
            context.startActivity(intent);
        }
        catch(final ActivityNotFoundException e)
        {
            // When no app handles the chosen URI the failure is printed and nothing opens.
            e.printStackTrace();
        }
    }
    
    public static void showExpiredDialog(final Context context)
    {
        // Shows the dialog once the current time is more than 365 days past expiryDate; the 365L
        // literal keeps the product in long arithmetic, since 31,536,000,000 ms would overflow an
        // int.
        if(System.currentTimeMillis() > expiryDate.getTimeInMillis() + (365L * 24 * 3600 * 1000))
        {
            // Expired; show notification to go to Google Play
            new AlertDialog.Builder(context).setTitle("Notification").setIcon(R.mipmap.icon).setMessage(R.string.expire_error).setPositiveButton(R.string.ok, new MarketClickListener(context)).setNegativeButton(R.string.rate_later, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    // Do nothing
                }
            }).show();
        }
    }
    
    /**
     * The rating prompt: rate now opens the store page, later closes it, never turns it off.
     */
    public static void onStartup(final Context context)
    {
        // Builds and shows the prompt on every call with no check of its own; the negative button
        // hands an editor of the default shared preferences to SmartCommentDisabler, the neutral
        // one uses DismissClickListener and the positive one opens the store page.
        new AlertDialog.Builder(context).setTitle(R.string.rate_title).setIcon(R.mipmap.icon).setMessage(R.string.rate_msg).setPositiveButton(R.string.rate_now, new MarketClickListener(context)).setNeutralButton(R.string.rate_later, new DismissClickListener()).setNegativeButton(R.string.rate_never, new SmartCommentDisabler(PreferenceManager.getDefaultSharedPreferences(context).edit())).show();
    }
    
    @SuppressWarnings("deprecation")
    public static void acquireWakeLock(final Context context)
    {
        final PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        try
        {
            // A new lock is created only when none exists or the previous one is no longer held,
            // so repeated acquires do not stack extra locks.
            if((null == wakeLock) || !wakeLock.isHeld())
            {
                // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while held.
                wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, wakeLockTag);
                wakeLock.acquire();
            }
        }
        catch(final SecurityException e)
        {
            // A SecurityException, such as when the wake-lock permission is missing, is printed
            // and the screen is left to time out normally.
            e.printStackTrace();
        }
    }
}
