/*
 * Holds one shared instance and one DefinitionObjectInfo wrapping it, both built at class load.
 */
package oracle.jbo.mom;

final class NoObjectPlaceHolder
{
  private static final NoObjectPlaceHolder mInstance = new NoObjectPlaceHolder();
  
  /**
   * mInstance is declared above, so it is already set when this info is built.
   */
  private static final  DefinitionObjectInfo mInfo =
                          new DefinitionObjectInfo(NoObjectPlaceHolder.class.getName(), mInstance, false, false, false, null);

  private NoObjectPlaceHolder() { }

  public static NoObjectPlaceHolder getInstance() 
  {
     return mInstance;
  }
  public static DefinitionObjectInfo getInfo() 
  {
     return mInfo;
  }  
}
