package oracle.jbo.mom;

import java.util.HashMap;

import oracle.jbo.mom.xml.DefElement;

/**
 * Reads one schema-based property element into a property map.
 */
public interface PropertyDef
{
  void loadProperty(DefElement propElem, HashMap props);
}
