package oracle.jbo.common;

import java.util.HashMap;

import oracle.jbo.mom.xml.DefElement;

/**
 * Reads attributes of definition elements into maps.
 */
public class JboXMLUtil
{
  /** Puts the attribute's value under its name, when the attribute is present. */
  public static void readXMLString(DefElement elem, String attrName, HashMap map)
  {
    String value = elem.readString(attrName);
    if (value != null)
      map.put(attrName, value);
  }

  /** Puts the attribute's value as a Boolean under its name, when the attribute is present. */
  public static void readXMLBoolean(DefElement elem, String attrName, HashMap map)
  {
    String value = elem.readString(attrName);
    if (value != null)
      map.put(attrName, Boolean.valueOf(value));
  }
}
