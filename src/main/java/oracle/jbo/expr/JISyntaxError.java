package oracle.jbo.expr;

import oracle.jbo.JboException;

/**
 * Malformed Java- or SQL-style expression.
 */
public class JISyntaxError extends JboException {
  public JISyntaxError(String message) {
    super(message);
  }
}
