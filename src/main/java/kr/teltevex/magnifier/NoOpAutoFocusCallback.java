/*
 * Autofocus callback that ignores the focus result; the constructor argument is accepted but not
 * stored.
 */
package kr.teltevex.magnifier;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
class NoOpAutoFocusCallback implements Camera.AutoFocusCallback
{
    NoOpAutoFocusCallback(final CameraSettingsApplier cameraSettingsApplier)
    {
    }
    
    @Override
    public void onAutoFocus(final boolean success, final Camera camera)
    {
        // No-op
    }
}
