package oracle.jbo;

import java.util.List;

import oracle.adf.share.security.AllowUntrustedScriptAccess;

/**
 * Only the methods listed here are exposed to untrusted script; adding a name widens that access.
 */
@AllowUntrustedScriptAccess(methodNames = {"getAttributeHints", "getKey", "isAttributeUpdateable", "remove", "validate"})
public interface Row
  extends AttributeList,XMLInterface,ExprWrappable

{
    /**
     * Attribute state for newly created rows.
     */
  public static final byte STATUS_INITIALIZED = (byte)-1;
    /**
     * Attribute state for row whose data is not meant to be queried
     * from the database.
     */
  public static final byte STATUS_NEW = (byte)0;

  //Valid arguments for refresh
    /**
     * Synchronizes current RowSets with database.
     * Records no longer existing in the database are marked as deleted.
     * Any attributes containing changed values are overwritten and any pending edits are lost.
     */
  public static final int REFRESH_WITH_DB_FORGET_CHANGES = 0x00;
    /**
     * Synchronizes current RowSets with database.
     * Records no longer existing in the database are marked as deleted.
     * Only attributes containing unchanged values are overwritten.
     */
  public static final int REFRESH_WITH_DB_ONLY_IF_UNCHANGED = 0x01;
    /**
     * Rolls back changes to previously committed data.
     * Pending edits and inserted records are rolled back
     * to their previous state.
     */
  public static final int REFRESH_UNDO_CHANGES = 0x0A;
    /**
     * Removes all rows in collection that were created in the session and are not yet committed.
     * Primary key must be specified.
     * Can only be used when REFRESH_WITH_DB_FORGET_CHANGES is also set.
     */
  public static final int REFRESH_REMOVE_NEW_ROWS = 0x04000;
    /**
     * Forgets all rows in collection that were created in the session and are not yet committed.
     * Primary key must be specified.
     * Can only be used when REFRESH_WITH_DB_FORGET_CHANGES is also set.
     * Can be used with REFRESH_REMOVE_NEW_ROWS
     */
  public static final int REFRESH_FORGET_NEW_ROWS = 0x02000;
    /**
     * Refreshes dependent objects.
     * Can only be used when REFRESH_WITH_DB_FORGET_CHANGES is also set.
     */
  public static final int REFRESH_CONTAINEES = 0x08000;

  // for Effective Date
  /**
   * No need to do anything in commit().
   */
  public static final int EFFDT_NONE_MODE = -1;

  // Operational modes
  public static final int EFFDT_EXPERT_MODE = 0;

  // Update modes
  public static final int EFFDT_UPDATE_CORRECTION = 1;
  public static final int EFFDT_UPDATE_MODE = 2;
  public static final int EFFDT_UPDATE_OVERRIDE_MODE = 3;
  public static final int EFFDT_UPDATE_CHANGE_INSERT_MODE = 4;
  public static final int EFFDT_UPDATE_NEW_EARLIEST_CHANGE_MODE = 5;
  // Out of sequence: the update modes are 1–5 plus 13. Code that tests a mode's group must
  // therefore list the values rather than compare against a range.
  public static final int EFFDT_UPDATE_INSERT_MODE = 13;

  // Delete modes occupy the contiguous values 6–10.
  public static final int EFFDT_DELETE_MODE = 6;
  public static final int EFFDT_DELETE_THIS_CHANGE_MODE = 7;
  public static final int EFFDT_DELETE_NEXT_CHANGE_MODE = 8;
  public static final int EFFDT_DELETE_FUTURE_CHANGE_MODE = 9;
  public static final int EFFDT_DELETE_ZAP_MODE = 10;

  // Adjust modes are 11–12; the insert mode 13 was placed after them.
  public static final int EFFDT_ADJUST_EFFECTIVE_START_DATE_MODE = 11;
  public static final int EFFDT_ADJUST_EFFECTIVE_END_DATE_MODE = 12;

  // Identifies the row within its collection.
  public Key getKey();
  public void validate();
  public void lock();
  public void remove();
  public void removeFromCollection();
  public void removeAndRetain();
  /**
   * Reloads the current row with data from the database
   * according to the value of the refreshOption argument.
   * @param refreshOption how row is to be refreshed
   */
  public void refresh(int refreshOption);
    /** Informs row what its new state is to be.
     * @param newRowState value to set as the row's state */    
    void setNewRowState(byte newRowState);
    
  // Index-based overloads use the attribute's position in the row's structure; name-based
  // overloads look the attribute up by name.
  public boolean isAttributeUpdateable (int attrIndex);
  public boolean isDead();

  public AttributeHints getAttributeHints(String aAttrName);
  public AttributeHints getAttributeHints(int aAttrIndex);
  
  public StructureDef getStructureDef();
    
  public void setAttributeValues(List attrList, List newAttrValues);

  /**
   * Updates the transaction mode for effective dated rows.
   * For more information see the documentation for EFFDT_ constants in this interface.
   */
  public void setEffectiveDateMode(int mode);
  
  /**
   * Query the transaction mode for effective dated rows.
   * For more information see the documentation for EFFDT_ constants in this interface.
   * 
   * @return Returns the transaction mode for effective dated rows
   */ 
  public int getEffectiveDateMode();

  //************************** Metadata and Security Hints *********************************

  public SecurityHints getAttributeSecurityHints(String attrName);
  public SecurityHints getAttributeSecurityHints(int attrIndex);

  public SecurityHints getSecurityHints();

}
