package oracle.jbo.common;

import oracle.adf.model.config.AdfmConfig;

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
    Object value = AdfmConfig.getCustomProperty(mName);
    if (value == null && useDefault) {
      return mDefault;
    }
    return value;
  }
}
