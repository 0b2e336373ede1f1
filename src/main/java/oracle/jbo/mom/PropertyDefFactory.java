package oracle.jbo.mom;

import oracle.jbo.mom.xml.DefElement;

/**
 * Builds the PropertyDef for an element of the factory's namespace, or null.
 */
public interface PropertyDefFactory
{
  PropertyDef createPropertyDef(DefElement propElem);
}
