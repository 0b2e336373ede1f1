package oracle.jbo.common;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * A configuration property: its name and default value, read from the system properties.
 */
public class PropertyMetadata {
  public static final PropertyMetadata ENV_JBO_DEBUG_GROOVY = new PropertyMetadata("jbo.debug.groovy", "false");

  private final String mName;
  private final Object mDefault;

  private PropertyMetadata(String name, Object defaultValue) {
    mName = name;
    mDefault = defaultValue;
  }

  /**
   * The configured value; when unset, the default if useDefault, else null.
   */
  public Object getProperty(boolean useDefault) {
    String value = AccessController.doPrivileged(new PrivilegedAction<String>() {
      public String run() {
        return System.getProperty(mName);
      }
    });
    if (value == null && useDefault) {
      return mDefault;
    }
    return value;
  }
}
