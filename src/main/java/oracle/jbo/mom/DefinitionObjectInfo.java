package oracle.jbo.mom;

/**
 * A registry entry of the DefinitionManager.
 */
public class DefinitionObjectInfo
{
  private final String mName;
  private final Object mDefObject;
  private final boolean mDynamic;
  private final boolean mPersonalized;
  private final boolean mResolved;
  private final Object mSource;

  public DefinitionObjectInfo(String name, Object defObject, boolean dynamic, boolean personalized,
                              boolean resolved, Object source)
  {
    mName = name;
    mDefObject = defObject;
    mDynamic = dynamic;
    mPersonalized = personalized;
    mResolved = resolved;
    mSource = source;
  }

  public String getName()
  {
    return mName;
  }

  public Object getDefObject()
  {
    return mDefObject;
  }

  public boolean isDynamic()
  {
    return mDynamic;
  }

  public boolean isPersonalized()
  {
    return mPersonalized;
  }

  public boolean isResolved()
  {
    return mResolved;
  }

  public Object getSource()
  {
    return mSource;
  }
}
