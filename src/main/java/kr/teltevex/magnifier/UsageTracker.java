/*
 * Holds the sound pool, the audio manager and a main-thread Handler. start() must run before
 * track. track does nothing before start and after stop(), because it checks soundPool for null
 * first.
 */
package kr.teltevex.magnifier;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;

/**
 * Sound effects. track(n) plays soundIds[n]: 0 a control's click, 1 zoom, 2 save, 3 capture, 4
 * focus succeeded, 5 focus failed or an error, 6 back. Built before onCreate, so the constructor
 * only keeps the context; start() loads the sounds and stop() releases them.
 */
class UsageTracker {
  final Context context;

  SoundPool soundPool;

  final int[] soundIds = new int[8];

  final int[] soundResIds = { R.raw.tick3 };

  AudioManager audioManager;

  /** The music stream's volume from before a sound; VolumeResetRunnable puts it back. */
  int volume;

  private Handler handler;

  UsageTracker(Context context) {
    this.context = context;
  }

  @SuppressWarnings("deprecation")
  void start() {
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // Plays up to four sounds at once, on the music stream.
    soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
    handler = new Handler();
    // Loading begins at index 0.
    new SoundLoader(this, 0).run();
  }

  void track(int n) {
    if (soundPool == null) return;
    volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    soundPool.play(soundIds[n], 1f, 1f, 1, 0, 1f);
    // Each call posts its own reset one second later; a second track within that second overwrites
    // volume before the first reset runs.
    handler.postDelayed(new VolumeResetRunnable(this), 1000);
  }

  void stop() {
    if (soundPool != null) {
      soundPool.release();
      soundPool = null;
    }
  }
}
