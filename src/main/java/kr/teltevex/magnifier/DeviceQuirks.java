/*
 * Answers whether the running device matches fixed lists of identifiers from android.os.Build.
 * Every check uses exact, case-sensitive string equality except the first, which matches model
 * substrings.
 */
package kr.teltevex.magnifier;

import android.os.Build;

public class DeviceQuirks {
  /**
   * Read once at class load; every check but the first uses this copy.
   */
  private static String model = Build.MODEL;

  protected static boolean isHtcOneXDevice() {
    // True only when the API level is exactly JELLY_BEAN and the live Build.MODEL contains one of
    // the two strings.
    return (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) &&
           (Build.MODEL.contains("HTC One X") || Build.MODEL.contains("HTC One X+"));
  }

  public static boolean isSghModel() {
    return (model.equals("SGH-T679") || model.equals("JY-G2") || model.equals("JY-G3"));
  }

  protected static boolean isPantechOrSharpModel() {
    // True when the manufacturer string matches and the device code is one of three, or when the
    // model alone is on the list.
    if ((Build.MANUFACTURER.equals("PANTECH") &&
         (Build.DEVICE.equals("ef12s") || Build.DEVICE.equals("ef10s") || Build.DEVICE.equals("ef13s"))) ||
        (model.equals("IS12SH")   || model.equals("SBM006SH") || model.equals("SH-12C") || model.equals("SBM003SH") ||
         model.equals("SBM005SH") || model.equals("SH8128U")  || model.equals("T-01C")  || model.equals("IS04")    ||
         model.equals("IS05")     || model.equals("IS11T")    || model.equals("IS11CA") || model.equals("C771")    ||
         model.equals("N-04C")    || model.equals("N-05D")    || model.equals("N-06C"))) {
      return true;
    }
    return false;
  }

  protected static boolean isShwOrGtModel() {
    return (model.equals("SHW-M100S") || model.equals("GT-S5690"));
  }

  protected static boolean isGalaxyTabModel() {
    if (model.equals("SCH-I500")   || model.equals("SPH-D700")  || model.equals("SGH-T759")  ||
        model.equals("YP-G70")     || model.equals("YP-GB70")   || model.equals("GT-P6200")  ||
        model.equals("GT-P6200L")  || model.equals("GT-P6201")  || model.equals("GT-P6210")  ||
        model.equals("GT-P6211")   || model.equals("SC-02D")    || model.equals("GT-I8150")  ||
        model.equals("GT-I8150B")  || model.equals("GT-I8150T")) {
      return true;
    }
    return false;
  }
}
