/*
 * Registry entry that keeps only the definition object it is given; the name, flags and source
 * passed to the constructor are not stored.
 */
package oracle.jbo.mom;

/**
 * A registry entry of the DefinitionManager.
 */
public class DefinitionObjectInfo
{
  private final Object mDefObject;

  public DefinitionObjectInfo(String name, Object defObject, boolean dynamic, boolean personalized,
                              boolean resolved, Object source)
  {
    mDefObject = defObject;
  }

  public Object getDefObject()
  {
    return mDefObject;
  }
}
