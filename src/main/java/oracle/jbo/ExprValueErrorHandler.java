package oracle.jbo;

/**
 * Marks a supplier that handles the script variable "error".
 */
public interface ExprValueErrorHandler {
}
