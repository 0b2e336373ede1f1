package oracle.jbo;

/**
 * Thrown when a script runs past its deadline.
 */
public class ExprTimeoutException extends JboException {
  public ExprTimeoutException() {
    super("Script execution timed out");
  }
}
