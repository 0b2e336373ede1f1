package oracle.mds.merge;

/**
 * Stand-in for the context the metadata repository hands to its auto-merge plug-ins.
 */
public class AutoMergePluginContext
{
}
