package oracle.adf.model.config;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.jbo.script.ExprSecurityPolicy;

/**
 * Model-layer configuration, read once from the system properties.
 */
public class AdfmConfig {
  private static final String EXPR_SCANNING = "jbo.expr.scanning";
  private static final String EXPR_TIMEOUT = "jbo.expr.timeout";
  private static volatile Map mConfigMap;

  private AdfmConfig() {
  }

  /**
   * The configuration map; "jbo.expr.scanning" is held as a Boolean when configured.
   */
  public static Map getAdfmConfigMap() {
    if (mConfigMap == null) {
      Map map = new HashMap();
      String scanning = readProperty(EXPR_SCANNING);
      if (scanning != null) {
        map.put(EXPR_SCANNING, Boolean.valueOf(scanning));
      }
      mConfigMap = Collections.unmodifiableMap(map);
    }
    return mConfigMap;
  }

  /**
   * Expression scanning is on unless configured off.
   */
  public static boolean isExprScanningEnabled() {
    Boolean scanning = (Boolean) getAdfmConfigMap().get(EXPR_SCANNING);
    return scanning == null || scanning;
  }

  /**
   * The security policy of untrusted scripts, never null; its timeout in milliseconds is read from
   * "jbo.expr.timeout" on each call (null when not set, so the binding's default applies).
   */
  public static ExprSecurityPolicy getExprSecurityPolicy() {
    String timeout = readProperty(EXPR_TIMEOUT);
    return new ExprSecurityPolicy(timeout != null ? Long.valueOf(timeout.trim()) : null);
  }

  public static Object getCustomProperty(String name) {
    return readProperty(name);
  }

  private static String readProperty(final String name) {
    return AccessController.doPrivileged(new PrivilegedAction<String>() {
      public String run() {
        return System.getProperty(name);
      }
    });
  }
}
