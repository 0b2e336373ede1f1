/*
 * Acts as the default merge policy: it merges no diffs, resolves no conflict, hands content and
 * child application back to the definition held by the differ details, and passes each child
 * insert, update and remove straight to the given merge target. Subclasses can replace any of
 * these steps.
 */
package oracle.jbo.mom;

/**
 * Default resolver used when applying differences. Subclasses may override
 * the merge and conflict resolution callbacks.
 */
public class DiffResolver 
{
  public static final int CONFLICT_INS_ELEM_DEL_BY_ANOTHER = 11;
  public static final int CONFLICT_UPD_ELEM_DEL_BY_ANOTHER = 12;
  public static final int CONFLICT_INS_ELEM_INS_BY_ANOTHER = 13;  
  public static final int CONFLICT_UPD_ELEM_UPD_BY_ANOTHER = 14;    
  
  public static final int RESOLVE_NONE = 0;
  public static final int RESOLVE_EDIT_WINS = 1;
  public static final int RESOLVE_TIP_WINS = 2;
  
  public DiffResolver()
  {
  }

  // Default implementation returns false.
  public boolean mergeDiffs(DifferBase editDiff, DifferBase conflictDiff)
  {
    return false;
  }
  
  /**
   * Returns RESOLVE_NONE for any conflict code, so neither the edit nor the tip value is chosen.
   */
  public int resolveMergeConflict(int code, 
                                  DifferBase mergeDiff, 
                                  Object idDesc, Object valP, Object valC, Object valL)
  {
    return RESOLVE_NONE;
  }

  
  public void applyDiffContents(DifferDetails editDif) 
  {
    // The definition receives this resolver, so any overridden callbacks are the ones used while
    // applying.
    editDif.getDef().applyDiffContents(editDif, this);
  }

  public void applyDiffChildren(DifferDetails editDif)
  {
    editDif.getDef().applyDiffChildren(editDif, this);    
  }

  
  public void insertChild(DifferChildren editDif, 
                          DiffChildrenMerge dm,
                          Object key, Object value)
  {
      // The differ argument is not used here but is available to overriding subclasses.
      dm.insertChild(key,value);      
  }
  public void updateChild(DifferChildren differ,
                          DiffChildrenMerge dm,
                          Object key, Object newValue, 
                          Object oldValue)
  {
    dm.updateChild(key,newValue, oldValue);
  }

  public void removeChild(DifferChildren differ, 
                          DiffChildrenMerge dm,
                          Object key)
  {
    dm.removeChild(key);
  }
  
}
