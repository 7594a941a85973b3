/*
 * Movement detector that registers itself on the default accelerometer when built. It compares
 * each reading with the one before and calls the TickListener when the summed change on all axes
 * exceeds MOVE_THRESHOLD. stop() unregisters it. On a device without an accelerometer nothing is
 * registered, so no ticks ever come.
 */
package kr.teltevex.magnifier;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer and ticks its callback when the device moves noticeably.
 */
class OrientationSensor implements SensorEventListener {
  /** Change of acceleration, summed over the three axes in m/s², that counts as a move. */
  static final float MOVE_THRESHOLD = 1.5f;

  abstract static class TickListener {
    public abstract void tick();
  }

  private final SensorManager sensorManager;

  private TickListener callback;

  private float[] last;

  OrientationSensor(Context context) {
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    if (accelerometer != null) {
      sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }
  }

  void setCallback(TickListener listener) {
    callback = listener;
  }

  void stop() {
    sensorManager.unregisterListener(this);
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    float[] values = event.values;
    // The first reading never ticks because last is still null. Example with readings 0, 3, 2, 0
    // on y alone: 0 to 3 gives 3 and ticks, 3 to 2 gives 1 and does not, 2 to 0 gives 2 and ticks.
    if (last != null && callback != null && Math.abs(values[0] - last[0]) + Math.abs(values[1] - last[1])
        + Math.abs(values[2] - last[2]) > MOVE_THRESHOLD) {
      callback.tick();
    }
    // Cloned because the framework may reuse the event's values array for later events.
    last = values.clone();
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }
}
