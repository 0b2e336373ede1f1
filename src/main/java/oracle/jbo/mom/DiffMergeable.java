package oracle.jbo.mom;

/**
 * Defines the calls used to compute differences between objects and to apply
 * those differences back: contents are diffed and applied separately from children.
 */
public interface DiffMergeable
{
  public String getName();
  public String getFullName();
    
  // Make sure this object has a differDetails.
  public DifferDetails ensureDifferDetails(DifferDetails details);
  
  // Given an edit and (optionally) a tip object, perform a diff 
  // of these objects and return the results
  public DifferDetails diffObjects(DiffMergeable editDifAccessor, DiffMergeable tipObj, DifferDetails details);
  
  // Diff the contents of the edit and tip objects
  public DifferDetails diffContents(DiffMergeable editObj, 
                                    DiffMergeable tipObj,
                                    DifferDetails resultsManager);
  
  // Diff the children of the edit and tip objects
  public DifferDetails diffChildren( DiffMergeable editObj,  
                                     DiffMergeable tipObj,  
                                     DifferDetails resultsManager);
  
  /**
   * Applies a diff produced by diffContents; the resolver passed in handles merge conflicts.
   */
  public void applyDiffContents( DifferDetails editDiff, DiffResolver action );
  
  /**
   * Applies a diff produced by diffChildren.
   */
  public void applyDiffChildren( DifferDetails childDiffer, DiffResolver action );

  
}
