/*
 * Removes the held ImageView from layout by setting it GONE, and does nothing unless it is
 * currently VISIBLE.
 */
package kr.teltevex.magnifier;

import android.view.View;
import android.widget.ImageView;

class HideViewRunnable implements Runnable {
  final ImageView view;

  HideViewRunnable(SmartMagnifier magnifier, ImageView view) {
    this.view = view;
  }

  public void run() {
    if (view.getVisibility() == View.VISIBLE) {
      view.setVisibility(View.GONE);
    }
  }
}
