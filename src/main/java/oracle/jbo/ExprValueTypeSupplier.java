package oracle.jbo;

/**
 * Gives the static type of the value a supplier would give for a name; used for type checking.
 */
public interface ExprValueTypeSupplier {
  /**
   * The type of the value for name, or null if unknown.
   */
  Class getExprVarValType(String name);
}
