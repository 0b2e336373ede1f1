package oracle.jbo.mom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The differences of one object: content entries key -> {newValue, oldValue} and children
 * entries key -> DifferChildren.
 */
public class DifferDetails extends DifferBase
{
  private final Map<String, Object> mDetails = new LinkedHashMap<String, Object>();

  public DifferDetails(DiffMergeable def, String elemTag, boolean isNewObject)
  {
    super(def);
  }

  public Map<String, Object> getDetailMap()
  {
    return mDetails;
  }

  public void addDiffDetail(String key, Object newValue, Object oldValue)
  {
    mDetails.put(key, new Object[]{newValue, oldValue});
  }

  void addChildrenDiff(String key, DifferChildren children)
  {
    mDetails.put(key, children);
  }

  boolean isEmpty()
  {
    return mDetails.isEmpty();
  }
}
