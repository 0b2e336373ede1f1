package oracle.jbo.common;

import java.util.HashMap;
import java.util.Map;

import oracle.jbo.LocaleContext;

/**
 * Base class for named objects: a short name, a full (package qualified) name, a parent and a
 * map of properties.
 */
public class NamedObjectImpl
{
  private String mName;
  protected String mFullName;
  protected NamedObjectImpl mParent;
  // Created on the first put.
  private HashMap mProperties;

  // Same key as DefinitionObject.PROPERTY_EXPRMAP.
  private static final String PROPERTY_EXPRMAP = "__MapProp2GrvyExprs__";

  public NamedObjectImpl()
  {
  }

  public String getName()
  {
    return mName;
  }

  public void setName(String name)
  {
    mName = name;
  }

  public String getFullName()
  {
    return mFullName;
  }

  /**
   * Sets the full name; the short name becomes the part after the last dot.
   */
  public void setFullName(String fullName)
  {
    mFullName = fullName;
    if (fullName != null)
    {
      mName = fullName.substring(fullName.lastIndexOf('.') + 1);
    }
  }

  public NamedObjectImpl getParent()
  {
    return mParent;
  }

  protected void setParent(NamedObjectImpl parent)
  {
    mParent = parent;
  }

  public Object getProperty(String name)
  {
    return (mProperties != null) ? mProperties.get(name) : null;
  }

  public Object getProperty(String name, LocaleContext lc)
  {
    return getProperty(name);
  }

  public void setProperty(String name, Object value)
  {
    setProperty(name, value, null);
  }

  /**
   * Stores the value; a null value removes the property.
   */
  public void setProperty(String name, Object value, LocaleContext lc)
  {
    if (value == null)
    {
      if (mProperties != null)
        mProperties.remove(name);
      return;
    }
    if (mProperties == null)
      mProperties = new HashMap();
    mProperties.put(name, value);
  }

  public void removeProperty(String name)
  {
    removeProperty(name, null);
  }

  /**
   * Removes the property, its resource id and its expression.
   */
  public void removeProperty(String name, LocaleContext lc)
  {
    if (mProperties == null)
      return;
    mProperties.remove(name);
    mProperties.remove(name + "_ResId");
    Object exprs = mProperties.get(PROPERTY_EXPRMAP);
    if (exprs instanceof Map)
      ((Map)exprs).remove(name);
  }

  /**
   * Stores an expression as the value of the property and records it in the expression map.
   */
  public void setPropertyExpression(String name, String expr)
  {
    if (mProperties == null)
      mProperties = new HashMap();
    mProperties.put(name, expr);
    Object exprs = mProperties.get(PROPERTY_EXPRMAP);
    if (!(exprs instanceof Map))
    {
      exprs = new HashMap(5);
      mProperties.put(PROPERTY_EXPRMAP, exprs);
    }
    ((Map)exprs).put(name, expr);
  }

  /**
   * Replaces the properties by a copy of the given map (null clears them).
   */
  public void setPropertyMap(Map map)
  {
    mProperties = (map != null) ? new HashMap(map) : null;
  }

  /** Returns the live property map, or null when no property was ever set. */
  public Map getPropertyMap()
  {
    return mProperties;
  }

  public void mergePropertyMap(Map map)
  {
    if (map == null)
      return;
    if (mProperties == null)
      mProperties = new HashMap();
    mProperties.putAll(map);
  }

  /** Gives a clone its own copy of the property map and of its expression map. */
  protected void copyPropertyMapForClone()
  {
    if (mProperties != null)
      mProperties = new HashMap(mProperties);
    if (mProperties != null && mProperties.get(PROPERTY_EXPRMAP) instanceof Map)
      mProperties.put(PROPERTY_EXPRMAP, new HashMap((Map)mProperties.get(PROPERTY_EXPRMAP)));
  }
}
