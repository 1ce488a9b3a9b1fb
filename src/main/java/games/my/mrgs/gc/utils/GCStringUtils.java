/*
 * Turns a past Unix time into text such as "5 days", using the largest unit that fits; for a last
 * login the text is wrapped in the "ago" string resource.
 */
package games.my.mrgs.gc.utils;

import android.content.res.Resources;

import games.my.mrgs.MRGS;
import games.my.mrgs.gc.R;

@Deprecated
public final class GCStringUtils {
  private static final long MINUTE = 60;
  private static final long HOUR = 60 * MINUTE;
  private static final long DAY = 24 * HOUR;
  /**
   * Months and years are fixed at 30 and 365 days, so those counts are approximate.
   */
  private static final long MONTH = 30 * DAY;
  private static final long YEAR = 365 * DAY;

  private GCStringUtils() {

  }

  /**
   * The time passed since unixTime (seconds) in its largest whole unit, e.g. "5 days"; for the
   * last login "5 days ago".
   */
  public static String formatRegisterTime(int unixTime, boolean lastLogin, Resources resources) {
    // Clamped at zero, so a time ahead of the device clock shows as 0 minutes; e.g. 90000 seconds
    // is past DAY (86400) but under MONTH, giving 1 day.
    long passed = Math.max(0, MRGS.timeUnix() - unixTime);
    String time;
    if (passed < HOUR) {
      time = quantity(resources, R.plurals.gc_minutes, passed / MINUTE);
    } else if (passed < DAY) {
      time = quantity(resources, R.plurals.gc_hours, passed / HOUR);
    } else if (passed < MONTH) {
      time = quantity(resources, R.plurals.gc_days, passed / DAY);
    } else if (passed < YEAR) {
      time = quantity(resources, R.plurals.gc_months, passed / MONTH);
    } else {
      time = quantity(resources, R.plurals.gc_years, passed / YEAR);
    }
    return lastLogin ? resources.getString(R.string.gc_time_ago, time) : time;
  }

  private static String quantity(Resources resources, int id, long count) {
    // The count both picks the plural form and fills the resource's format argument.
    return resources.getQuantityString(id, (int) count, count);
  }
}
