/*
 * A Listener subclass keeping a reference to the given SmartMagnifier.
 */
package kr.teltevex.magnifier;

class MagnifierHolder extends Listener {
  final SmartMagnifier magnifier;

  MagnifierHolder(SmartMagnifier magnifier) { this.magnifier = magnifier; }
}
