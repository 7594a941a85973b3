package kr.teltevex.magnifier;

import android.hardware.Camera;

/**
 * Ignores the autofocus result, whether it succeeded or not.
 */
@SuppressWarnings("deprecation")
class NoOpAutoFocusCallback implements Camera.AutoFocusCallback
{
    NoOpAutoFocusCallback(final CameraSettingsApplier cameraSettingsApplier)
    {
    }
    
    @Override
    public void onAutoFocus(final boolean success, final Camera camera)
    {
    }
}

/**
 * Passed where a callback is required; the focus result, good or bad, is ignored.
 */
final class NoopAutoFocusCallback implements Camera.AutoFocusCallback {
  @Override
  public void onAutoFocus(boolean success, Camera camera) {
    // No-op
  }
}
