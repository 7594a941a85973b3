/*
 * Flash control whose polling outlives a single call through the static polling field: turnOn
 * starts a poll cycle, and turnOff or the next turnOn cancels it. The no-argument Handler binds to
 * the constructing thread's Looper, so the applier must be built on a thread that has one.
 */
package kr.teltevex.magnifier;

import android.hardware.Camera;
import android.os.Handler;

/**
 * Flash for models whose LED goes dark between autofocus runs: flash on, then an autofocus every
 * 500 ms (PollRunnable) keeps it lit until turnOff.
 */
class CameraSettingsApplier {
  /** The applier whose polling runs; CameraMag makes a new applier for each call. */
  private static CameraSettingsApplier polling;

  final Camera camera;

  final Camera.Parameters parameters;

  final Handler handler = new Handler();

  final Runnable updateTask = new PollRunnable(this);

  CameraSettingsApplier(Camera camera, Camera.Parameters parameters) {
    this.camera = camera;
    this.parameters = parameters;
  }

  void turnOn() {
    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
    camera.setParameters(parameters);
    // The first autofocus runs at once; the posted task handles the later ones.
    update();
    // Cancels any earlier applier's poll before this one takes the slot, so at most one poll chain
    // is queued at a time.
    stopPolling();
    polling = this;
    handler.postDelayed(updateTask, 500L);
  }

  void update() {
    camera.autoFocus(new NoOpAutoFocusCallback(this));
  }

  void turnOff() {
    stopPolling();
    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    camera.setParameters(parameters);
  }

  /**
   * Static, so turnOff on any instance cancels whichever applier is polling, even a different one.
   */
  private static void stopPolling() {
    if (polling != null) {
      polling.handler.removeCallbacks(polling.updateTask);
      polling = null;
    }
  }
}
