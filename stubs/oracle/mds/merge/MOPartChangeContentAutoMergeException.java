package oracle.mds.merge;

/**
 * Stand-in for the metadata repository's exception of a failed part merge.
 */
public class MOPartChangeContentAutoMergeException extends Exception
{
  public MOPartChangeContentAutoMergeException(String message)
  {
    super(message);
  }

  public MOPartChangeContentAutoMergeException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
