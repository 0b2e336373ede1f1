/*
 * Maps child merge callbacks onto the owner's properties: inserts and updates set the property
 * named by the key, removals remove it, so every key must be a String.
 */
package oracle.jbo.mom;

import oracle.jbo.common.NamedObjectImpl;

/** Applies merged child changes as properties of the owning object.
 */
public class DiffPropertiesMerge implements DiffChildrenMerge
{
  
  private NamedObjectImpl mOwner;
  public DiffPropertiesMerge(NamedObjectImpl owner)
  {
    mOwner = owner;
  }
  
  public void insertChild(Object key, Object value)
  {
    mOwner.setProperty((String)key,value);
  }

  /**
   * The old value is ignored, so an update sets the property exactly as an insert does.
   */
  public void updateChild(Object key, Object value, Object oldValue)
  {
    mOwner.setProperty((String)key,value);
  }

  public void removeChild(Object key)
  {
    mOwner.removeProperty((String)key);
  }
}
