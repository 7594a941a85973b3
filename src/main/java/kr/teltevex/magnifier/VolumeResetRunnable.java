/*
 * Restores the music stream to the owner's stored volume; flag 0 shows no volume UI.
 */
package kr.teltevex.magnifier;

import android.media.AudioManager;

class VolumeResetRunnable implements Runnable {
  final UsageTracker owner;

  VolumeResetRunnable(UsageTracker owner) {
    this.owner = owner;
  }

  public void run() {
    owner.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, owner.volume, 0);
  }
}
