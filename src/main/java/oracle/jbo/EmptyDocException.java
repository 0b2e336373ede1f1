package oracle.jbo;

/**
 * Thrown when a definition document holds no definition.
 */
public class EmptyDocException extends JboException
{
  public EmptyDocException(String docName)
  {
    super("document " + docName + " is empty");
  }
}
