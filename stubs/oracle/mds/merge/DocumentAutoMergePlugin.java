package oracle.mds.merge;

/**
 * Stand-in for the metadata repository's document auto-merge plug-in contract; the host calls
 * init, mergeDocument, postMerge and dispose in that order.
 */
public abstract class DocumentAutoMergePlugin
{
  protected DocumentAutoMergePlugin(AutoMergePluginContext context)
  {
  }

  public abstract String getIdentifier();

  public abstract String getDescription();

  public abstract void init(MergeContext mergeContext);

  public abstract void mergeDocument(MergeContext mergeContext);

  public abstract void postMerge(MergeContext mergeContext) throws MOPartChangeContentAutoMergeException;

  public abstract void dispose();
}
