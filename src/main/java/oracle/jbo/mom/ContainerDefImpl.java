package oracle.jbo.mom;

/**
 * A definition that contains other definitions (their parent).
 */
public abstract class ContainerDefImpl extends DefinitionObject
{
  // Set by the creator of a container made at run time rather than loaded from a document.
  private boolean mDynamic;

  protected void setDynamic(boolean dynamic)
  {
    mDynamic = dynamic;
  }

  @Override
  public boolean isDynamicDefinitionObject(DefinitionManager dm)
  {
    return mDynamic || super.isDynamicDefinitionObject(dm);
  }
}
