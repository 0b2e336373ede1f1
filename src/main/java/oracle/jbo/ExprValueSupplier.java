package oracle.jbo;

/**
 * Scope of an expression evaluation: gives the value an expression sees under a name.
 */
public interface ExprValueSupplier {
  /**
   * Returns the value for name, null if none, or JboAbstractMap.MAP_NULL_VALUE for a name that
   * is present with a null value.
   */
  Object getExprVarVal(String name);
}
