package oracle.jbo.expr;

import oracle.jbo.JboException;

/**
 * Failure while evaluating a Java- or SQL-style expression.
 */
public class JIEvalException extends JboException {
  public JIEvalException(Class resBundleClass, String errorCode, Object[] params) {
    super(resBundleClass, errorCode, params);
  }

  public JIEvalException(String message) {
    super(message);
  }
}
