package oracle.jbo;

/**
 * This interface is an enhanced super for objects that use view instances at runtime. View objects,
 * view link accessors and view criteria items are examples of the typical accessors.
 */
public interface ViewAccessor {

  /**
   * Get the fully qualified name of the view accessor.
   *
   * @return   The full name of this view accessor.
   */
  public String getViewDefFullName();

  /**
   * Returns the name of this ViewAccessor, which corresponds to the view usage name that is
   * specific to the current ApplicationModule.
   *
   * @return The name of this ViewAccessor.
   */ 
  public String getName();  
}
