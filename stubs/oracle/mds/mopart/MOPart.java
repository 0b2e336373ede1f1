package oracle.mds.mopart;

/**
 * Stand-in for the metadata repository's part of a metadata object (base document or a
 * customization layer).
 */
public class MOPart
{
  public enum MOPartType
  {
    BASE, CUSTOMIZATION
  }

  private final MOPartType mType;

  public MOPart(MOPartType type)
  {
    mType = type;
  }

  public MOPartType getPartType()
  {
    return mType;
  }
}
