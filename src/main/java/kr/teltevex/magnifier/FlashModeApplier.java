/*
 * Wraps one Camera and its Parameters. Each call changes only the flash mode on that shared
 * Parameters object and pushes the whole set back with setParameters.
 */
package kr.teltevex.magnifier;

import android.hardware.Camera;

/**
 * Turns the LED on with the given flash mode (torch, or on for some models) and off again.
 */
class FlashModeApplier {
  final Camera camera;

  final Camera.Parameters parameters;

  final String flashMode;

  FlashModeApplier(Camera camera, Camera.Parameters parameters) {
    // The two-argument form defaults to torch mode.
    this(camera, parameters, Camera.Parameters.FLASH_MODE_TORCH);
  }

  FlashModeApplier(Camera camera, Camera.Parameters parameters, String flashMode) {
    this.camera = camera;
    this.parameters = parameters;
    this.flashMode = flashMode;
  }

  void turnOn() {
    parameters.setFlashMode(flashMode);
    camera.setParameters(parameters);
  }

  void turnOff() {
    // Off always uses FLASH_MODE_OFF, whichever mode turned the LED on.
    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    camera.setParameters(parameters);
  }
}
