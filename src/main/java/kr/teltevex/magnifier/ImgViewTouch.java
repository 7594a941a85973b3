/*
 * An image view drawn through a Matrix that supports one-finger drag, two-finger pinch zoom and
 * step zoom requested by FreezeActivity. setImageBitmap records the image size, uses the full
 * display size as the view size, then fitToView computes fitScale, the scale that zoom steps and
 * the pinch limit are measured against. Every gesture and step edits drawMatrix, passes it through
 * constrainMatrix, which bounds scale and translation and copies the result into baseMatrix, and
 * then displays baseMatrix. savedMatrix holds the transform at the start of a gesture so each move
 * is applied to it afresh rather than accumulated.
 */
package kr.teltevex.magnifier;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class ImgViewTouch extends AppCompatImageView
{
    /**
     * drawMatrix is the working transform, savedMatrix its copy at gesture start, and baseMatrix
     * the last constrained transform, which is the one displayed.
     */
    private Matrix drawMatrix, savedMatrix, baseMatrix; // Interim and base matrices
    
    private int touchMode = 0; // Touch mode is 0 for none, 1 for drag, and 2 for pinch
    
    private PointF lastPoint; // Last single-touch event
    private PointF midPoint; // Center of a pinch (2-touch) event
    /**
     * Finger spacing when the pinch began; each move scales savedMatrix by the current spacing
     * divided by this.
     */
    private float startDistance = 1f; // Space between two touchs
    
    private int viewWidth, viewHeight, imageWidth, imageHeight;
    /**
     * baseScale is the minimum scale for images no larger than the view; fitScale is the scale
     * fitToView produced, which equals zoom step 0.
     */
    private float baseScale, fitScale = 1f;
    
    private Context context;
    
    public ImgViewTouch(final Context context)
    {
        this(context, null);
    }
    
    public ImgViewTouch(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public ImgViewTouch(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        
        drawMatrix = new Matrix();
        savedMatrix = new Matrix();
        baseMatrix = new Matrix();
        lastPoint = new PointF();
        midPoint = new PointF();
        
        // MATRIX scale type is needed for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
        this.context = context;
    }
    
    private float spacing(final MotionEvent event)
    {
        // Get the distance between 2 points
        final float x = event.getX(0) - event.getX(1);
        final float y = event.getY(0) - event.getY(1);
        // Example: pointers at (0, 0) and (30, 40) give 50.
        return (float)Math.sqrt((y * y) + (x * x));
    }
    
    // Limit dragging to the bounds of the image
    private void constrainMatrix(final Matrix matrix)
    {
        final float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        
        final float[] baseMatrixValues = new float[9];
        baseMatrix.getValues(baseMatrixValues);
        
        // Scaled size of the image under the matrix, truncated to whole pixels.
        int newImageWidth = (int)(imageWidth * matrixValues[Matrix.MSCALE_X]);
        int newImageHeight = (int)(imageHeight * matrixValues[Matrix.MSCALE_Y]);
        
        // Translation is bounded to [view − scaled size, 0] on each axis, so no gap opens at an
        // edge; e.g. a 2160 px wide image in a 1080 px view keeps x between −1080 and 0.
        if(matrixValues[Matrix.MTRANS_X] < (viewWidth - newImageWidth))
        {
            matrixValues[Matrix.MTRANS_X] = (viewWidth - newImageWidth);
        }
        
        if(matrixValues[Matrix.MTRANS_Y] < (viewHeight - newImageHeight))
        {
            matrixValues[Matrix.MTRANS_Y] = (viewHeight - newImageHeight);
        }
        if(matrixValues[Matrix.MTRANS_X] > 0)
        {
            matrixValues[Matrix.MTRANS_X] = 0;
        }
        
        if(matrixValues[Matrix.MTRANS_Y] > 0)
        {
            matrixValues[Matrix.MTRANS_Y] = 0;
        }
        
        // A scale beyond (maxZoom + 1.001) × fitScale, i.e. 6.001 × fitScale when maxZoom is 5,
        // reverts scale and translation to the last accepted baseMatrix; the extra 0.001 keeps the
        // top step itself, exactly 6 × fitScale, from being reverted.
        if((matrixValues[Matrix.MSCALE_X] > ((AppUtils.maxZoom + 1.001f) * fitScale)) || matrixValues[Matrix.MSCALE_Y] > ((AppUtils.maxZoom + 1.001f) * fitScale))
        {
            matrixValues[Matrix.MSCALE_X] = baseMatrixValues[Matrix.MSCALE_X];
            matrixValues[Matrix.MSCALE_Y] = baseMatrixValues[Matrix.MSCALE_Y];
            matrixValues[Matrix.MTRANS_X] = baseMatrixValues[Matrix.MTRANS_X];
            matrixValues[Matrix.MTRANS_Y] = baseMatrixValues[Matrix.MTRANS_Y];
        }
        
        // An image no larger than the view may not shrink below baseScale.
        if((imageWidth <= viewWidth) && (imageHeight <= viewHeight))
        {
            if(matrixValues[Matrix.MSCALE_X] < baseScale)
            {
                matrixValues[Matrix.MSCALE_X] = baseScale;
            }
            if(matrixValues[Matrix.MSCALE_Y] < baseScale)
            {
                matrixValues[Matrix.MSCALE_Y] = baseScale;
            }
        }
        else
        {
            // A larger image zoomed out until it fits inside the view on both axes is rescaled to
            // fill the view's width, or its height when taller than wide, keeping the aspect
            // ratio.
            if((newImageWidth < viewWidth) && (newImageHeight < viewHeight))
            {
                final boolean tall = (imageWidth < imageHeight); // Is this a landscape or portrait image?
                
                // Maximize size whilst maintaining aspect ratio
                if(tall == false)
                {
                    matrixValues[Matrix.MSCALE_X] = (float)viewWidth / imageWidth;
                    matrixValues[Matrix.MSCALE_Y] = matrixValues[Matrix.MSCALE_X];
                }
                
                if(tall == true)
                {
                    matrixValues[Matrix.MSCALE_Y] = (float)viewHeight / imageHeight;
                    matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y];
                }
                // Don't exceed the view size
                newImageWidth = (int)(imageWidth * matrixValues[Matrix.MSCALE_X]);
                newImageHeight = (int)(imageHeight * matrixValues[Matrix.MSCALE_Y]);
                // If filling one side overflowed the other, the scale falls back to that side's
                // ratio; e.g. a 3000×2000 image in a 1080×1920 view gets width ratio 0.36 and
                // height 720, which fits.
                if(newImageWidth > viewWidth)
                {
                    matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = (float)viewWidth / imageWidth;
                }
                
                if(newImageHeight > viewHeight)
                {
                    matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = (float)viewHeight / imageHeight;
                }
            }
        }
        
        newImageWidth = (int)(imageWidth * matrixValues[Matrix.MSCALE_X]);
        newImageHeight = (int)(imageHeight * matrixValues[Matrix.MSCALE_Y]);
        
        // Center image in view
        if(newImageWidth < viewWidth)
        {
            // Any axis smaller than the view is centred, overriding the edge bounds above; e.g.
            // 800 px in a 1080 px view gives x = 140.
            matrixValues[Matrix.MTRANS_X] = (viewWidth / 2f) - (newImageWidth / 2f);
        }
        
        if(newImageHeight < viewHeight)
        {
            matrixValues[Matrix.MTRANS_Y] = (viewHeight / 2f) - (newImageHeight / 2f);
        }
        
        matrix.setValues(matrixValues); // Update matrix values
        // The caller then displays baseMatrix, which now equals the constrained matrix.
        baseMatrix.set(matrix); // Update base matrix
    }
    
    public void fitToView()
    {
        final float[] matrixValues = new float[9];
        // Fit-to-screen scale for normalization
        drawMatrix.getValues(matrixValues);
        if((imageWidth <= viewWidth) && (imageHeight <= viewHeight))
        {
            // Small images are scaled up by the larger ratio so they cover the view, with the
            // overflowing axis centred at a negative offset; e.g. 400×300 in 1080×1920 gives scale
            // 6.4, size 2560×1920 and x = −740.
            baseScale = Math.max((viewWidth * 1.0f) / imageWidth, (viewHeight * 1.0f) / imageHeight);
            matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = baseScale;
            matrixValues[Matrix.MTRANS_X] = (viewWidth - (matrixValues[Matrix.MSCALE_X] * imageWidth)) / 2f;
            matrixValues[Matrix.MTRANS_Y] = (viewHeight - (matrixValues[Matrix.MSCALE_Y] * imageHeight)) / 2f;
            
            drawMatrix.setValues(matrixValues);
        }
        else
        {
            // Larger images fit inside by the smaller ratio and are centered on both axes, so the
            // axis that fits exactly gets 0.
            matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = Math.min((float)viewWidth / imageWidth, (float)viewHeight / imageHeight);
            matrixValues[Matrix.MTRANS_X] = (viewWidth - (matrixValues[Matrix.MSCALE_X] * imageWidth)) / 2f;
            matrixValues[Matrix.MTRANS_Y] = (viewHeight - (matrixValues[Matrix.MSCALE_Y] * imageHeight)) / 2f;
            drawMatrix.setValues(matrixValues);
        }
        
        setImageMatrix(drawMatrix);
        // fitScale becomes the base for zoom steps and for the pinch limit.
        fitScale = matrixValues[Matrix.MSCALE_X];
    }
    
    protected void zoomStep(final int zoomStep)
    {
        final float[] matrixValues = new float[9];
        drawMatrix.getValues(matrixValues);
        
        // Step zoom always centres on the middle of the view.
        midPoint.x = viewWidth / 2;
        midPoint.y = viewHeight / 2;
        
        // Factor that takes the current scale to fitScale × (step + 1); e.g. fitScale 0.5, step 2
        // and current scale 0.5 give 0.5 × 3 / 0.5 = 3, reaching 1.5. Step 0 returns to the fit
        // scale.
        final float scale = fitScale * (zoomStep + 1) / matrixValues[Matrix.MSCALE_X];
        drawMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
        
        // Limit dragging to the bounds of the image
        constrainMatrix(drawMatrix);
        
        // Update the ImageMatrix
        setImageMatrix(baseMatrix);
    }
    
    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        final float[] matrixValues = new float[9];
        switch(event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            {
                // A drag starts from the current transform and finger position.
                savedMatrix.set(drawMatrix);
                lastPoint.set(event.getX(), event.getY());
                
                // We got an image event
                touchMode = 1; // Indicate dragging mode
                drawMatrix.getValues(matrixValues);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            {
                // Lifting any finger ends the gesture; after a pinch the remaining finger does not
                // drag until a new touch begins.
                touchMode = 0; // Set the touch mode back at NONE
                setImageMatrix(drawMatrix);
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                startDistance = spacing(event);
                // Fingers closer than 10 px are not treated as a pinch, which avoids a tiny
                // divisor in the scale ratio.
                if(startDistance > 10f)
                {
                    savedMatrix.set(drawMatrix);
                    midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    
                    touchMode = 2; // Indicate zooming mode
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                if(touchMode == 1)
                {
                    // Set matrix to the saved matrix, then translate it
                    drawMatrix.set(savedMatrix);
                    // Each move applies the total offset since touch-down to savedMatrix, so
                    // earlier moves are not added twice.
                    drawMatrix.postTranslate((event.getX() - lastPoint.x), (event.getY() - lastPoint.y));
                }
                else if(touchMode == 2)
                {
                    // the current spacing between first and second fingers
                    final float newDistance = spacing(event);
                    if(newDistance > 10f)
                    {
                        drawMatrix.set(savedMatrix);
                        // Ratio of current to starting spacing, applied around the pinch centre.
                        final float scale = (newDistance / startDistance); // Setup matrix to scale by the ratio
                        drawMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        // Limit zoom scale
                        drawMatrix.getValues(matrixValues);
                        if((matrixValues[Matrix.MSCALE_X] > ((AppUtils.maxZoom + 1.001f) * fitScale)) || matrixValues[Matrix.MSCALE_Y] > ((AppUtils.maxZoom + 1.001f) * fitScale))
                        {
                            // The capped value feeds only the seek-bar step below; drawMatrix
                            // itself is limited by constrainMatrix.
                            matrixValues[Matrix.MSCALE_X] = (AppUtils.maxZoom + 1.001f) * fitScale;
                        }
                        // Example: fitScale 0.5 and scale 1.5 give (1.5 − 0.3) / 0.5 = 2.4, which
                        // truncates to step 2. Only the seek bar moves, not zoomLevel.
                        FreezeActivity.setZoomProgress((int)((matrixValues[Matrix.MSCALE_X] - 0.6f * fitScale) / fitScale));
                    }
                }
                break;
            }
            default:
            {
            }
        }
        
        // Limit dragging to the bounds of the image
        constrainMatrix(drawMatrix);
        
        // Update the ImageMatrix
        setImageMatrix(baseMatrix);
        
        // Returning true claims the gesture so the later move and up events arrive here.
        return true;
    }
    
    @Override
    public void setImageBitmap(final Bitmap bitmap)
    {
        super.setImageBitmap(bitmap);
        
        // A null bitmap keeps the previous image size.
        if(bitmap != null)
        {
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
        }
        // The display size, not the view's laid-out size, serves as the view size for fitting and
        // bounds.
        viewWidth = context.getResources().getDisplayMetrics().widthPixels;
        viewHeight = context.getResources().getDisplayMetrics().heightPixels;
        
        // Perform fit-to-view scaling
        fitToView();
        setImageMatrix(drawMatrix);
    }
}
