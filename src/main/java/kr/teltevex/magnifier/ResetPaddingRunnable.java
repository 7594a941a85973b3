/*
 * Clears all four paddings of the magnifier's layout123 LinearLayout, and skips quietly when that
 * view is not found.
 */
package kr.teltevex.magnifier;

import android.widget.LinearLayout;

class ResetPaddingRunnable implements Runnable {
  final SmartMagnifier magnifier;

  ResetPaddingRunnable(SmartMagnifier magnifier) {
    this.magnifier = magnifier;
  }

  public void run() {
    LinearLayout layout = magnifier.findViewById(R.id.layout123);
    if (layout != null) {
      layout.setPadding(0, 0, 0, 0);
    }
  }
}
