package kr.teltevex.magnifier;

import android.hardware.Camera;

/**
 * Passed where a callback is required; the focus result, good or bad, is ignored.
 */
final class NoopAutoFocusCallback implements Camera.AutoFocusCallback {
  @Override
  public void onAutoFocus(boolean success, Camera camera) {
    // No-op
  }
}
