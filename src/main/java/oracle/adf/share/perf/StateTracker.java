/*
 * Holds the latest value reported for a quantity; each update replaces the previous one
 * atomically, so readers see the last value set.
 */
package oracle.adf.share.perf;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

/**
 * Keeps the latest value of a tracked quantity.
 */
public class StateTracker {
  private final AtomicLong mValue = new AtomicLong();

  private StateTracker() {
  }

  /**
   * Each call returns a new, separate tracker; none of the arguments is stored or used.
   */
  public static StateTracker createStateTracker(Level level, String nounPath, String sensorName, String nounType,
                                                byte kind, String group, String description) {
    return new StateTracker();
  }

  public void update(long value) {
    mValue.set(value);
  }
}
