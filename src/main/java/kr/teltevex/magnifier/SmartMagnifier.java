/*
 * Runs a camera magnifier screen. onCreate reads saved preferences for orientation, zoom, flash
 * and rotation, probes the device once on first run and saves the results, and can mark the
 * instance as restarting when the current orientation differs from the requested one. When
 * restarting is set, every later lifecycle callback returns early. Otherwise onResume binds the
 * buttons to onClick, which handles zoom, flash, fullscreen framing, rotation, capture and
 * autofocus. Volume keys and a two-finger pinch also move zoomLevel through the seek bar.
 * onDestroy writes zoom, rotation and fullscreen state back to preferences, and onStart and onStop
 * pair a wake lock, the orientation sensor and the usage tracker.
 */
package kr.teltevex.magnifier;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

public class SmartMagnifier extends AppCompatActivity implements android.view.View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {
    Animation focusAnimation;	// Animation to be used when autofocusing
    static boolean zoomEnabled = true;
    /**
     * Ranges from 0 to AppUtils.maxZoom; every button, key and pinch change clamps to that range.
     * It is loaded from and saved to "zoomnum".
     */
    static int zoomLevel = 0;
    static boolean autofocusEnabled = true;
    /**
     * Static and assigned in onCreate from the layout, so it is null until setContentView has run;
     * applyZoom and the capture paths check for that.
     */
    static CameraMag camera;
 
    private static View finderView;
    private static ImageView zoomOutButton, zoomInButton;
    static ImageView autofocusButton;
    private ImageView freezeButton, flashButton, rotateButton, shareButton, saveButton;
    protected ImageView fullscreenButton;

    // variables
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * landscape mirrors the "islandscape" preference and tablet mirrors "issensor30"; both are
     * static, so they outlive a single activity instance.
     */
    static boolean landscape, initialized, tablet;
    /**
     * Toggled by the fullscreen button and saved as "isscreenfull"; when false, the finder shows a
     * framed background sized by adjustLayoutForAspect.
     */
    static boolean fullscreen = true;
    static boolean ledEnabled = true;
    /**
     * Reloaded from "iseffectlight" on each onStart; gates every tracker.track call except the
     * ones made after a permission denial.
     */
    static boolean effectLight = true;
    /**
     * Set in onCreate when the current configuration orientation does not match the requested one.
     * onPause, onResume, onStart, onStop and onDestroy then return at once, because this instance
     * never inflated its views.
     */
    private boolean restarting = false;
    private boolean flashOn = false;
    /**
     * Holds the value from DeviceProbe.getDensity(), stored as the string "devicewidth"; 0 means
     * the probe has not run yet.
     */
    private float deviceWidth; // 디스플레이 width
    /**
     * Compared in onResume with FeatureFlags.isPurchased to decide whether setupEmpty runs again.
     */
    protected static boolean lastState;	// last purchase state

    // extra UI controls
    private SeekBarZoom zoomSeekBar;
   
    /** Usage tracker instance. */
    UsageTracker tracker = new UsageTracker(this);
    
    // 장치 회전각도
    private int rotateCount = 0;
    /**
     * topPadding comes from AppUtils.getActionBarHeight and becomes the top padding of the rotate
     * and share buttons. navBarHeight is assigned only when a network is available in onCreate;
     * otherwise it stays 0, and the flash padding in adjustLayoutForAspect becomes 0.
     */
    private int topPadding, navBarHeight;	// top padding of the rotate and share buttons, bottom bar height
    private NavigationView navigationView;

	/**
	 * Created in onStart and stopped in onStop, so each start gets a fresh sensor with a new
	 * TickCallback.
	 */
	private OrientationSensor orientationSensor;
    
	// 줌 터치 제스처
	private int touchMode = 0;
	/**
	 * Cleared when a second pointer goes down, so lifting the fingers after a pinch does not
	 * trigger autofocus.
	 */
	private boolean singleTouch = true;	// 한번 누름
	/**
	 * Finger distance captured on the second pointer down; each move divides the current distance
	 * by it.
	 */
	private float initialSpread = 1.0f;	// initial spread value
	/**
	 * Last ratio bucket seen; zoom moves one level each time the bucket changes, not once per
	 * bucket crossed.
	 */
	private int lastZoomStep = 0;
    /**
     * Returns the straight-line distance between the first two pointers. If getX(1) throws because
     * only one pointer exists, the exception is logged and 0 is returned, which callers treat as
     * below their 10-pixel threshold.
     */
    private float distance(MotionEvent event)
    {
    	try {
    		float x = event.getX(0) - event.getX(1);
    		float y = event.getY(0) - event.getY(1);
    		return (float)Math.sqrt(x * x + y * y);
    	}
    	catch (IllegalArgumentException ex) {ex.printStackTrace();}
    	catch (NullPointerException ex) {ex.printStackTrace();}
        return 0;
    }	
    // 줌:
    static void applyZoom(int level) { // level is 0 to maxZoom
    	// The null check covers calls made before onCreate has found the preview view.
    	if (camera != null) camera.setZoomLevel(level);
    }

    // stop the autofocus animation and hide its image
    static void hideFocusAnim(SmartMagnifier magnifier)
    {
    	// Stops the animation only while it is still running and then hides the image, so a second
    	// call does nothing visible.
    	ImageView anim = magnifier.findViewById(R.id.anim_autofocus);
    	if (anim != null) {
    		if (magnifier.focusAnimation != null && !magnifier.focusAnimation.hasEnded()) anim.clearAnimation();
    		if (anim.getVisibility() == View.VISIBLE) anim.setVisibility(View.GONE);
    	}
    }

    // show the autofocus result and hide it a second later
    static void showFocusResult(SmartMagnifier magnifier, boolean focused)
    {
    	ImageView anim = magnifier.findViewById(R.id.anim_autofocus);
    	if (anim != null) {
    		if (magnifier.focusAnimation != null && !magnifier.focusAnimation.hasEnded()) anim.clearAnimation();
    		// If the focus image was already hidden, for example by hideFocusAnim, no result is
    		// shown and nothing is tracked.
    		if (anim.getVisibility() == View.VISIBLE) {
    			anim.setImageResource(focused ? R.drawable.light_focus_g : R.drawable.light_focus_r);
    			// Passes 4 to the tracker for a successful focus and 5 for a failed one.
    			if (effectLight && magnifier.tracker != null) magnifier.tracker.track(focused ? 4 : 5);
    			// The green or red result stays for one second, then HideViewRunnable removes it.
    			// The result only appears if the focus image is still visible.
    			new Handler().postDelayed(new HideViewRunnable(magnifier, anim), 1000);
    		}
    	}
    }

    // 줌 버튼 그림 설정
    static void updateZoomButtons()
    {
    	// The static button references are assigned in onResume, so this does nothing before then.
    	// For example, at zoomLevel 0 zoom-in shows as on and zoom-out as off; at maxZoom it is
    	// the reverse; in between, both show as on.
    	if (zoomEnabled && zoomInButton != null && zoomOutButton != null) {
    		if (zoomLevel == AppUtils.maxZoom) {
    			zoomInButton.setImageResource(R.drawable.light_zoomin_off);
    			zoomOutButton.setImageResource(R.drawable.light_zoomout_on);
    		} else if (zoomLevel == 0) {
    			zoomInButton.setImageResource(R.drawable.light_zoomin_on);
    			zoomOutButton.setImageResource(R.drawable.light_zoomout_off);
    		} else {
    			zoomInButton.setImageResource(R.drawable.light_zoomin_on);
    			zoomOutButton.setImageResource(R.drawable.light_zoomout_on);
    		}
    	}
    }

    /**
     * Static entry point to schedulePaddingReset, which posts a ResetPaddingRunnable to run one
     * second later.
     */
    static void postPaddingReset(SmartMagnifier magnifier)
    {
    	magnifier.schedulePaddingReset();
    }

    private void setupEmpty() {}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // One editor is kept for the activity's lifetime and is committed with apply() after each
        // group of writes.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        landscape = prefs.getBoolean("islandscape", false);
        
		// Configuration orientation is 1 for portrait and 2 for landscape, so an odd value means
		// the screen is currently portrait.
		Configuration cf = getResources().getConfiguration();
		// If landscape is wanted while the screen is portrait, restarting is set and the rest of
		// setup is skipped for this instance.
		if (landscape) {
			// check orientation
	        if ((cf.orientation % 2) == 1) restarting = true;
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        landscape = true;
		} else {
			// If portrait is wanted while the orientation value is even (landscape, or 0 when
			// undefined), this instance is likewise marked as restarting.
			if ((cf.orientation % 2) == 0) restarting = true;
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        
        // get real device screen density
		deviceWidth = Float.valueOf(prefs.getString("devicewidth", "0")); // 0 will be replaced with newer value obtained from device
		tablet = prefs.getBoolean("issensor30", false);
		ledEnabled = prefs.getBoolean("isled", true);
		zoomEnabled = prefs.getBoolean("iszoom", true);
		zoomLevel = prefs.getInt("zoomnum", 0);
		fullscreen = prefs.getBoolean("isscreenfull", true);
		// One specific Build.MODEL defaults to rotation step 2 instead of 0; a saved "rotatemag"
		// value overrides either default.
		int defaultRotate = Build.MODEL.equals("Nexus 5X") ? 2 : 0;
		rotateCount = prefs.getInt("rotatemag", defaultRotate);
		
		// The first-run probe. Its results are saved below, so later launches read them from
		// preferences. A probe that returns 0 would store "0.0", which parses back as 0, so the
		// probe would run again on the next launch.
		if (deviceWidth == 0) {
        	DeviceProbe info = new DeviceProbe(this);
        	deviceWidth = info.getDensity();
        	ledEnabled = info.isEnabled();
        	int zoomMode = info.getMode();
	        tablet = info.isTablet();
	        
	        // Flash is turned off when the system reports no camera flash, unless
	        // DeviceQuirks.isSghModel is true, and always on the models matched by isShwOrGtModel
	        // or isHtcOneXDevice.
	        if ((!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && !DeviceQuirks.isSghModel()) 
	        		|| DeviceQuirks.isShwOrGtModel() || DeviceQuirks.isHtcOneXDevice())
	        	ledEnabled = false;
	        
	        // zoomEnabled is not stored here; onDestroy writes "iszoom" only when it is false.
	        if (zoomMode == 0) zoomEnabled = false;
	        
	        // Forces landscape when the density value is above 170, or on a tablet when it is
	        // above 150 or negative. When the screen is not landscape yet, restarting is set so this
	        // instance stops after saving prefs.
	        if (deviceWidth > 170 || (tablet && (deviceWidth > 150 || deviceWidth < 0))) {
	        	landscape = true;
			    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			    // This replaces the value set above. For example, with portrait saved and the
			    // screen in portrait (orientation 1), restarting was false; forcing landscape here
			    // makes it true.
			    restarting = (cf.orientation % 2) == 1;
	        }

			// Persisting the probe results, including the forced landscape choice, lets the next
			// instance start with the right orientation request.
			prefsEditor.putString("devicewidth", "" + deviceWidth);
			prefsEditor.putBoolean("issensor30", tablet);
			prefsEditor.putBoolean("isled", ledEnabled);
			prefsEditor.putBoolean("islandscape", landscape);
			prefsEditor.apply();
		}
		
		// Everything below, including setContentView, is skipped, which is why the other lifecycle
		// methods also check restarting.
		if (restarting) return;
		
        int lastSession = prefs.getInt("smartcount", 0);
        boolean smartComment = prefs.getBoolean("smartcomment", true);
        
        // The launch counter increases only on a fresh start, not when the activity is recreated
        // with saved state.
        if (savedInstanceState == null) {
        	lastSession++;	// count number of app launches
        	prefsEditor.putInt("smartcount", lastSession);
        	prefsEditor.apply();
        }
		// The startup prompt runs when the count is 5, 9, 13 or 17: at least 5, a multiple of 4
		// past 5, and at most 20. It also needs the "smartcomment" flag and a network. The theme
		// is switched to Light around AppUtils.onStartup and then to the transparent one.
		if (smartComment && AppUtils.isNetworkAvailable(this) && lastSession >= 5 
				&& (lastSession - 5) % 4 == 0 && lastSession <= 20) {
			setTheme(R.style.MyTheme_Light);
			AppUtils.onStartup(this);
			setTheme(R.style.MyTheme_TRANSPARENT_d);
		}
        
		setContentView(R.layout.drawer_magnifier);	// include navigation drawer menu
		// Passes the chosen orientation and the saved rotation step to CameraMag statically before
		// the preview view is fetched.
		CameraMag.setLandscape(landscape);
		CameraMag.setRotation(rotateCount);
		
        camera = findViewById(R.id.preview_magnifier);
		// The camera reports its events through a MagnifierHolder that keeps a reference to this
		// activity.
		camera.setListener(new MagnifierHolder(this));
		finderView = findViewById(R.id.finder_magnifier);
		
		// do this for action bar position
       	topPadding = AppUtils.getActionBarHeight(this, landscape);

		// set up the action bar
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
        
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		// The toggle links the toolbar's navigation icon to the drawer; syncState sets the icon to
		// match the drawer's current state.
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();
		((CustomToolbar) toolbar).setColor(Color.WHITE);
		navigationView = findViewById(R.id.drawer_view);
		navigationView.setNavigationItemSelectedListener(this);
		// set app name & version
    	View headerView = navigationView.getHeaderView(0);
    	getSupportActionBar().setDisplayShowTitleEnabled(false);
    	try {
            // Shows the version label followed by versionName in the drawer header; if the package
            // lookup fails, only the stack trace is printed.
            final PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView tv = headerView.findViewById(R.id.drawer_text);
            if (tv != null) tv.setText(getString(R.string.navigation_version).concat(info.versionName));
		} catch (PackageManager.NameNotFoundException e) {e.printStackTrace();}

        // On Lollipop and later, the app bar's outline provider is removed; on older versions the
        // bar is brought in front of the preview instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			findViewById(R.id.appBar).setOutlineProvider(null);
		} else	findViewById(R.id.appBar).bringToFront();

        // clear the finder background
		finderView.setBackgroundColor(Color.TRANSPARENT); 
		
		// The bottom padding is 1.16 times navBarHeight; for example, 100 px gives 116 px below
		// the button row.
		if (AppUtils.isNetworkAvailable(this)) {
			this.setupEmpty();
			
	    	navBarHeight = AppUtils.getBarHeight(this, landscape, tablet);

	    	// leave space below the button layout
	        LinearLayout layout = findViewById(R.id.layout123);
	        if (layout != null) 
	        	layout.setPadding(0, 0, 0, (int)(navBarHeight * 1.16f));
		}
		
		initialized = false;
		
        // The camera permission result is handled under request code 1 in
        // onRequestPermissionsResult, which restarts the activity when the permission is granted.
        AppUtils.showExpiredDialog(this);
        AppUtils.requestCameraPermission(this);
    }
    
    // 상하 버튼 패딩(여백) 설정
    private void adjustLayoutForAspect()
    {
    	// aspect is the long side divided by the short side. For example, 1080x2340 gives about
    	// 2.17 and bg_mag_19, 1080x1920 gives about 1.78 and bg_mag_17, and 1200x1920 gives
    	// exactly 1.6, which is not above 1.6, so bg_mag_15.
    	int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        float aspect = (float)Math.max(width, height) / Math.min(width, height);
        		
        // In landscape, only the preference is updated and the framed layout is not applied.
        if (width > height) {	// 가로보기
            landscape = true;
            prefsEditor.putBoolean("islandscape", landscape);
            prefsEditor.apply();
            return;
        }
        
		try {
		    // In framed mode the autofocus and rotate buttons are hidden; the other branch of the
		    // fullscreen click shows them again.
		    autofocusButton.setVisibility(View.INVISIBLE);
		    rotateButton.setVisibility(View.INVISIBLE);
		    
		    // adjust margins for various displays
		    finderView.setBackgroundResource(aspect > 1.9 ? R.drawable.bg_mag_19 : aspect > 1.71 ? R.drawable.bg_mag_17 : aspect > 1.6 ? R.drawable.bg_mag_16 : R.drawable.bg_mag_15);

			// The non-"light" flash images are used only on portrait screens taller than 800 px,
			// matching the rule in onClick and onResume.
			if (!landscape && getResources().getDisplayMetrics().heightPixels > 800) {
				flashButton.setImageResource(flashOn ? R.drawable.flash_on : R.drawable.flash_off);
			} 
		    // With navBarHeight 150, an aspect above 1.7 gives 180 px of bottom padding and one
		    // above 1.6 gives 100 px; at 1.6 or below the padding is left unchanged.
		    if (aspect > 1.7) flashButton.setPadding(0, 0, 0, (int)(navBarHeight * 1.2f));
		    else if (aspect > 1.6) flashButton.setPadding(0, 0, 0, navBarHeight * 2 / 3);
		    fullscreenButton.setImageResource(R.drawable.light_screen_cam);
		} catch (NullPointerException ex) {ex.printStackTrace()
;		}
    }
    
    /**
     * Posts to a Handler on the calling thread's looper; ResetPaddingRunnable runs one second
     * later.
     */
    private void schedulePaddingReset()
    {
    	new Handler().postDelayed(new ResetPaddingRunnable(this), 1000);
    }
    
    /**
     * Shows the white focus image and plays light_autofocus once. The animation is stored in
     * focusAnimation so hideFocusAnim and showFocusResult can check hasEnded before clearing it.
     */
    private void startAutofocusAnim()
	{
		ImageView anim = findViewById(R.id.anim_autofocus);
		
		if (anim != null) {
			anim.setVisibility(View.VISIBLE);
			anim.setImageResource(R.drawable.light_focus_w);
		
			focusAnimation = AnimationUtils.loadAnimation(this, R.anim.light_autofocus);
			if (focusAnimation != null) {
				focusAnimation.setRepeatCount(0);	// no repeat - just once
				anim.startAnimation(focusAnimation);
			}	
		}
	}

    // when the user press the back button
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer absorbs the back press; only when it is closed does the activity handle
        // back.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch(id) {
        case R.id.button_zoomout:
        	if (tracker != null && effectLight) tracker.track(1); // 줌
        	// Zoom changes are pushed to zoomSeekBar, which is assigned in onResume. The zoom
        	// buttons only get this listener when zoomEnabled is true.
        	zoomLevel = zoomLevel == 0 ? 0 : zoomLevel - 1;
   			zoomSeekBar.setProgress(zoomLevel);
        	break;
        	
        case R.id.button_zoomin:
        	if (tracker != null && effectLight) tracker.track(1); // 줌
        	zoomLevel = zoomLevel == AppUtils.maxZoom ? AppUtils.maxZoom : zoomLevel + 1;
   			zoomSeekBar.setProgress(zoomLevel);
            break;
        	
        case R.id.button_flash:
        	if (tracker != null && effectLight) tracker.track(0); // 플래시 토글
			if (flashOn == false) {
	            // Turning the light on calls camera.startPreview() and turning it off calls
	            // restartPreview(); the "light_" images are chosen when fullscreen, in landscape,
	            // or when the screen is 800 px tall or less.
	            flashButton.setImageResource(fullscreen || landscape || getResources().getDisplayMetrics().heightPixels <= 800 ? R.drawable.light_flash_on : R.drawable.flash_on);
	            camera.startPreview();
			} else {
	            flashButton.setImageResource(fullscreen || landscape || getResources().getDisplayMetrics().heightPixels <= 800 ? R.drawable.light_flash_off : R.drawable.flash_off);
	            camera.restartPreview();
			}
			flashOn = !flashOn;
        	break;
       
        case R.id.button_freeze:
        	if (tracker != null && effectLight) tracker.track(0); // 정지화면
			// start freeze activity
        	startActivity(new Intent(this, FreezeActivity.class));
        	break;
        	
        case R.id.button_fullscreen:
        	if (tracker != null && effectLight) tracker.track(0); // 화면꽉차게
        	// fullscreenButton is bound only in portrait, so this case runs only there. The flag
        	// is flipped after either branch, even when adjustLayoutForAspect returns early.
        	if (fullscreen) {
        		adjustLayoutForAspect();
        	} else  {	// if current screen is full
        		finderView.setBackgroundColor(Color.TRANSPARENT);
                
                flashButton.setImageResource(flashOn ? R.drawable.light_flash_on : R.drawable.light_flash_off);
                flashButton.setPadding(0, 0, 0, 0);	// no padding for full screen
                
                fullscreenButton.setImageResource(R.drawable.light_screen_ui);
                rotateButton.setVisibility(View.VISIBLE);
                autofocusButton.setVisibility(View.VISIBLE);                
        	}
        	fullscreen = !fullscreen;
        	break;
        	
        case R.id.button_rotate:
        	if (tracker != null && effectLight) tracker.track(0); // 회전시키기
            // rotateCount grows without bound here; onDestroy stores it modulo 4, so 6 is saved as
            // 2.
            this.rotateCount++;
        	CameraMag.applyRotation(rotateCount);
        	break;
        	
        case R.id.button_share:
        	if (tracker != null && effectLight) tracker.track(0); // 공유하기
        	// share capture file with another applications
        	CaptureUtils.shareCapture(this, getString(R.string.menu_sharewith));
        	break;
        	
        case R.id.button_autofocus:
        	// Autofocus runs only while autofocusEnabled is true; the animation starts before
        	// camera.scheduleAutoFocus(100) is called.
        	if (autofocusEnabled) {
    			startAutofocusAnim();	// if autofocus is started, show animation
		        // 자동 초점 모드로 다시 전환
        		if (tracker != null && effectLight) tracker.track(0);	// record auto focus
        		camera.scheduleAutoFocus(100);
        	}
        	break;
        	
        case R.id.button_save:
        	// If the permission is not granted yet, nothing is captured here; the grant branch of
        	// onRequestPermissionsResult case 2 repeats the same capture.
        	AppUtils.requestStoragePermission(this);
        	// check permission for android API 23 or later
			boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
			
			if (granted) {
		    	if (CaptureUtils.isStorageMounted() && tracker != null && effectLight) tracker.track(3);	// capture or save bitmap
		    	
	            // The whole content view is captured, with the preview bitmap set as the camera
	            // view's background so the magnified image appears in the capture; the background
	            // is cleared right after.
	            View view = findViewById(android.R.id.content);

	            // capture preview image instead entire screen
	            if (fullscreen) {
	            	// A null camera returns from onClick without capturing.
	            	if (camera == null)	return;

	                // set camera image as background temporarily
	            	camera.setBackgroundDrawable(new BitmapDrawable(getResources(), CameraMag.getPreviewBitmap()));

	                // capture the full screen with magnifier image
	                boolean success = CaptureUtils.captureScreen(this, view, "magnifier");
	                
	                // remove background color
	                camera.setBackgroundDrawable(null);

	                if (success && shareButton != null) shareButton.setVisibility(View.VISIBLE);
	            } else {
	            	// In framed mode the finder background is also reset to the frame for the
	            	// current aspect before capturing.
	            	int width = getResources().getDisplayMetrics().widthPixels;
	                int height = getResources().getDisplayMetrics().heightPixels;
	                float aspect = (float)Math.max(width, height) / Math.min(width, height);

	                if (camera == null)	return;

	                camera.setBackgroundDrawable(new BitmapDrawable(getResources(), CameraMag.getPreviewBitmap()));
	        		
	        		// preview size is different from real sizes of the screen
			        if (finderView != null) {
			        	// adjust margins for various displays
						finderView.setBackgroundResource(aspect > 1.9 ? R.drawable.bg_mag_19 : aspect > 1.71 ? R.drawable.bg_mag_17 : aspect > 1.6 ? R.drawable.bg_mag_16 : R.drawable.bg_mag_15);
			        }
	        		
	        		// capture the full screen with magnifier image
	                boolean success = CaptureUtils.captureScreen(this, view, "magnifier");
	                
	                // remove background color
	                camera.setBackgroundDrawable(null);

	                if (success && shareButton != null) shareButton.setVisibility(View.VISIBLE);
	            }
			}
        	break;
        }
    }
    
    // create a menu
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is handled in onOptionsItemSelected, and onPrepareOptionsMenu retitles it
		// through getItem(0).
		menu.add(0, 1, 0, R.string.menu_landscape).setIcon(R.drawable.drawer_mode); // rotate
		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A restarting instance never set up its UI, so its values are not written back.
        if (restarting) return;

        prefsEditor.putInt("zoomnum", zoomLevel);
        prefsEditor.putInt("rotatemag", rotateCount % 4);
        prefsEditor.putBoolean("isscreenfull", fullscreen);
        // "iszoom" is only ever written as false here, so a device once marked without zoom stays
        // that way.
        if (!zoomEnabled) prefsEditor.putBoolean("iszoom", zoomEnabled);
        prefsEditor.apply();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed only when zoom is enabled; otherwise they go to super, so the
        // system volume still works.
        boolean eventProcessed = false;

        switch (keyCode) {
        	case KeyEvent.KEYCODE_VOLUME_UP:
        	    if (zoomEnabled) {
        	    	if (tracker != null && effectLight) tracker.track(1);	// 줌
        	    	zoomLevel = (zoomLevel == AppUtils.maxZoom) ? AppUtils.maxZoom : zoomLevel + 1;
        			if (zoomSeekBar != null) zoomSeekBar.setProgress(zoomLevel);
        	    	eventProcessed = true;
        	    }
                break;
        	case KeyEvent.KEYCODE_VOLUME_DOWN:
        	    if (zoomEnabled) {
        	    	if (tracker != null && effectLight) tracker.track(1);	// 줌
        	    	zoomLevel = (zoomLevel == 0) ? 0 : zoomLevel - 1;
        			if (zoomSeekBar != null) zoomSeekBar.setProgress(zoomLevel);
        	    	eventProcessed = true;
        	    }
                break;
        }

        return eventProcessed ? true : super.onKeyDown(keyCode, event);
    }
    
    // 네비게이션 메뉴 클릭
	@SuppressWarnings("deprecation")
	@Override
    public boolean onNavigationItemSelected(MenuItem item) {
    	try {
    		Intent intent;
	        switch(item.getItemId()) {
	        	case R.id.drawer_share:
	        		intent = new Intent(Intent.ACTION_SEND);
	        		intent.setType("text/*");
	        		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
	        		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_msg) + "\n\n" + "https://play.google.com/store/apps/details?id=" + getPackageName() + "\n");
	        		startActivity(Intent.createChooser(intent, getString(R.string.menu_sharevia)));
	        		break;
	            case R.id.drawer_blog:
		        	intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.my_homepage_magnifier)));
		        	startActivity(intent);
	            	break;
	            case R.id.drawer_email:
	                intent = new Intent(Intent.ACTION_SEND);
	                // get the current country code iso
	                String countryIso = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
	                
	                intent.setType("plain/text");
	                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {getString(R.string.my_email)});
	                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[" + getString(R.string.app_magnifier_ver) + "] " + Build.MODEL
       				+ (countryIso.length() > 0 ? ", " + countryIso : ""));
	                intent.putExtra(Intent.EXTRA_TEXT, "");
	                
	                startActivity(intent);
	            	break;
	            case R.id.drawer_getpro:
		        	intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_pro_ver)));
		        	startActivity(intent);
	            	break;
	            case R.id.drawer_youtube:
					AppUtils.openYoutubeVideo(this, getString(R.string.my_youtube_magnifier));
					break;
	            case R.id.drawer_settings:
	            	startActivity(new Intent(this, PrefActivity.class));
	            	break;
	        }
		} catch (ActivityNotFoundException ex) {ex.printStackTrace();}
    	
        // The drawer closes and true is returned even when the chosen action failed or matched no
        // case.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    
    // 옵션 메뉴 클릭
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
			case 1:
				// The new orientation is saved before being requested, so the onCreate of the
				// recreated instance reads the matching preference.
				landscape = !landscape;
				prefsEditor.putBoolean("islandscape", landscape);
				prefsEditor.apply();
				setRequestedOrientation(!landscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
        if (restarting) return;
        
        // flash off when the app moves to several other states
		if (ledEnabled && flashOn) {
            camera.restartPreview();
            flashOn = false;
		}
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The title names the mode the item switches to, not the current one.
        int title = landscape ? R.string.menu_portrait : R.string.menu_landscape;
        menu.getItem(0).setTitle(title);
        return true;
    }
    
 // callback for permission
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case 1:	// camera permission
			// On a grant, this instance finishes and a RestartActivityRunnable starts it again one
			// second later. On a denial, a toast is shown when a rationale is due and a snackbar
			// otherwise, and 5 is tracked regardless of effectLight.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// restart activity
				finish();
				// delay the restart
				new Handler().postDelayed(new RestartActivityRunnable(this), 1000);
			} else {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
	                Toast.makeText(this, getString(R.string.permission_error) + " (camera)", Toast.LENGTH_LONG).show();
	            } else {
	                AppUtils.showErrorSnackbar(this, camera, getString(R.string.permission_camera));
	            }
				if (tracker != null)
					tracker.track(5);
			}
			break;
			
		case 2:	// storage permission
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (CaptureUtils.isStorageMounted() && tracker != null && effectLight)
					tracker.track(3);

				View view = findViewById(android.R.id.content);

				// capture preview image instead entire screen
				if (fullscreen) {
					// Here break leaves the switch, playing the part of the early return in
					// onClick.
					if (camera == null)	break;

					// set camera image as background temporarily
					camera.setBackgroundDrawable(new BitmapDrawable(getResources(), CameraMag.getPreviewBitmap()));

					// capture the full screen with magnifier image
					boolean success = CaptureUtils.captureScreen(this, view, "magnifier");

					// remove background color
					camera.setBackgroundDrawable(null);

					if (success && shareButton != null) shareButton.setVisibility(View.VISIBLE);
				} else {
					int width = getResources().getDisplayMetrics().widthPixels;
					int height = getResources().getDisplayMetrics().heightPixels;
					float aspect = (float)Math.max(width, height) / Math.min(width, height);

					if (camera == null)	break;

					camera.setBackgroundDrawable(new BitmapDrawable(getResources(), CameraMag.getPreviewBitmap()));

					// preview size is different from real sizes of the screen
					if (finderView != null) {
						// adjust margins for various displays
						finderView.setBackgroundResource(aspect > 1.9 ? R.drawable.bg_mag_19 : aspect > 1.71 ? R.drawable.bg_mag_17 : aspect > 1.6 ? R.drawable.bg_mag_16 : R.drawable.bg_mag_15);
					}

					// capture the full screen with magnifier image
					boolean success = CaptureUtils.captureScreen(this, view, "magnifier");

					// remove background color
					camera.setBackgroundDrawable(null);

					if (success && shareButton != null) shareButton.setVisibility(View.VISIBLE);
				}
			} else {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	                Toast.makeText(this, getString(R.string.permission_error) + " (storage)", Toast.LENGTH_LONG).show();
	            } else {
	                AppUtils.showSnackbar(this, camera, getString(R.string.permission_storage));
	            }
				if (tracker != null)
					tracker.track(5);
			}
			break;
		}
	}
    
	@Override
    protected void onResume() {
    	super.onResume();
        
        if (restarting) return;

        // setupEmpty runs again only when the purchase state differs from lastState.
        if (lastState != FeatureFlags.isPurchased(this)) setupEmpty();	// redraw empty text view
        
        // initialize control buttons and set up listeners
        zoomSeekBar = this.findViewById(R.id.seekbar_zoom);
        zoomSeekBar.setThumb(getResources().getDrawable(R.drawable.seekbar_thumb0));

        flashButton = findViewById(R.id.button_flash);
        flashButton.setOnClickListener(this);
        // update flash button image according to flash status
        int imageId;
        if (flashOn) {
            imageId = fullscreen || landscape || getResources().getDisplayMetrics().heightPixels <= 800 ? R.drawable.light_flash_on : R.drawable.flash_on;
        } else {
            imageId = fullscreen || landscape || getResources().getDisplayMetrics().heightPixels <= 800 ? R.drawable.light_flash_off : R.drawable.flash_off;
        }
        flashButton.setImageResource(imageId);
        // When the device has no usable flash, the button is removed from the layout rather than
        // disabled.
        if (!ledEnabled) flashButton.setVisibility(View.GONE);	// make flash invisible

        zoomOutButton = findViewById(R.id.button_zoomout);
        zoomInButton = findViewById(R.id.button_zoomin);
        // if zoom is disabled in this device, change images 
        if (!zoomEnabled) {
        	// Without zoom, the buttons show "no" images and get no click listener.
        	zoomOutButton.setImageResource(R.drawable.light_zoomout_no);
        	zoomOutButton.setClickable(false);
        	zoomInButton.setImageResource(R.drawable.light_zoomin_no);
        	zoomInButton.setClickable(false);
        } else {
        	zoomOutButton.setOnClickListener(this);
        	zoomInButton.setOnClickListener(this);
        }

        autofocusButton = findViewById(R.id.button_autofocus);
        autofocusButton.setOnClickListener(this);

		saveButton = findViewById(R.id.button_save);
		saveButton.setOnClickListener(this);
		// change button image of save button to disabled
        if (!CaptureUtils.isStorageMounted()) {	// when SDCARD is not mounted
            // When storage is not mounted, only the save image changes; the button keeps its
            // listener.
            saveButton.setImageResource(R.drawable.light_save_off);
        }
		
        freezeButton = findViewById(R.id.button_freeze);
        freezeButton.setOnClickListener(this);
        
		// In landscape, fullscreenButton is not looked up, so the fullscreen case in onClick is
		// never reached there.
		if (!landscape) {
			fullscreenButton = findViewById(R.id.button_fullscreen);
	        if (fullscreenButton != null) fullscreenButton.setOnClickListener(this);
		}
        rotateButton = findViewById(R.id.button_rotate);
        // for adj. of action bar position
        rotateButton.setPadding(10, topPadding, 10, 10);
        rotateButton.setOnClickListener(this);
        shareButton = findViewById(R.id.button_share);
        shareButton.setOnClickListener(this);
        shareButton.setPadding(10, topPadding, 10, 10);
        
        // flash is not used on these devices
        if (DeviceQuirks.isShwOrGtModel() || DeviceQuirks.isHtcOneXDevice())
        	ledEnabled = false;
        
        // The seek bar and zoom buttons are restored from zoomLevel after the static button
        // references have been reassigned. The framed layout is then reapplied if the user left
        // fullscreen while in portrait.
        if (zoomSeekBar != null) zoomSeekBar.setProgress(zoomLevel);
        if (zoomSeekBar != null) zoomSeekBar.setZoomLevel(zoomLevel);
        updateZoomButtons();
        
		// restore the non-fullscreen layout
		if (!fullscreen && !landscape) 
			adjustLayoutForAspect();
    }

	@Override
	protected void onStart() {
		super.onStart();
        if (restarting) return;

        // The wake lock taken here is released in onStop, and both the sensor and the tracker
        // follow the same start and stop pairing.
        AppUtils.acquireWakeLock(this);

        effectLight = prefs.getBoolean("iseffectlight", true);
		orientationSensor = new OrientationSensor(this);
		orientationSensor.setCallback(new TickCallback(this));
        tracker.start();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (restarting) return;
		
		// release wake lock of power manager
		AppUtils.releaseWakeLock();
		
		// The sensor created in onStart is stopped here; the next onStart builds a new one.
		orientationSensor.stop(); 
        if (tracker != null) tracker.stop();
	}

    // touch event handler
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Touches are always consumed; with zoom disabled they are swallowed without any action.
    	if (!zoomEnabled) return true;

    	int step = 0;
    	float ratio = 0f;
    	// Masking drops the pointer-index bits, so the cases work for any pointer.
    	switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
        	touchMode = 1;
        	singleTouch = true;
        	break;

        case MotionEvent.ACTION_MOVE:
            if (touchMode == 2) {
                float currentSpread = distance(event);
                if (currentSpread > 10f) {
                    ratio = currentSpread / initialSpread;
                    // Ratios map to steps from -5 to 5. For example, an initial spread of 200 and
                    // a current spread of 380 give 1.9 and step 3. Jumping from step 0 to 3 still
                    // raises the zoom by only one level, because the level changes once per bucket
                    // change.
                    if (ratio >= 1) step = ratio > 2.54f ? 5 : ratio > 2.11f ? 4 : ratio > 1.75f ? 3 : ratio > 1.45f ? 2 : ratio > 1.2f ? 1 : 0;
                    else step = ratio < 0.39f ? -5 : ratio < 0.47f ? -4 : ratio < 0.57f ? -3 : ratio < 0.69f ? -2 : ratio < 0.83f ? -1 : 0;
	                
	                if (lastZoomStep != step) {
	                	if (step > lastZoomStep) {
	                		zoomLevel = zoomLevel == AppUtils.maxZoom ? AppUtils.maxZoom : zoomLevel + 1;
	                	} else if (step < lastZoomStep) {
	                		zoomLevel = zoomLevel == 0 ? 0 : zoomLevel - 1;
	                	}
	               		if (zoomSeekBar != null) zoomSeekBar.setProgress(zoomLevel);
	                	lastZoomStep = step;
	                }
                }
            }
            break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// A pinch starts only when the fingers are more than 10 px apart; otherwise touchMode
			// stays 1 and moves are ignored.
			initialSpread = distance(event);
			if (initialSpread > 10f) {
				touchMode = 2;
				lastZoomStep = 0;
			}
			singleTouch = false;
			break;

		case MotionEvent.ACTION_POINTER_UP:
			// Lifting one finger ends the pinch; the next second finger down measures a new
			// initialSpread.
			touchMode = 0;
			break;

		case MotionEvent.ACTION_UP:
			touchMode = 0;	// reset touch mode
			// Autofocus starts only when a single finger is lifted with no second pointer having
			// gone down during the touch.
			if (!singleTouch) break;
			if (!autofocusEnabled || camera == null) break;
			startAutofocusAnim();
			camera.scheduleAutoFocus(100);
			break;
        }
    	return true;
    }
 }
