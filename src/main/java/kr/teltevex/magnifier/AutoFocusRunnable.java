package kr.teltevex.magnifier;

/**
 * autoFocus throws RuntimeException when the camera can't focus now; that is logged and swallowed.
 */
final class AutoFocusRunnable implements Runnable {
  @Override
  public void run() {
    try {
      Preview.camera.autoFocus(Preview.autoFocusCallback);
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
  }
}
