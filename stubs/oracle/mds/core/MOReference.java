package oracle.mds.core;

/**
 * Stand-in for the metadata repository's reference to a document: its absolute name.
 */
public class MOReference
{
  private final String mAbsName;

  public MOReference(String absName)
  {
    mAbsName = absName;
  }

  public String getName()
  {
    return mAbsName;
  }
}
