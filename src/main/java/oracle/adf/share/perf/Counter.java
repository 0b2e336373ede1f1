package oracle.adf.share.perf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

/**
 * A named, thread-safe event count. The level only classifies the sensor; counting is always on.
 */
public class Counter {
  private static final Map<String, Counter> COUNTERS = new ConcurrentHashMap<String, Counter>();

  private final AtomicLong mValue = new AtomicLong();

  private Counter() {
  }

  /**
   * The same counter is returned for the same noun path and sensor name.
   */
  public static Counter createCounter(Level level, String nounPath, String sensorName, String nounType,
                                      String description) {
    return COUNTERS.computeIfAbsent(nounPath + "/" + sensorName, k -> new Counter());
  }

  public void increase() {
    mValue.incrementAndGet();
  }

  public long getValue() {
    return mValue.get();
  }
}
