package oracle.jbo;

/**
 * Implemented by structure definitions that supply bind values when rows are matched in memory.
 */
public interface RowMatchBindValueSupplier {
  /**
   * The current value of the bind variable bindName (without the leading colon) for row, or
   * null if unset.
   */
  Object getRowMatchBindValue(Row row, String bindName);

  /**
   * Sets the value of the bind variable bindName (without the leading colon) for row.
   */
  void setRowMatchBindValue(Row row, String bindName, Object value);
}
