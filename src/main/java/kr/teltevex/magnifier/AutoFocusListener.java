/*
 * Camera.AutoFocusCallback bound to one CameraMag: when the camera reports the end of a focus run,
 * it writes back into that view's fields and passes the result on for display.
 */
package kr.teltevex.magnifier;

import android.hardware.Camera;

/**
 * Ends a focus run: clears autoFocusing, records lastFocusTime for scheduleAutoFocus's timing rule
 * and shows the green or red result.
 */
class AutoFocusListener implements Camera.AutoFocusCallback {
  final CameraMag preview;

  AutoFocusListener(CameraMag preview) {
    this.preview = preview;
  }

  @Override
  public void onAutoFocus(boolean success, Camera camera) {
    preview.autoFocusing = false;
    preview.lastFocusTime = System.currentTimeMillis();
    // Requires preview.listener to be a MagnifierHolder; any other listener type makes this cast
    // throw ClassCastException.
    SmartMagnifier.showFocusResult(((MagnifierHolder) preview.listener).magnifier, success);
  }
}
