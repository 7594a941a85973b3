/*
 * Loads seven fixed sound resources into soundIds slots 0 to 6, and the owner's chosen resource
 * soundResIds[index] into slot 7, all at priority 1.
 */
package kr.teltevex.magnifier;

class SoundLoader implements Runnable {
  final UsageTracker owner;

  final int index;

  SoundLoader(UsageTracker owner, int index) {
    this.owner = owner;
    this.index = index;
  }

  public void run() {
    try {
      owner.soundIds[0] = owner.soundPool.load(owner.context, R.raw.tick3, 1);
      owner.soundIds[1] = owner.soundPool.load(owner.context, R.raw.tick4, 1);
      owner.soundIds[2] = owner.soundPool.load(owner.context, R.raw.chak, 1);
      owner.soundIds[3] = owner.soundPool.load(owner.context, R.raw.capture, 1);
      owner.soundIds[4] = owner.soundPool.load(owner.context, R.raw.focus_ok, 1);
      owner.soundIds[5] = owner.soundPool.load(owner.context, R.raw.focus_ng, 1);
      owner.soundIds[6] = owner.soundPool.load(owner.context, R.raw.reset, 1);
      owner.soundIds[7] = owner.soundPool.load(owner.context, owner.soundResIds[index], 1);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
