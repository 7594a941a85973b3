/*
 * Shows the camera preview on a SurfaceView and turns the latest preview frame into a bitmap on
 * request. The surface callbacks drive the camera: surfaceCreated opens it and attaches the
 * holder, surfaceChanged picks and applies a preview size, probes focus and zoom support and
 * registers for frames, and surfaceDestroyed stops and releases it. onPreviewFrame stores each
 * NV21 buffer, and getPreviewBitmap converts it to ARGB and rotates it using the landscape and
 * rotation values. The camera, frame, preview size, rotation and zoom step are static, so every
 * instance and the static methods share them, and several flags are read from or written to
 * SmartMagnifier.
 */
package kr.teltevex.magnifier;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.List;

/**
 * Custom extension of Surface View for Magnifier
 */
public class CameraMag extends SurfaceView implements SurfaceHolder.Callback, PreviewCallback {


    // Camera and Parameters Object
    static Camera camera;
    /**
     * Read only by applyRotation and getPreviewBitmap to pick an angle; openCamera and
     * surfaceChanged read SmartMagnifier.landscape instead.
     */
    private static boolean landscape = true;
    /**
     * previewWidth and previewHeight are written by surfaceChanged and stay 0 until then, which
     * makes getPreviewBitmap return null; zoomStep is recomputed as getMaxZoom() / 5 in
     * surfaceChanged and multiplies the zoom level.
     */
    private static int previewWidth, previewHeight, rotation,
            zoomStep = 1;
    /**
     * Holds the most recent NV21 buffer; each non-null frame replaces it, and it is shared by all
     * instances.
     */
    private static byte[] previewFrame;
    Listener listener = null;
    /**
     * autoFocusing is true while focusRunnable is queued; lastFocusTime is compared with the wall
     * clock in scheduleAutoFocus.
     */
    boolean autoFocusing = false;
    long lastFocusTime = 0;
    AutoFocusCallback autoFocusCallback = new AutoFocusListener(this);
    private Context context;
    private SharedPreferences prefs;
    private SurfaceHolder holder;
    private Parameters parameters;
    /**
     * Applied by startPreview; surfaceChanged switches it to FLASH_MODE_ON on devices matched by
     * one quirk check.
     */
    private String flashMode = Camera.Parameters.FLASH_MODE_TORCH;
    private Handler handler = new Handler();
    private Runnable focusRunnable = new AutoFocusRunnable(this);

    public CameraMag(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        holder = getHolder();
        // Registering here lets the surface lifecycle open, configure and release the camera.
        holder.addCallback(this);
    }


    /**
     * Rotates around the bitmap centre and recycles the input whenever a new bitmap is produced,
     * so callers must use only the returned bitmap; the input comes back unchanged for 0 degrees,
     * null, an identical result or an OutOfMemoryError.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (degrees == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
        try {
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                    true);
            // createBitmap can hand back the source itself, for example with the 360-degree
            // identity rotation used in portrait; recycling it would destroy the result.
            if (bitmap == rotated) {
                return bitmap;
            }
            bitmap.recycle();
            return rotated;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return bitmap;
        }
    }


    /**
     * Returns the first supported size, in list order, whose aspect ratio is within 0.1 of the
     * surface, that is not exactly the surface size, whose sides are each under 1.5 times the
     * surface, and that has at least one side over half; for a 1280x720 surface, 1920x1080 fails
     * the 1920 limit but 960x540 passes because 960 > 640.
     */
    private Size findPreviewSize(int width, int height, Parameters parameters) {
        double aspectRatio = (double) width / height;
        if (parameters == null) {
            return null;
        }
        for (Size size : parameters.getSupportedPreviewSizes()) {
            if (Math.abs((double) size.width / size.height - aspectRatio) < 0.1d && (size.width != width ||
                    size.height != height) && size.width < (width * 3) / 2 && size.height < (height * 3) / 2) {
                if (size.width > width / 2 || size.height > height / 2) {
                    return size;
                }
            }
        }
        return null;
    }


    public static void setLandscape(boolean value) {
        landscape = value;
    }


    /**
     * Display orientation per rotation (portrait / landscape): 0 gives 90/0, 1 gives 180/90, 2
     * gives 270/180, 3 gives 0/270. A null camera throws a RuntimeException that is caught and
     * logged.
     */
    public static void applyRotation(int orientation) {
        // The modulo keeps non-negative input in 0..3, for example 5 becomes 1, and the stored
        // value is also used later by getPreviewBitmap.
        rotation = orientation % 4;
        try {
            if (rotation != 0) {
                if (rotation == 1) {
                    camera.setDisplayOrientation(!landscape ? 180 : 90);
                } else if (rotation == 2) {
                    camera.setDisplayOrientation(landscape ? 180 : 270);
                } else if (rotation == 3) {
                    camera.setDisplayOrientation(landscape ? 270 : 0);
                }
            } else {
                camera.setDisplayOrientation(!landscape ? 90 : 0);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        } catch (RuntimeException e2) {
            e2.printStackTrace();
        }
    }


    /**
     * Stores the value without the modulo, so a value above 3 makes getPreviewBitmap return null
     * until applyRotation normalises it.
     */
    public static void setRotation(int value) {
        rotation = value;
    }


    /**
     * Returns null when no preview size is known or on any exception. If no frame has arrived yet,
     * the pixel array stays all zero and a bitmap of that is still built.
     */
    public static Bitmap getPreviewBitmap() {
        if (!(previewWidth == 0 || previewHeight == 0)) {
            // The Y plane holds width * height bytes, so the interleaved chroma plane starts at
            // this offset.
            int frameSize = previewWidth * previewHeight;
            int[] pixels = new int[frameSize];
            try {
                if (previewFrame != null) {
                    int height = previewHeight;
                    int width = previewWidth;
                    int index = 0;
                    // NV21: Y plane followed by interleaved V/U samples
                    for (int row = 0; row < height; row++) {
                        // Two luma rows share one chroma row of width bytes; for width 640 and
                        // height 480, row 3 starts at 1 * 640 + 307200 = 307840.
                        int uvIndex = (row >> 1) * width + frameSize;
                        int v = 0;
                        int u = 0;
                        for (int col = 0; col < width; col++) {
                            // Removes the luma offset of 16 and clamps negatives to 0.
                            int y = (previewFrame[index] & 255) - 16;
                            if (y < 0) {
                                y = 0;
                            }
                            // A V/U pair is read on even columns and reused for the following odd
                            // column.
                            if ((col & 1) == 0) {
                                if (uvIndex > previewFrame.length - 1) {
                                    break;
                                }
                                v = (previewFrame[uvIndex++] & 255) - 128;
                                u = (previewFrame[uvIndex++] & 255) - 128;
                            }
                            // Fixed-point conversion with coefficients scaled by 1024, so each
                            // channel lands in an 18-bit range clamped to 0..262143.
                            int luma = y * 1192;
                            int red = luma + (v * 1634);
                            int green = luma - (v * 833) - (u * 400);
                            int blue = luma + (u * 2066);
                            if (red < 0) {
                                red = 0;
                            } else if (red > 262143) {
                                red = 262143;
                            }
                            if (green < 0) {
                                green = 0;
                            } else if (green > 262143) {
                                green = 262143;
                            }
                            if (blue < 0) {
                                blue = 0;
                            } else if (blue > 262143) {
                                blue = 262143;
                            }
                            // Alpha is 255; red << 6, green >> 2 and blue >> 10 each move the top
                            // 8 of the 18 bits into their byte, so 262143 becomes 255 in each
                            // channel.
                            pixels[index] = ((255 << 24) & -16777216) | (((red << 6) & 16711680) | ((green >> 2) &
                                    65280)) | (blue >> 10 & 255);
                            index++;
                        }
                    }
                }
                // Landscape with rotation 0 skips rotation and uses the plain bitmap below.
                if (!landscape || rotation > 0) {
                    try {
                        if (rotation != 0) {
                            if (rotation == 1) {
                                // Bitmap rotation per rotation (portrait / landscape): 0 gives
                                // 90/0, 1 gives 180/90, 2 gives 270/180, 3 gives 360/270. Rotation
                                // values outside 0..3 return null.
                                Bitmap source =
                                        Bitmap.createBitmap(pixels, previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
                                return rotateBitmap(source, landscape ? 90 : 180);
                            } else if (rotation == 2) {
                                Bitmap source =
                                        Bitmap.createBitmap(pixels, previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
                                return rotateBitmap(source, landscape ? 180 : 270);
                            } else if (rotation != 3) {
                                return null;
                            } else {
                                Bitmap source =
                                        Bitmap.createBitmap(pixels, previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
                                return rotateBitmap(source, landscape ? 270 : 360);
                            }
                        } else {
                            Bitmap source =
                                    Bitmap.createBitmap(pixels, previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
                            return rotateBitmap(source, landscape ? 0 : 90);
                        }
                    } catch (OutOfMemoryError e) {
                        // After an OutOfMemoryError while rotating, control falls through to build
                        // the unrotated bitmap below.
                        System.gc();
                    }
                }
                return Bitmap.createBitmap(pixels, previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                System.gc();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Reopens the default camera after restartPreview released it, reattaches the holder, reuses
     * the static preview size from the last surfaceChanged, restarts the preview and re-registers
     * the frame callback.
     */
    private void openCamera() {
        camera = Camera.open();
        try {
            camera.setPreviewDisplay(this.holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        holder.addCallback(this);
        parameters = camera.getParameters();
        if (!SmartMagnifier.landscape) {
            camera.setDisplayOrientation(90);
        }
        try {
            parameters.setPreviewSize(previewWidth, previewHeight);
            camera.setParameters(parameters);
            camera.startPreview();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        camera.setPreviewCallback(this);
    }


    protected void scheduleAutoFocus(int delay) {
        // Proceeds when a focus is already queued or enough time has passed since lastFocusTime:
        // 3000 ms for a delay of 10, otherwise 1500. A queued focus is removed and re-posted, so
        // repeated calls keep pushing it later. Inside the window with nothing queued, only the
        // focus animation is hidden; for example a delay of 500 at 1000 ms after the last focus
        // hides it.
        if (this.autoFocusing || System.currentTimeMillis() >= this.lastFocusTime + (delay == 10 ? 3000 : 1500)) {
            if (camera != null && this.autoFocusCallback != null && SmartMagnifier.autofocusEnabled) {
                if (this.autoFocusing) {
                    this.handler.removeCallbacks(this.focusRunnable);
                } else {
                    this.autoFocusing = true;
                }
                this.handler.postDelayed(this.focusRunnable, delay);
            }
            return;
        }
        // listener must be a MagnifierHolder here, or the cast throws ClassCastException.
        SmartMagnifier.hideFocusAnim(((MagnifierHolder) this.listener).magnifier);
    }


    public void setListener(Listener listener) {
        this.listener = listener;
    }


    protected void restartPreview() {
        if (camera != null && this.parameters != null) {
            // Devices matched by the first two quirk checks get a full release and reopen through
            // openCamera. On all others, only the light is turned off and the open camera and
            // preview are kept.
            if (DeviceQuirks.isShwOrGtModel()) {
                new CameraSettingsApplier(camera, this.parameters).turnOff();
                camera.setPreviewCallback(null);
                camera.stopPreview();
            } else if (DeviceQuirks.isGalaxyTabModel()) {
                new FlashModeApplier(camera, this.parameters).turnOff();
                camera.setPreviewCallback(null);
            } else {
                new FlashModeApplier(camera, this.parameters).turnOff();
                return;
            }
            camera.release();
            openCamera();
        }
    }


    protected void startPreview() {
        if (camera != null && this.parameters != null) {
            try {
                // The order of light and preview start depends on the device; one quirk group
                // starts the preview before the flash mode is applied.
                if (DeviceQuirks.isShwOrGtModel()) {
                    new CameraSettingsApplier(camera, this.parameters).turnOn();
                    camera.startPreview();
                } else if (DeviceQuirks.isHtcOneXDevice()) {
                    camera.startPreview();
                    new FlashModeApplier(camera, this.parameters, this.flashMode).turnOn();
                } else {
                    new FlashModeApplier(camera, this.parameters, this.flashMode).turnOn();
                    camera.startPreview();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                try {
                    // If the first start fails, a 160x120 preview is tried; if that also fails,
                    // the LED flag is cleared.
                    this.parameters.setPreviewSize(160, 120);
                    camera.setParameters(this.parameters);
                    camera.startPreview();
                } catch (RuntimeException e2) {
                    SmartMagnifier.ledEnabled = false;
                    e2.printStackTrace();
                }
            }
        }
    }


    protected void setZoomLevel(int level) {
        // Accepts levels 0..AppUtils.maxZoom and skips a level already in effect. Level n maps to
        // zoomStep * n, but the top level maps to the hardware maximum so rounding does not leave
        // it short; with getMaxZoom() 22, zoomStep is 4, so level 3 gives 12.
        if (level > AppUtils.maxZoom || level < 0 || camera == null || this.parameters == null || zoomStep * level == this.parameters.getZoom()) {
            return;
        }
        try {
            if (level == AppUtils.maxZoom) {
                this.parameters.setZoom(this.parameters.getMaxZoom());
            } else {
                this.parameters.setZoom(zoomStep * level);
            }
            camera.setParameters(this.parameters);
            scheduleAutoFocus(500);
        } catch (Exception e) {
            // After a failure, the cap drops to one below the failing level so that level is
            // rejected from then on.
            AppUtils.maxZoom = level - 1;
            e.printStackTrace();
        }
    }


    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (data != null) {
            // Null buffers are ignored, which keeps the previous frame available.
            previewFrame = data;
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (camera == null) {
                // The camera is not open yet, so CameraOpenRetry is posted to run 1000 ms later.
                new Handler().postDelayed(new CameraOpenRetry(this), 1000);
                return;
            }
            // On the one model string checked here, level 5 is first applied as 4 before the
            // requested level.
            if (SmartMagnifier.zoomLevel == 5 && Build.MODEL.contains("GT-S5830")) {
                setZoomLevel(4);
            }
            setZoomLevel(SmartMagnifier.zoomLevel);
            if (!DeviceQuirks.isHtcOneXDevice()) {
                // A delay of 100 uses the 1500 ms window in scheduleAutoFocus.
                scheduleAutoFocus(100);
            }
        }
    }


    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Size previewSize;
        try {
            if (camera != null) {
                try {
                    this.parameters = camera.getParameters();
                    // In portrait the surface sides are swapped, so sizes are compared in the
                    // camera's orientation; 720x1280 becomes 1280x720.
                    if (!SmartMagnifier.landscape) {
                        camera.setDisplayOrientation(90);
                        int swap = height;
                        height = width;
                        width = swap;
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                if (rotation > 0) {
                    applyRotation(rotation);
                }
                Size matchedSize = findPreviewSize(width, height, this.parameters);
                if (matchedSize == null) {
                    if (this.parameters != null) {
                        // Fall back to the largest supported size that fits the surface
                        previewSize = null;
                        // The fallback picks the fitting size with the least total slack and then
                        // drops it if both sides are at most surface / 2.2. For 1280x720 with
                        // 640x480 and 320x240 fitting, the slacks are 880 and 1440, so 640x480 is
                        // kept because 640 > 581.8.
                        for (Size next : this.parameters.getSupportedPreviewSizes()) {
                            if (next.width <= width && next.height <= height &&
                                    (previewSize == null || (width - next.width) + (height - next.height) < (width -
                                            previewSize.width) + (height - previewSize.height))) {
                                previewSize = next;
                            }
                        }
                        if (previewSize == null || (previewSize.width <= width / 2.2f &&
                                previewSize.height <= height / 2.2f)) {
                            previewSize = null;
                        }
                    } else {
                        previewSize = null;
                    }
                } else {
                    previewSize = matchedSize;
                }
                if (previewSize == null) {
                    // With no usable supported size, the surface dimensions themselves are
                    // requested.
                    previewWidth = width;
                    previewHeight = height;
                } else {
                    previewWidth = previewSize.width;
                    previewHeight = previewSize.height;
                }
                // The three attempts are the chosen size, then the camera's current size, then
                // 160x120.
                try {
                    this.parameters.setPreviewSize(previewWidth, previewHeight);
                    camera.setParameters(this.parameters);
                    camera.startPreview();
                } catch (RuntimeException e) {
                    previewWidth = camera.getParameters().getPreviewSize().width;
                    previewHeight = camera.getParameters().getPreviewSize().height;
                    try {
                        this.parameters.setPreviewSize(previewWidth, previewHeight);
                        camera.setParameters(this.parameters);
                        camera.startPreview();
                    } catch (RuntimeException e2) {
                        previewWidth = 160;
                        previewHeight = 120;
                        try {
                            this.parameters.setPreviewSize(previewWidth, previewHeight);
                            camera.setParameters(this.parameters);
                            camera.startPreview();
                        } catch (RuntimeException e3) {
                            e3.printStackTrace();
                        }
                    }
                }
                List<String> supportedFocusModes = camera.getParameters().getSupportedFocusModes();
                // Without an auto focus mode, autofocus is turned off and its button is greyed and
                // made unclickable.
                if (!supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    SmartMagnifier.autofocusEnabled = false;
                    SmartMagnifier.autofocusButton.setImageResource(R.drawable.light_autofocus_no);
                    SmartMagnifier.autofocusButton.setClickable(false);
                }
                if (DeviceQuirks.isPantechOrSharpModel()) {
                    this.flashMode = Camera.Parameters.FLASH_MODE_ON;
                }
                if (this.parameters != null) {
                    // Integer division, so a maximum of 22 gives a step of 4, and a maximum below
                    // 5 gives 0.
                    zoomStep = this.parameters.getMaxZoom() / 5;
                    // A stored "zoommodel" of "0" disables zoom, as does hardware without zoom
                    // support; the default "-1" leaves zoom unchanged.
                    int zoomModel = Integer.parseInt(this.prefs.getString("zoommodel", "-1"));
                    if (!this.parameters.isZoomSupported() || zoomModel == 0) {
                        SmartMagnifier.zoomEnabled = false;
                    }
                }
            } else {
                if (ContextCompat.checkSelfPermission(this.context,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this.context, this.context.getString(R.string.camera_busy_error), Toast.LENGTH_LONG).show();
                }
                SmartMagnifier.ledEnabled = false;
            }
            // Frames reach onPreviewFrame only after this registration.
            camera.setPreviewCallback(this);
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }


    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Opens only when no camera exists. On failure, any half-open camera is released and left
        // null, so surfaceChanged reports it as busy and onWindowFocusChanged schedules a retry.
        if (camera == null) {
            try {
                camera = Camera.open();
                camera.setPreviewDisplay(this.holder);
            } catch (Exception e) {
                if (camera != null) camera.release();
                camera = null;
                e.printStackTrace();
            }
        }
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (camera != null) {
            try {
                // The callback is cleared before stopping so no frame arrives for a released
                // camera. The field is nulled even if release throws, so the next surfaceCreated
                // opens a fresh camera.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            camera = null;
        }
    }
}
