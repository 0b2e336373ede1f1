package oracle.jbo;

import oracle.jbo.common.AccessorHierarchyDefInterface;
import oracle.jbo.common.ClientDocument;

/**
 * Application module contract. It creates and finds nested modules, view objects, view links and
 * components by name, and it carries the passivate, activate and reset calls that the int flag
 * constants below feed.
 */
public interface ApplicationModule extends ComponentObject, WarningContainer {

  static final String DEFAULT_ROOT_APP_MOD_NAME = "Root";
  // ApplicationModule definition full name
  static final String DEFAULT_DEF_FULL_NAME = "$DefaultAppModule";

  /**
   * The flag families below reuse the same bit values. For example, 2 is REMOVE_SNAPSHOT,
   * ACTIVATE_REMOVE_FLAG and RESET_RELOAD_FLAG at once. A constant only has meaning for the call
   * its prefix belongs to, so never pass one family's flag to another family's method.
   */
  static final int REMOVE_SNAPSHOT = 0x2;
  /**
   * PASSIVATE_ flags are single bits ORed into the flags argument of passivateState. For example,
   * PASSIVATE_TRANSIENT_FLAG | PASSIVATE_UNDO_FLAG is 1 | 8 = 9. No PASSIVATE_ flag uses 2, and a
   * new one must take a bit not already listed in this family.
   */
  static final int PASSIVATE_TRANSIENT_FLAG =
    1;                  // Include all transient attributes' values
  static final int PASSIVATE_DEFER_FLAG =
    4;                   // Defer passivation of this stateId
  static final int PASSIVATE_UNDO_FLAG =
    8;                   // Don't discard the before/after passivation info
  static final int PASSIVATE_HINT_FLAG =
    16;                   // Serialization hint
  static final int PASSIVATE_TO_STACK_FLAG = 32;
  /**
   * ACTIVATE_ flags are bits for the flags argument of activateState(int, SessionData, int). They
   * take the same values 1 to 16 as the PASSIVATE_ flags but mean different things, so go by the
   * prefix rather than the number.
   */
  static final int ACTIVATE_TRANSIENT_FLAG =
    1;                      // Process all transient attributes
  static final int ACTIVATE_REMOVE_FLAG =
    2;                      // Remove before/after passivation info
  static final int ACTIVATE_CLIENT_FLAG =
    4;                      // Client activation
  static final int ACTIVATE_UNDO_FLAG =
    8;                      // Whether the stateId is valid for undo
  // A special flag to tell Application Module to
  // not restore view object from AMDefinition
  static final int ACTIVATE_SKIP_RESTORE_VO_FROM_DEF = 16;
  /**
   * RESET_ flags are bits combined into resetState(int). They are not declared in value order:
   * after 4 come 32, 8, 16, 64 and 128. The highest bit in use is 128, so the next free one is
   * 256. Example: RESET_ROLLBACK_FLAG | RESET_MANAGE_SNAPSHOTS is 1 | 4 = 5.
   */
  static final int RESET_ROLLBACK_FLAG =
    1;                   // Rollback and refresh data from DB
  static final int RESET_RELOAD_FLAG =
    2;                   // Rollback and reload data from cache
  static final int RESET_MANAGE_SNAPSHOTS =
    4;                   // Manage snapshots.  Toplevel.
  static final int RESET_KEEP_ALL_SNAPSHOTS_FLAG =
    32;           // Keep all statesIds (in the map)
  static final int RESET_CLIENT_ONLY_FLAG =
    8;                   // the reset call is from client.
  static final int RESET_INTERNAL_FLAG =
    16;         // whether the reset call is internal or not.
  static final int RESET_SKIP_DETACH_TXN_FLAG =
    64;           // Skip detach the transaction in resetState()
  static final int RESET_NON_TXN_STATE =
    128;                // during reset state, only reset non txn
  // related state
  static final int RELEASE_LEVEL_MANAGED = 0x01;
  /**
   * RELEASE_LEVEL_ values are the distinct bits 1, 2 and 4, read and written through
   * getReleaseLevel and setReleaseLevel.
   */
  static final int RELEASE_LEVEL_RESERVED = 0x02;
  static final int RELEASE_LEVEL_UNMANAGED = 0x04;
  /**
   * SYNC_ modes are the ordinals 0 to 2 for setSyncMode, not bits. Pass exactly one of them, never
   * an OR of two.
   */
  static final int SYNC_LAZY = 0;
  static final int SYNC_IMMEDIATE = 1;
  static final int SYNC_BATCH = 2;

  /**
   * Store kinds for setStoreForPassiveState, one byte value each. Unlike the flag families above
   * they are alternatives, not bits to combine.
   */
  static final byte PASSIVATE_TO_DATABASE = 0;
  static final byte PASSIVATE_TO_FILE = 1;
  static final byte PASSIVATE_TO_MEMORY = 2;

  String EFF_DT_PROPERTY_STR = "SysEffectiveDate";
  final static String IMAGE_LOC = "applicationModuleInstance.png";

  /**
   * Creates a sub application module based on the definition specified
   * @param name can be null, the system will generate a name
   * @param definitionName must be fully qualified, cannot be null
   * @return the application module that was created
   */
  public ApplicationModule createApplicationModule(String name,
                                                   String definitionName);

  /**
   * Find a nested module by name.
   */
  public ApplicationModule findApplicationModule(String simpleName);

  /**
   * Returns the simple names of nested application modules.
   */
  public String[] getApplicationModuleNames();

  /**
   * Returns the names of application modules.
   * @param includeRoot Whether to include root application module
   */
  public String[] getApplicationModuleNames(boolean includeRoot,
                                            boolean recurse);

  /**
   * Synchronizes pending changes.
   * Relevant when the sync mode is SYNC_LAZY.
   */
  public void sync();

  /**
   * Set the behavior of writing transactions to the database.
   * SYNC_LAZY - no action is taken until sync() or commit is called.
   * SYNC_IMMEDIATE - after a row is modified, a post will occur.
   */
  public void setSyncMode(int syncMode);


  /**
   * Returns one of the SYNC_ constants, never a combination.
   */
  public int getSyncMode();


  public ViewObject createViewObject(String name, String definitionName);


  public ViewObject createViewObjectFromQueryClauses(String name,
                                                     String fromClauseName,
                                                     String whereClauseName,
                                                     String orderByClauseName,
                                                     String bindByItemsName,
                                                     String bindByValuesName);
  public ViewObject createViewObjectOnEntity(String name, String entityName);

  /**
   *  Create a view object from a RowSet.  The RowSet object must have been
   *  constructed before this call is made.
   *
   * @param name name of the new view object
   * @param rowSet represents data you are populating into the new view object
   * @return the view object on whose rows you can call iteration methods
   */
  public ViewObject createViewObjectOnRowSet(String name, RowSet rowSet);

  /**
   *  Create a view object from a SQL query statement.
   *
   * @param name of the view object to be created
   * @param viewClause SQL select statement to build view object from
   * @return view object to be created
   */
  public ViewObject createViewObjectFromQueryStmt(String name,
                                                  String viewClause);


  public ViewObject createViewObjectFromQueryStmt(String name,
                                                  String viewClause,
                                                  String fullBaseDefName);

  /**
   * Find a view instance object by name.
   */
  public ViewObject findViewObject(String simpleName);

  /**
   * Returns the simple names of individual view objects instantiated
   * in this application module.
   */
  public String[] getViewObjectNames();

  /**
   * Returns the names of view objects instantiated in this application
   * module.
   * @param includeRoot Whether to include root application module
   * @param recurse Whether to include recursive application modules
   * @return an empty array if none defined.
   */
  public String[] getViewObjectNames(boolean includeRoot, boolean recurse);

  public ViewLink createViewLink(String name, String definitionName,
                                 ViewObject source, ViewObject destination);

  /**
   *  Create a view link based on an existing entity based association.
   *  @param name Name to be used for the view link instance.
   *  @param associationName Name of the association.
   *  @param source View instance object used as the source (for example,
   *  the Order view in an Order-to-OrderItem link).
   *  @param destination View instance object used as the destination
   *  in the association (for example,
   *  the OrderItem view in an Order-to-OrderItem link).
   *  @return Interface to the newly created ViewLink instance.
   */
  public ViewLink createViewLinkFromEntityAssocName(String name,
                                                    String associationName,
                                                    ViewObject source,
                                                    ViewObject destination);

  /**
   *  Create a view link based on the two passed view objects.
   *  @param name Name to be used for the view link instance.
   *  @param definitionName designator
   *  @param source View instance object used as the source (for example,
   *  the Orders view in an Orders-to-OrderItems link)
   *  @param sourceAttrs list of source attributes to use for join with the
   *   destination view to form the link
   *  @param destination View instance object used as the destination
   *  in the association (for example,
   *  the OrderItems view in an Orders-to-OrderItems link)
   *  @param destAttrs list of destination attributes to use for join with the
   *   source view to form the link
   *  @param cardinality the cardinality of the link
   *  @return Interface to the newly created ViewLink instance.
   */
  public ViewLink createViewLinkBetweenViewObjects(String name,
                                                   String definitionName,
                                                   ViewObject source,
                                                   AttributeDef[] sourceAttrs,
                                                   ViewObject destination,
                                                   AttributeDef[] destAttrs,
                                                   String cardinality);
  /**
   * Find a view link by name.
   */
  public ViewLink findViewLink(String simpleName);

  /**
   * Returns the simple names of individual view links instantiated
   * in this application module.
   */
  public String[] getViewLinkNames();

  /**
   * Returns the names of view links instantiated in this application
   * module.
   * @param includeRoot whether or not to include root application module
   * @param recurse whether or not to recurse down into nested application
   *  modules.
   */
  public String[] getViewLinkNames(boolean includeRoot, boolean recurse);

  /**
   * Creates a component based on the definition specified.
   *
   * @param name can be null, the system will generate a name
   * @param definitionName must be fully qualified, cannot be null
   * @return the component object that was created
   */
  public ComponentObject createComponentObject(String name,
                                               String definitionName);

  /**
   * Return the next level ComponentObject with the specified name.
   */
  public ComponentObject findComponentObject(String name);

  /**
   * @return true if this is the root application module.
   */
  public boolean isRoot();

  /**
   * Components inherit the transaction from their parents.
   * @return a transaction object.
   */
  public Transaction getTransaction();

  /**
   * Get the session associated with this Application Module.
   * @return a session object.
   */
  public Session getSession();

  /**
   * Return a synchronization lock used for concurrent access
   * to the application module.
   * @return an object to be used
   * @exclude
   */
  public Object getSyncLock();

  /**
   * @exclude
   * Method to clear view object caches on an updated entity
   */
  public void clearVOCaches(String entityName, boolean clearDescendants);

  /**
   * Method to find the row set iterator for an entity among the given iterators
   * @exclude
   */
  public RowSetIterator findRSIForEntity(RowSetIterator[] rwis, int index);

  /**
   * Method to support list attribute value binding
   */
  public RowSetIterator getListBindingRSI(RowSetIterator rwi, Key keyVal,
                                          String entityName, 
                                          String attrName);


  /**
   * Method to get preferred list binding data for a particular entity attribute.
   */
  public RowSetIterator getPreferredListRSI(RowSetIterator rsi, Key keyVal,
                                            String entityName, 
                                            String attrName);

  /**
   * @param rsi The current row set iterator
   * @param entityName The name of the entity
   * @param attrName The name of the attribute
   * @return the name of the view object that holds the list data for the attribute
   */
  public String getListBindingName(RowSetIterator rsi, Key keyVal,
                                   String entityName, String attrName);


  /**
   * Find the best matching viewObject using the entity attribute path
   * @param vos the view objects to search in
   * @param entityName the source entity name
   * @param destinationEntityNames the destination entity names
   * @return the best matching view object
   * @exclude
   */
  public ViewObject findViewObjectUsingEntity(ViewObject[] vos,
                                              String entityName,
                                              String[] destinationEntityNames);

  /**
   * Find the best matching (already existing) vo with the VariableManager passed
   * or create a new one if required via the boolean flag 
   * @param nviewDefName
   * @param vm - variable manager that has the same variable list as the new view def being created.
   * @param create - create a new view object if no match is found.
   * @return the best matching view object thats currently being used - can be null if the create flag was off.
   */
  public ViewObject findViewObjectWithParameters(String nviewDefName,
                                                 VariableManager vm,
                                                 boolean create);
    /**
     * this is an handy method to quickly pass the SQL string to query and get a 
     * RowSet back.
     * @param viewsQuery - query to execute
     * @return the rowset with the results of the query
     */
    public RowSet executeQueryOnViewObjects(String viewsQuery);

  /**
   * Method which converts an exception name to fully name and the attribute names
   * to be in the fully qualified format.
   * If param passed is not an attribute name, then there is no transform done.
   * @param defIds - params passed with an exception
   * @return param object array passed in but with transformed names.
   */
  public Object[] transformExceptionParams(ViewObject[] viewObjects, String name,
                                           String attrName, Object[] defIds);
  
  /**
   * Get the JboExceptionHandler for the application module.
   */
  public JboExceptionHandler getExceptionHandler();
  
  /**
   * Set the JboExceptionHandler for the application module.
   * The exception handler will arrange for application module specific
   * exception handling.
   */
  public void setExceptionHandler(JboExceptionHandler exceptionHandler);
  /** 
   * Add a JboWarning to the list of warnings on the container.
   * @param warn jbo warning
   */
  @Override
  public void addWarning(JboWarning warn);

  /**
   * Returns the styles document used by this application module for the
   * given locale.
   */
  public ClientDocument getStyles(String locale);

  /**
   * Sets the styles for the application module.
   * @param locale the locale of the style document
   * @param stylesDoc the style document
   */
  public void setStyles(String locale, ClientDocument stylesDoc);

  /**
   * This API can be used to tell TAM that the caller wants to checkin the
   * current state into the stateId specified.
   * @return valid stateId
   */
  public int reserveSnapshotId(int stateId);

  public int reservePassivationId();

  /**
   * This API is used to do the passivation of states.
   * @param stateId a valid state Id. if it is reserved through reserveSnapshotId(),
   *                it must be removed manually. if it is passivation Id use -1.
   * @param serData is used mostly when passivation to the Memory
   * @param flags various passivation flags
   * @return int stateId of the passivated state
   */
  public int passivateState(int stateId, byte[] serData, int flags);

  /**
   * Shorter overloads of passivateState(int, byte[], int) that leave out the state id, the flags,
   * or both. The values used in their place are chosen by the implementation.
   */
  public int passivateState(int stateId, byte[] serData);

  public int passivateState(byte[] serData, int flags);

  public int passivateState(byte[] serData);

  /**
   * This API is used to do the activation of states.
   * @param stateId the state to activate
   * @param flags various activation flags
   * @return the activated state data
   */
  public byte[] activateState(int stateId, SessionData session, int flags);

  /**
   * Overloads of activateState that take a remove boolean in place of an int of ACTIVATE_ flags.
   */
  public byte[] activateState(int stateId, boolean remove);

  public byte[] activateState(int stateId, boolean remove,
                              SessionData sessionData);

  public int getMostRecentStackId();


  // prepares this application module with the given session data
  public void prepareSession(oracle.jbo.SessionData session);

  /**
   * This API implements the reset state.
   * @param types combination of the RESET_ flags.
   *
   */
  public void resetState(int types);

  /**
   * Boolean overload, separate from resetState(int); it takes no RESET_ flags.
   */
  public void resetState(boolean parked);

  /**
   * This API implements removing a particular state from parked store
   *@param stateId the stateId to remove.
   */
  public void removeState(int stateId);

  /*
     * Sets the store used for passivated state, one of the PASSIVATE_TO_ constants.
     */
  public void setStoreForPassiveState(byte store_type);

  public void fetchAttributeProperties(String[] attrNameArray, 
                                       String[][] propertyValueArray, 
                                       LocaleContext locale);

  /**
   * @exclude
   * API for activation of toplevel assoc and LOV view objects 
   * when mode is SQL_CHANGEWATCHER        
   */
  public void prepareViewObjects(String[] assocKeys, 
                                 String[][] viewObjAttrs, 
                                 LocaleContext locale);

  /**
   * @exclude
   * API for activation of accessor view objects  and LOV view objects in ViewObjectImpl.
   */
  public void prepareAccessorViewObjects(ViewObject vo, Row r, String namePrefix, 
                                         AccessorHierarchyDefInterface[] viewDefs);

  /**
   * Snapshots the state so that it can later be restored for an undo.
   *@param newKey is used by application module
   */
  public String passivateStateForUndo(String newKey, byte[] mdsid,
                                      int bufferLength);

  /**
   * This api is used by the container to retrieve the state back for an undo.
   */
  public byte[] activateStateForUndo(String newKey, int mdsId);

  /**
   * This api is used to test if the state for key is still valid
   */
  public boolean isValidIdForUndo(String key);

  public ApplicationPoolSvcMsgContext doPoolMessage(ApplicationPoolSvcMsgContext msgContext);

  /**
   * Returns one of the RELEASE_LEVEL_ bits 1, 2 or 4.
   */
  int getReleaseLevel();

  /**
   * Takes one of the RELEASE_LEVEL_ constants.
   */
  void setReleaseLevel(int newReleaseLevel);

  public ViewDef createCompositeViewDef(String viewName, String packageName);

  /**
   * Provides hook to force change notification to be delivered for the whole application module hierarchy
   */
  public void processChangeNotifications();
    
}
