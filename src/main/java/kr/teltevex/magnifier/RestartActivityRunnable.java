/*
 * Starts a fresh SmartMagnifier activity through the magnifier, building the intent from the
 * application context.
 */
package kr.teltevex.magnifier;

import android.content.Intent;

class RestartActivityRunnable implements Runnable {
  final SmartMagnifier magnifier;

  RestartActivityRunnable(SmartMagnifier magnifier) {
    this.magnifier = magnifier;
  }

  public void run() {
    magnifier.startActivity(new Intent(magnifier.getApplicationContext(), SmartMagnifier.class));
  }
}
