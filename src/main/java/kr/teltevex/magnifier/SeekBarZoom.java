/*
 * Ties the zoom slider to SmartMagnifier's static zoom state. The maximum is read once at
 * construction, and every progress change writes zoomLevel, calls applyZoom and refreshes the zoom
 * buttons.
 */
package kr.teltevex.magnifier;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Seek bar from 0 to AppUtils.maxZoom whose progress is the zoom level: every change of progress,
 * by the user or by setProgress, sets and applies SmartMagnifier.zoomLevel.
 */
public class SeekBarZoom extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    public SeekBarZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
        // maxZoom is read only here, so a later change to it does not resize the bar.
        setMax(AppUtils.maxZoom);
        setOnSeekBarChangeListener(this);
    }

    /**
     * setProgress does not report a progress that already stands there, so the level is then
     * applied here.
     */
    void setZoomLevel(int level) {
        // Example: at progress 3, setZoomLevel(3) only calls applyZoom(3) and leaves zoomLevel and
        // the buttons as they are, while setZoomLevel(4) goes through onProgressChanged.
        if (getProgress() == level) SmartMagnifier.applyZoom(level);
        else setProgress(level);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        SmartMagnifier.zoomLevel = progress;
        SmartMagnifier.applyZoom(progress);
        SmartMagnifier.updateZoomButtons();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
