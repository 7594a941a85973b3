/*
 * Requests autofocus on the static CameraMag camera with the preview's callback, logging any
 * RuntimeException instead of letting it propagate.
 */
package kr.teltevex.magnifier;

final class AutoFocusRunnable implements Runnable {
  final CameraMag preview;

  AutoFocusRunnable(CameraMag preview) {
    this.preview = preview;
  }

  @Override
  public void run() {
    try {
      CameraMag.camera.autoFocus(preview.autoFocusCallback);
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
  }
}
