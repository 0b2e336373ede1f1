package oracle.jbo.common;

/**
 * Name arithmetic for dotted, pathed and prefixed names.
 */
public class JboNameUtil {
  private JboNameUtil() {
  }

  /**
   * Replaces every character that cannot be part of a Java identifier with '_'.
   */
  public static String flattenName(String name) {
    if (name == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(name.length());
    for (int i = 0; i < name.length(); i++) {
      char ch = name.charAt(i);
      sb.append(Character.isJavaIdentifierPart(ch) ? ch : '_');
    }
    return sb.toString();
  }

  /**
   * The text after the last '.', or the whole name when it has none.
   */
  public static String getLastPartOfName(String name) {
    if (name == null) {
      return null;
    }
    return name.substring(name.lastIndexOf('.') + 1);
  }

  /**
   * The text before the last '.', or null when there is none.
   */
  public static String getContainerPartOfName(String name) {
    if (name == null) {
      return null;
    }
    int indx = name.lastIndexOf('.');
    return indx < 0 ? null : name.substring(0, indx);
  }

  /**
   * "/persdef/model/Dept.xml" gives "persdef.model.Dept".
   */
  public static String getMetaObjectName(String documentName) {
    if (documentName == null) {
      return null;
    }
    String name = documentName.startsWith("/") ? documentName.substring(1) : documentName;
    String[] exts = { ".xml", ".jpx", ".cpx", ".dcx" };
    for (String ext : exts) {
      if (name.endsWith(ext)) {
        name = name.substring(0, name.length() - ext.length());
        break;
      }
    }
    return name.replace('/', '.');
  }

  /**
   * "ns:Name" gives "ns"; null without a colon.
   */
  public static String getElementPrefix(String name) {
    if (name == null) {
      return null;
    }
    int indx = name.indexOf(':');
    return indx < 0 ? null : name.substring(0, indx);
  }

  /**
   * "ns:Name" gives "Name"; a name without a colon is returned unchanged.
   */
  public static String getElementNameWithoutPrefix(String name) {
    if (name == null) {
      return null;
    }
    return name.substring(name.indexOf(':') + 1);
  }
}
