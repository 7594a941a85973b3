/*
 * Displays a still camera frame, taken from CameraMag.getPreviewBitmap in onCreate, in an
 * ImgViewTouch with zoom buttons, volume-key zoom, a zoom seek bar, horizontal flip, saving to
 * storage and sharing. The zoom step and the view references live in static fields so that
 * ImgViewTouch can move the seek bar during a pinch through setZoomProgress. onCreate wires the
 * views and resets the step to 0, onResume binds the touch view and loads the bitmap, and onPause
 * drops it again, so applyZoom has no effect while paused. A UsageTracker runs from onCreate to
 * onDestroy and records a numeric code for each action when SmartMagnifier.effectLight is set.
 */
package kr.teltevex.magnifier;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class FreezeActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Current zoom step, kept within 0..AppUtils.maxZoom by every handler that changes it; shared
     * by all instances of the activity.
     */
    protected static int zoomLevel;
    /**
     * Static view references are written in onCreate, so the most recently created instance owns
     * them.
     */
    private static SeekBar zoomSeekBar;
    /**
     * Set in onResume and nulled in onPause, so a non-null value means an instance is resumed.
     */
    private static ImgViewTouch touchView;
    private static ImageView zoomInButton;
    private static ImageView zoomOutButton;
    private final UsageTracker tracker = new UsageTracker(this);
    private ImageView flipButton;
    private ImageView shareButton;
    /**
     * The frozen frame; replaced by a mirrored copy on each flip and passed to saveBitmap.
     */
    private Bitmap bitmap;
    
    /**
     * Greys out zoom-in at the top step and zoom-out at step 0, with both active in between; e.g.
     * with maxZoom 5, step 5 shows zoomin_off and zoomout_on. Needs onCreate to have set both
     * buttons.
     */
    protected static void updateZoomButtons()
    {
        if(FreezeActivity.zoomLevel == AppUtils.maxZoom)
        {
            FreezeActivity.zoomInButton.setImageResource(R.drawable.light_zoomin_off);
            FreezeActivity.zoomOutButton.setImageResource(R.drawable.light_zoomout_on);
        }
        else if((FreezeActivity.zoomLevel != 0))
        {
            FreezeActivity.zoomInButton.setImageResource(R.drawable.light_zoomin_on);
            FreezeActivity.zoomOutButton.setImageResource(R.drawable.light_zoomout_on);
        }
        else
        {
            FreezeActivity.zoomInButton.setImageResource(R.drawable.light_zoomin_on);
            FreezeActivity.zoomOutButton.setImageResource(R.drawable.light_zoomout_off);
        }
    }
    
    /**
     * Called here and by ImgViewTouch during a pinch; skipped before onCreate has found the seek
     * bar.
     */
    static void setZoomProgress(final int zoom)
    {
        if(null != FreezeActivity.zoomSeekBar)
        {
            FreezeActivity.zoomSeekBar.setProgress(zoom);
        }
    }
    
    static void applyZoom(final int zoom)
    {
        // Skipped while paused, since onPause clears touchView; the button icons are then left
        // unchanged too.
        if(null != FreezeActivity.touchView)
        {
            FreezeActivity.touchView.zoomStep(zoom);
            updateZoomButtons();
        }
    }
    
    @Override
    public void onClick(final View view)
    {
        // Zoom cases break out so the seek bar and view are synced after the switch; every other
        // case returns first.
        switch(view.getId())
        {
            case R.id.button_share:
            {
                if(SmartMagnifier.effectLight && (null != tracker))
                {
                    tracker.track(0);
                }
                
                CaptureUtils.shareCapture(this, getString(R.string.menu_sharewith));
                return;
            }
            case R.id.button_download:
            {
                // Asks only if not yet granted; if the dialog appears, the save runs later in
                // onRequestPermissionsResult under code 2, otherwise the status check below saves
                // at once.
                AppUtils.requestStoragePermission(this);
                final int status = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if(PackageManager.PERMISSION_GRANTED == status)
                {
                    // The tracker records a save only when storage is mounted, but saveBitmap is
                    // attempted either way.
                    if(CaptureUtils.isStorageMounted())
                    {
                        if(SmartMagnifier.effectLight && (null != tracker))
                        {
                            tracker.track(2);
                        }
                    }
                    // A successful save reveals the share button.
                    if(CaptureUtils.saveBitmap(this, findViewById(R.id.layout), bitmap, "magnifier") && (shareButton != null))
                    {
                        shareButton.setVisibility(ImageView.VISIBLE);
                    }
                }
                return;
            }
            case R.id.button_zoomout:
            {
                if(SmartMagnifier.effectLight && (null != tracker))
                {
                    tracker.track(1);
                }
                
                // Clamps at 0; the shared sync after the switch still runs.
                if(FreezeActivity.zoomLevel != 0)
                {
                    FreezeActivity.zoomLevel = FreezeActivity.zoomLevel - 1;
                }
                break;
            }
            case R.id.button_zoomin:
            {
                if(SmartMagnifier.effectLight && (null != tracker))
                {
                    tracker.track(1);
                }
                
                // Example: at step 5 with maxZoom 5 the step stays 5 and only the re-sync happens.
                if(FreezeActivity.zoomLevel != AppUtils.maxZoom)
                {
                    FreezeActivity.zoomLevel = FreezeActivity.zoomLevel + 1;
                }
                break;
            }
            case R.id.button_flip:
            {
                if(SmartMagnifier.effectLight && (null != tracker))
                {
                    tracker.track(0);
                }
                
                if(bitmap != null)
                {
                    final Matrix matrix = new Matrix();
                    // Scale −1 on x mirrors the frame left to right; createBitmap is asked to
                    // filter the result.
                    matrix.preScale(-1, 1);
                    // Creates a new bitmap based on the source bitmap and transforms it with the position matrix
                    try
                    {
                        final Bitmap flipped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        
                        // Recycles only when createBitmap returned a separate object, since
                        // recycling the result itself would leave nothing to draw.
                        if(bitmap != flipped)
                        {
                            // Destroys the existing bmp instance so as not to waste memory.
                            bitmap.recycle();
                            bitmap = flipped;
                        }
                    }
                    catch(final OutOfMemoryError e)
                    {
                    }
                }
                // Changes the bitmap
                final ImgViewTouch touchView = findViewById(R.id.imageview_touch);
                // Setting the bitmap makes the view refit it at fit scale.
                touchView.setImageBitmap(bitmap);
                return;
            }
            case R.id.button_back:
            {
                if(SmartMagnifier.effectLight && (null != tracker))
                {
                    tracker.track(6);
                }
                finish();
                return;
            }
            default:
            {
                return;
            }
        }
        // Moves the seek bar first, then scales the view to the new step and refreshes the button
        // icons.
        setZoomProgress(FreezeActivity.zoomLevel);
        applyZoom(FreezeActivity.zoomLevel);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.light_freeze);
        
        if(!SmartMagnifier.initialized)
        {
            try
            {
                final boolean enabled = SmartMagnifier.lastState;
            }
            catch(final Exception e)
            {
                e.printStackTrace();
            }
        }
        
        findViewById(R.id.button_back).setOnClickListener(this);
        findViewById(R.id.button_download).setOnClickListener(this);
                
        FreezeActivity.zoomOutButton = findViewById(R.id.button_zoomout);
        FreezeActivity.zoomInButton = findViewById(R.id.button_zoomin);
        FreezeActivity.zoomOutButton.setOnClickListener(this);
        FreezeActivity.zoomInButton.setOnClickListener(this);
        flipButton = findViewById(R.id.button_flip);
        flipButton.setOnClickListener(this);
        shareButton = findViewById(R.id.button_share);
        shareButton.setOnClickListener(this);
        
        // Top padding equal to the portrait action-bar height keeps flip and share below the bar.
        final int actionHeight = AppUtils.getActionBarHeight(this, false);        
        flipButton.setPadding(10, actionHeight, 10, 10);
        shareButton.setPadding(10, actionHeight, 10, 10);
        
        // Each new screen starts at step 0, the fit-to-view size.
        FreezeActivity.zoomLevel = 0;
        FreezeActivity.zoomSeekBar = findViewById(R.id.seekbar_zoom);
        FreezeActivity.zoomSeekBar.setThumb(getResources().getDrawable(R.drawable.seekbar_thumb0));
        
        // Orientation follows SmartMagnifier.landscape; a request is made only when it differs
        // from the current one.
        if(SmartMagnifier.landscape)
        {
            if(getRequestedOrientation() != (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE))
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        else
        {
            if(getRequestedOrientation() != (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT))
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        
        // Unmounted storage greys the download icon; its click handler stays registered.
        if(!CaptureUtils.isStorageMounted())
        {
            ((ImageView)findViewById(R.id.button_download)).setImageResource(R.drawable.light_download_off);
        }
        
        // Only the reference is stored here; the view receives it in onResume.
        bitmap = CameraMag.getPreviewBitmap();
        tracker.start();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the tracker started in onCreate.
        if(null != tracker)
        {
            tracker.stop();
        }
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // Volume keys step the zoom and return true so the event is consumed instead of changing
        // the volume; Back finishes; other keys get default handling.
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
            {
                if(SmartMagnifier.effectLight && (null != tracker))
                {
                    tracker.track(1);
                }
                
                if(FreezeActivity.zoomLevel != AppUtils.maxZoom)
                {
                    ++FreezeActivity.zoomLevel;
                }
                break;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            {
                if(SmartMagnifier.effectLight && (null != tracker))
                {
                    tracker.track(1);
                }
                
                if(FreezeActivity.zoomLevel != 0)
                {
                    --FreezeActivity.zoomLevel;
                }
                break;
            }
            case KeyEvent.KEYCODE_BACK:
            {
                finish();
                return true;
            }
            default:
            {
                return super.onKeyDown(keyCode, event);
            }
        }
        setZoomProgress(FreezeActivity.zoomLevel);
        applyZoom(FreezeActivity.zoomLevel);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
            {
                finish();
                break;
            }
            default:
            {
            }
        }
        // Up navigation finishes the screen and still passes the item to the superclass.
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        if(null != FreezeActivity.touchView)
        {
            // Releases the cached drawing and the image and clears the static reference, so
            // applyZoom does nothing until onResume rebinds the view.
            FreezeActivity.touchView.destroyDrawingCache();
            FreezeActivity.touchView.setImageDrawable(null);
            FreezeActivity.touchView = null;
        }
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch(requestCode)
        {
            // Storage permission request
            case 2:
            {
                // On grant it repeats the download button's save path, here against the
                // freeze_layout container.
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    if(CaptureUtils.isStorageMounted())
                    {
                        if(SmartMagnifier.effectLight && (null != tracker))
                        {
                            tracker.track(2);
                        }
                    }
                    if(CaptureUtils.saveBitmap(this, findViewById(R.id.freeze_layout), bitmap, "magnifier") && (shareButton != null))
                    {
                        shareButton.setVisibility(ImageView.VISIBLE);
                    }
                }
                else
                {
                    // True when the user denied without choosing never to be asked again, so a
                    // toast explains; otherwise the permission can only be granted in settings, so
                    // the snackbar offers the settings action.
                    if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        Toast.makeText(this, getString(R.string.permission_error) + " (storage)", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        AppUtils.showSnackbar(this, findViewById(R.id.freeze_layout), getString(R.string.permission_storage));
                    }
                    
                    if(null != tracker)
                    {
                        // Code 5 records a denial whether or not effectLight is set.
                        tracker.track(5);
                    }
                }
                break;
            }
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Rebinding and setting the bitmap here refits the image, so returning to this screen
        // shows the fit size.
        FreezeActivity.touchView = findViewById(R.id.imageview_touch);
        FreezeActivity.touchView.setImageBitmap(bitmap);
    }
}
