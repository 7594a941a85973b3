package kr.teltevex.magnifier;

class TickCallback extends Ticker.TickListener {
  TickCallback(SmartMagnifier magnifier) { }

  /**
   * Each tick reapplies zoom 10, only while autofocus is enabled and a camera exists.
   */
  @Override
  public final void tick() {
    if (SmartMagnifier.autofocusEnabled && SmartMagnifier.camera != null) {
      SmartMagnifier.camera.applyZoom(10);
    }
  }
}
