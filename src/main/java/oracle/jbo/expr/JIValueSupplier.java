package oracle.jbo.expr;

/**
 * The evaluator's window onto data: resolves and assigns names and decides how a method call is
 * dispatched.
 */
public interface JIValueSupplier {
  Object getVariableValue(String name);

  void setVariableValue(String name, Object value);

  /**
   * 0 for an ordinary call with evaluated arguments, 2 when getExprMethodVal computes the value
   * from the unevaluated argument nodes.
   */
  int getMethodKind(Object target, String methodName);

  Object getExprMethodVal(Object target, String methodName, Object[] params);
}
