package kr.teltevex.magnifier;

/**
 * Keeps only the magnifier reference; no listener methods are overridden here.
 */
class MagnifierHolder extends CameraMag.Listener {
  final SmartMagnifier magnifier;

  MagnifierHolder(SmartMagnifier magnifier) { this.magnifier = magnifier; }
}
