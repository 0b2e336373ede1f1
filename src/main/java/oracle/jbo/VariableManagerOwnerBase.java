package oracle.jbo;

/**
 * The owner of a variable manager. A RowSet owner makes variable paths carry the row set's name.
 */
public interface VariableManagerOwnerBase {
}
