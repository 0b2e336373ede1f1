package oracle.jbo.mom;

import java.util.Map;
import java.util.logging.Level;

import oracle.adf.share.logging.ADFLogger;
import oracle.jbo.InvalidParamException;
import oracle.jbo.LocaleContext;
import oracle.jbo.NoDefException;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.NamedObjectImpl;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

/**
 * Shared base for personalizable definitions. Its setters first call checkEditable(), and when an
 * edit object exists they forward to it and return, so all changes land on that single editable
 * copy.
 */
public abstract class PersDefBase extends PersistableDefObject implements PersonalizableDef
{
  // Base class for persistable, personalizable definitions.
  // PersistableDefObject defines the behavior common for all definitions (ViewObject, Entity...)
  // PersDefBase further defines the common behavior for personalizable definitions:
  //  - personalization config model "edit" support
  //  - personalization registry hookup

  private DefinitionObject mStaticDef = null;
  private boolean mHasStaticDefElem = false;

  public static final ADFLogger mUserPDefLogger = ADFLogger.createADFLogger("oracle.adf.model.log.UserDef");

  public PersDefBase(DefinitionManager defMgr)
  {
    super(defMgr, DEF_SCOPE_PERS);
  }

  /**
   * Sets the static definition before the name. The name is set through super.setFullName, which
   * skips this class's override, so no lookup by name replaces the given staticDef.
   */
  public PersDefBase(DefinitionManager defMgr, DefinitionObject staticDef)
  {
    super(defMgr, DEF_SCOPE_PERS);
    setStaticDef(staticDef);
    if (staticDef != null)
    {
      super.setFullName(staticDef.getFullName());
    }
  }

  /**
   * Search for the corresponding design-time definition for this object.
   *
   * @param name
   *          the full name of the definition object to find
   * @return the definition object defined at design-time
   */
  @Override
  public abstract DefinitionObject findStaticDefinitionObject(String name);

  /**
   * Apply personalization to the specified target object
   * @param applyFlags Flags indicating what attributes of the Def object should be applied
   *                    to the target.
   * @param target
   */
  @Override
  public abstract void applyPersonalization(int applyFlags, Object target);

  /**
   * Apply personalization to the specified target object
   * @param target
   */
  @Override
  public void applyPersonalization(Object target)
  {
    applyPersonalization(APPLY_PERS_DEFAULT, target);
  }

  /**
   * Returns the base package to use when generating a persistence name for this object.
   */
  @Override
  public String  getBasePackage()
  {
    // Scope 3 definitions live under "persdef.user"; every other scope uses "persdef".
    return (getDefScope() == DEF_SCOPE_USER) ? "persdef.user" : "persdef";
  }

  /**
   * Returns canonical (base) name by stripping away the "persdef." prefix if any.
   */
  public static String getTrimmedFullName(String name)
  {
    // Only strips a prefix that includes the dot, e.g. "persdef.Dept" gives "Dept" (8 characters
    // removed). A null name is returned unchanged.
    if (name != null && name.startsWith("persdef."))
    {
      name = name.substring("persdef".length()+1);
    }
    return name;
  }

  /**
   * Returns canonical (base) name of this definition by stripping away the appropriate package prefix (if any).
   * For example, the name "persdef.Dept" will be returned as "Dept".
   */
  public String getTrimmedFullNameForDef(final String name)
  {
    String newName = name;
    String basePack = getBasePackage();

    // The prefix depends on this object's scope. With scope 3, "persdef.user.Dept" gives "Dept",
    // but "persdef.Dept" is returned unchanged.
    if (newName != null && newName.startsWith(basePack + "."))
    {
      newName = newName.substring(basePack.length()+1);
    }
    return newName;
  }

  /**
   * Override of abstract setFullName to detect a name change in any
   * extended class. This method must be called by subclasses since it is
   * coupled with the model creation initialization in many cases.
   */
  @Override
  public void setFullName(String name)
  {
    setFullName(name, true);
  }

  /**
   * Sets the full name and, if mapToStatic is true, looks up the matching
   * static definition for the new name.
   */
  public void setFullName(String name, boolean mapToStatic)
  {
    checkEditable();
    PersDefBase pEdit = (PersDefBase) getEditObject();
    // Forward to the edit object so the name and static def change on the copy being edited, not
    // on this one.
    if (pEdit != null)
    {
      pEdit.setFullName(name, mapToStatic);
      return;
    }

    if (name == null)
    {
      // A null name only clears an existing name. If no name was set, the static def is left as it
      // is.
      if (mFullName != null)
      {
        mFullName = null;

        if (mapToStatic)
        {
          setStaticDef(null);       // Null static def to match name loss
        }
      }
    }
    else
    {
      // Setting the same name again does nothing, so the static definition is not looked up again.
      if (mFullName == null || !name.equals(mFullName))
      {
        super.setFullName(name);
        if (mapToStatic)
        {
          setStaticDef(findStaticDefinitionObject(name));
        }
      }
    }
  }

  @Override
  public String getFileName()
  {
    String name = getFullName();
    String fileName;
    // The scope picks which DefinitionManager name mapping is used. It must match the mapping used
    // by registerDefObject and deregisterDefObject.
    if (getDefScope() == DEF_SCOPE_USER)
    {
      fileName = getDefManager().getUserDefObjectName(name);
    }
    else
    {
      fileName = getDefManager().getPersDefObjectName(name);
    }
    return fileName;
  }

  /**
   * Determines whether or not the loaded XML definition for this object
   * had a StaticDef element.
   *
   * @return true if we have a static def element, false if not.
   */
  public boolean      hasStaticDefElem()
  {
    return mHasStaticDefElem;
  }

  /**
   * If this personalized definition corresponds to a static definition defined at design-time,
   * this method returns the static definition object. Otherwise it returns null.
   */
  @Override
  public DefinitionObject getStaticDef()
  {
    return mStaticDef;
  }

  /**
   * If this personalized definition corresponds to a static definition defined at design-time,
   * this method returns the static definition object. Otherwise it throws an exception.
   */
  public DefinitionObject getStaticDefWithCheck()
  {
    DefinitionObject staticDef = getStaticDef();
    if (staticDef == null)
    {
      throw new NoDefException("25088", new Object[] { getName() });
    }
    return staticDef;
  }

  protected void setStaticDef(DefinitionObject df)
  {
    checkEditable();
    PersDefBase pEdit = (PersDefBase) getEditObject();
    if (pEdit != null)
    {
      pEdit.setStaticDef(df);
      return;
    }

    // Is this necessary? When do the static & fullNames get out of sync?
    String oldStaticDefName, newStaticDefName;
    // The name comparison only runs when INFO logging is on. It logs only when an earlier static
    // def exists and the new name differs, which includes clearing it to null.
    if (mUserPDefLogger.isLoggable(Level.INFO))
    {
      if(mStaticDef != null && !(oldStaticDefName = mStaticDef.getFullName()).equals( newStaticDefName = (df != null ? df.getFullName() : null)))
      {
        mUserPDefLogger.info("Changing mStaticDef.. Previous staticDef :" + oldStaticDefName + " ...New staticDef :" + newStaticDefName);
      }
    }
    mStaticDef = df;
  }

  public void setStaticDefPublic(DefinitionObject df)
  {
    setStaticDef(df);
  }

  @Override
  public void resolveDefObject()
  {
  }

  /**
   * Registers itself in the appropriate registry in the DefinitionManager
   * It is implemented by the persistable object instances which
   * require registration with the DefinitionManager
   * @see DefinitionManager
   */
  @Override
  public void registerDefObject()
  {
    // The entry is keyed by the current full name. Renaming after registration leaves the entry
    // under the old name, which deregisterDefObject will then not find.
    if (getDefScope() == DEF_SCOPE_USER)
    {
      getDefManager().insertUserDefObject(getFullName(), this, false);
    }
    else
    {
      getDefManager().insertPersDefObject(getFullName(), this, false);
    }
  }
  @Override
  public void registerSessionDefObject()
  {
    registerDefObject();
  }

  /**
   * Deregisters itself in the appropriate registry in the DefinitionManager
   * It is implemented by the persistable object instances which
   * require deregistration with the DefinitionManager
   * @see DefinitionManager
   */
  @Override
  public void deregisterDefObject()
  {
    // Uses the same scope-based registry choice as registerDefObject, so the removal looks in the
    // registry that holds the entry.
    if (getDefScope() == DEF_SCOPE_USER)
    {
      getDefManager().removeUserDefObject(getFullName());
    }
    else
    {
      getDefManager().removePersDefObject(getFullName());
    }
  }

  /**
   * DefWriter contents for each implementation of this class
   */
  @Override
  public void writeContents(DefWriter writer)
  {
    checkEditable();
    PersDefBase pEdit = (PersDefBase) getEditObject();
    if (pEdit != null)
    {
      pEdit.writeContents(writer);
      return;
    }

    super.writeContents(writer);
    // loadXMLContents reads this element back. Leaving it out means hasStaticDefElem() is false on
    // reload.
    if (mStaticDef != null)
    {
      writer.writeString("StaticDef", mStaticDef.getFullName());
    }
  }

  /**
   * When both the XML contents and the name are finalized, this method
   * can be called to store the definition object with a persistent
   * registry.
   */
  @Override
  public void saveXMLContents()
  {
    super.saveXMLContents();

    // Add any known personalization objects to a separate persistent map for migration
    DefinitionManager defMgr = getDefManager();
    // Don't need to register user definition objects with persistent map since they are only
    // created during runtime.
    if (getDefScope() == DEF_SCOPE_PERS)
    {
      defMgr.addPersDefName(this.getClass(), getFileName());
    }
  }

  @Override
  public void loadXMLContents(DefElement def, String fullName)
  {
    super.loadXMLContents(def, fullName);
    String staticDefName = def.readString("StaticDef");
    if (staticDefName != null)
    {
      // When the StaticDef names this document itself, the ordinary setFullName also looks up the
      // static definition under that name.
      if (staticDefName.equals(fullName))
      {
        setFullName(staticDefName);
      }
      else
      {
        // We should always have a bidirectional mapping to the static def. So, full name of personalized
        // definition object may differ from the name of the corresponding static definition object!
        // For example, in the case of personalized variation of view objects, their name will always
        // have the same "persdef." package prefix, followed by the actual view object name. Therefore
        // the mapping to the static def cannot be expressed in name transformations, and must be
        // specified as such.

        setFullName(fullName, false); // no need to transform full name into local name here
        // Looked up by the StaticDef value, not by this object's own name.
        setStaticDef(findStaticDefinitionObject(staticDefName));
      }
      // Records whether the element was present, so hasStaticDefElem() reflects the loaded XML.
      mHasStaticDefElem = true;
    }
    else
    {
      mHasStaticDefElem = false;
    }
    // Also load properties specified as <Properties> element
    loadProperties(def);
  }

  public void loadSubclassXMLContents(DefElement def, String fullName)
  {
    loadXMLContents(def, fullName);
  }

  /**
   * A generic method to handle properties merging from this definition to an object. The default
   * implementation simply merges the property map from the definition into the object. This method
   * may be overridden in case alternate behaviour needs to be implemented.
   *
   * @param obj the object whose property map receives this definition's properties
   */
  public void applyPropertiesPersonalization(NamedObjectImpl obj)
  {
    obj.mergePropertyMap(getPropertyMap());
  }


  /**
   * Disallow updates when running on a read-only MDS server.  This allows
   * reads to use the same code paths but to reads only from MDS, creating transient values
   * that are never committed to the MDS store.
   */
  @Override
  public void removeProperty(String name, LocaleContext lc)
  {
    // checkEditable() runs before the superclass call, so a rejected update leaves the property
    // state unchanged. The same applies to the setters below.
    checkEditable();
    super.removeProperty(name, lc);
  }

  /**
   * Disallow updates when running on a read-only MDS server.  This allows
   * reads to use the same code paths but to reads only from MDS, creating transient values
   * that are never committed to the MDS store.
   */
  @Override
  public void setProperty(String name, Object value, LocaleContext lc)
  {
    checkEditable();
    super.setProperty(name, value, lc);
  }

  /**
   * Disallow updates when running on a read-only MDS server.  This allows
   * reads to use the same code paths but to reads only from MDS, creating transient values
   * that are never committed to the MDS store.
   */
  @Override
  public void setPropertyExpression(String name, String value)
  {
    checkEditable();
    super.setPropertyExpression(name, value);
  }

  /**
   * Disallow updates when running on a read-only MDS server.  This allows
   * reads to use the same code paths but to reads only from MDS, creating transient values
   * that are never committed to the MDS store.
   */
  @Override
  public void setPropertyMap(Map map)
  {
    checkEditable();
    super.setPropertyMap(map);
  }

  /**
   * Disallow updates when running on a read-only MDS server.  This allows
   * reads to use the same code paths but to reads only from MDS, creating transient values
   * that are never committed to the MDS store.
   */
  @Override
  void doSetPropertyMap(Map map)
  {
    checkEditable();
    super.doSetPropertyMap(map);
  }

  /**
   * Disallow updates when running on a read-only MDS server.  This allows
   * reads to use the same code paths but to reads only from MDS, creating transient values
   * that are never committed to the MDS store.
   */
  @Override
  public void mergePropertyMap(Map map)
  {
    checkEditable();
    super.mergePropertyMap(map);
  }

  /**
   * Returns true if either the static definition or this definition is marked deprecated.
   */
  @Override
  public boolean isDeprecated(LocaleContext lc)
  {
    // A deprecated static definition makes this one deprecated too, whatever state this definition
    // holds itself.
    DefinitionObject df = getStaticDef();
    if (df != null)
    {
      if ("Deprecated".equals(df.getDefinitionState(lc)))
      {
        return true;
      }
    }

    return "Deprecated".equals(getDefinitionState(lc));
  }

  /**
   * Set definition state of this object. "deprecated" must be either "Active" or "Deprecated";
   * any other value throws an InvalidParamException.
   */
  public void setDefinitionState(String deprecated, LocaleContext lc)
  {
    // Matching is exact and case-sensitive, so "deprecated" and null are rejected. Nothing is
    // stored on failure.
    if (!"Active".equals(deprecated) && !"Deprecated".equals(deprecated))
    {
      if (Diagnostic.isOn())
        Diagnostic.println("ERROR: Setting an invalid definition state string " + deprecated);
      throw new InvalidParamException("PersDefBase.setDefinitionState", "deprecated", deprecated,
          "invalid definition state string");
    }
    setProperty("DEFINITION_STATE", deprecated, lc);
  }

  /**
   * Raises a custom audit event for this definition object.
   * @param auditEventType Type of the audit event
   * @param auditOperation Operation associated with the given event.
   * @param operationDescription Operation description.
   */
  protected void raiseCustomAuditEvent(String auditEventType, String auditOperation,
      String operationDescription)
  {
    MDSAuditHelper.raiseCustomAuditEvent(auditEventType, auditOperation, getDefXMLElementTag(),
        getFullName(), operationDescription);
  }

  /**
   * Returns whether or not Auditing is enabled for the specified audit event type.
   * @param auditOperation
   */
  protected boolean isAuditEnabled(final String auditOperation)
  {
    /* Check if Audit is enabled at all, or not. */
    if (!isAuditEnabled())
    {
      return false;
    }
    return MDSAuditHelper.isAuditEnabled(auditOperation);
  }

  /**
   * Returns whether or not Auditing is supported for this definition object at all. Subclasses can override this method
   * if they do not want the audits to be raised for specific definition types.
   */
  protected boolean isAuditEnabled()
  {
    return true;
  }

  /**
   * -1 has every bit set, so the default includes every flag bit below. The flags use bits 0, 4
   * and 8 and can be combined with |.
   */
  public static final int APPLY_PERS_DEFAULT = -1;
  public static final int APPLY_PERS_STRUCT = 1;  // Use this value for static application of
                                                  // personalization, ie. only explicitly
                                                  // supported flags will be applied
  public static final int APPLY_PERS_PROPS = 1<<4; // Use this value to force the
                                                   // application of the PropertyMap
  public static final int APPLY_PERS_QUERY = 1<<8; // used to say that PVO should propagate its
                                                   // query properties into the PVO runtime.
}
