package oracle.adf.share.logging;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.LogManager;

/**
 * Logger for what application scripts write. With user-level logging switched on, INFO and above
 * are published whatever the logger's level.
 */
public class UserLevelADFLogger extends ADFLogger {
  private static final Map<String, UserLevelADFLogger> LOGGERS = new ConcurrentHashMap<String, UserLevelADFLogger>();

  protected UserLevelADFLogger(String name) {
    super(name);
  }

  public static UserLevelADFLogger createADFLogger(String name) {
    return LOGGERS.computeIfAbsent(name, n -> {
      UserLevelADFLogger logger = new UserLevelADFLogger(n);
      LogManager.getLogManager().addLogger(logger);
      return logger;
    });
  }

  /**
   * The switch is the system property oracle.adf.share.logging.userLevel.
   */
  public static boolean IsUserLevelLoggingEnabled() {
    return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
      public Boolean run() {
        return Boolean.getBoolean("oracle.adf.share.logging.userLevel");
      }
    });
  }

  @Override
  public boolean isLoggable(Level level) {
    return super.isLoggable(level) ||
           (level.intValue() >= Level.INFO.intValue() && IsUserLevelLoggingEnabled());
  }
}
