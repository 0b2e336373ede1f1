package oracle.jbo.mom;

/** 
 * Interface which allows custom behavior for merges of diffChildren.
 */
public interface DiffChildrenMerge 
{
  // Used to perform insert of a new child
  public void insertChild(Object key, Object value);        

  // Used to update the value of an existing child
  public void updateChild(Object key, Object value, Object oldValue);
  
  // Used for removing values
  public void removeChild(Object key);
  
}
