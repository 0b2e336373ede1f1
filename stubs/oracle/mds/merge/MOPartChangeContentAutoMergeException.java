package oracle.mds.merge;

/**
 * Stand-in for the metadata repository's exception of a failed part merge.
 */
public class MOPartChangeContentAutoMergeException extends Exception
{
}
