package oracle.jbo.mom;

import java.util.Objects;

/**
 * Base of the diff results: the object a diff was made for.
 */
public abstract class DifferBase
{
  protected final DiffMergeable mDef;

  protected DifferBase(DiffMergeable def)
  {
    mDef = def;
  }

  public DiffMergeable getDef()
  {
    return mDef;
  }

  /**
   * Records each value that differs from its original; a null origValues means there is no
   * original, so every non-null value counts.
   */
  public static DifferDetails diffStringArray(DiffMergeable owner, String[] keys, String[] editValues,
                                              String[] origValues, DifferDetails details)
  {
    for (int i = 0; i < keys.length; i++)
    {
      if (origValues == null ? editValues[i] != null : diffValues(editValues[i], origValues[i]))
      {
        details = owner.ensureDifferDetails(details);
        details.addDiffDetail(keys[i], editValues[i], origValues == null ? null : origValues[i]);
      }
    }
    return details;
  }

  public static DifferDetails diffBoolArray(DiffMergeable owner, String[] keys, boolean[] editValues,
                                            boolean[] origValues, DifferDetails details)
  {
    for (int i = 0; i < keys.length; i++)
    {
      if (origValues == null || editValues[i] != origValues[i])
      {
        details = owner.ensureDifferDetails(details);
        details.addDiffDetail(keys[i], Boolean.valueOf(editValues[i]),
                              origValues == null ? null : Boolean.valueOf(origValues[i]));
      }
    }
    return details;
  }

  /** True when the two values differ. */
  public static boolean diffValues(Object a, Object b)
  {
    return !Objects.equals(a, b);
  }
}
