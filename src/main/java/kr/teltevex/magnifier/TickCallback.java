package kr.teltevex.magnifier;

class TickCallback extends OrientationSensor.TickListener {
  TickCallback(SmartMagnifier magnifier) { }

  /**
   * Each tick asks for a motion-triggered refocus (delay 10: at most one every 3 s), only while
   * autofocus is enabled and a camera exists.
   */
  @Override
  public final void tick() {
    if (SmartMagnifier.autofocusEnabled && SmartMagnifier.camera != null) {
      SmartMagnifier.camera.scheduleAutoFocus(10);
    }
  }
}
