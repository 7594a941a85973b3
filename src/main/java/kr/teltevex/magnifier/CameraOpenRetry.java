/*
 * Runnable that calls back into CameraMag.onWindowFocusChanged with the view's current focus
 * state, so posting it repeats that step later.
 */
package kr.teltevex.magnifier;

/**
 * Runs the view's window-focus step again, which applies the zoom and the autofocus once the
 * camera is open, or tries once more a second later while the window still has focus.
 */
class CameraOpenRetry implements Runnable {
  final CameraMag preview;

  CameraOpenRetry(CameraMag preview) {
    this.preview = preview;
  }

  public void run() {
    preview.onWindowFocusChanged(preview.hasWindowFocus());
  }
}
