package oracle.jbo.mom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.adf.model.config.AdfmConfig;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.InvalidOperException;
import oracle.jbo.LocaleContext;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.NamedObjectImpl;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.uicli.mom.JUMetaObjectManager;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class for metadata definition objects.
 * <p>
 * A definition object may extend another definition object (its base definition);
 * the base keeps track of the definitions that extend it.
 */
public abstract class DefinitionObject extends NamedObjectImpl
{
  /**
   * Key under which the property map holds a HashMap from property name to its TransientExpression
   * text, stored next to the ordinary properties.
   */
  public final static String PROPERTY_EXPRMAP = "__MapProp2GrvyExprs__";

  /** The base object in the extends chain from which this definition object is derived. */
  protected DefinitionObject mBaseDefObject;
  protected ArrayList mExtendedDefObjects; // use mExtendedDefObjectsList instead
  /** The synchronized list of objects that extend this object. */
  private List<DefinitionObject> mExtendedDefObjectsList;

  /**
   * Ordered and without duplicates; the first entry is the primary set. It stays null until the
   * first name is added, so it is never empty once created.
   */
  private ArrayList<String> mPropertySets;
  /**
   * Cached read-only view of mPropertySets; it must be reset to null whenever mPropertySets
   * changes.
   */
  private List<String> mReadPropertySets;

  protected boolean mObjectResolved = true;

  private int mDefScope = DEF_SCOPE_SHARED;
  /**
   * A count of how many times suppressUpdateCheck() was called without a matching
   * enableUpdateCheck(). 0 means update checks are not suppressed, which is the default.
   */
  private int mSuppressUpdateCheck = 0;

  /** The MDS key of this definition. Use setMdsKey() to set and getMdsKey() to get. */
  private Object _mdsKey;

  /** An external reference held on behalf of the MDS support code. */
  private Object _mdsReference;

  /** Constructor. */
  public DefinitionObject()
  {
    // The stack is recorded only when FINE is enabled for the customization logger. The Throwable
    // is never thrown; it only captures where this definition was created.
    if (defCustLogger.isLoggable(nulledByLevel))
      getDefinitionManager().setDefObjectCreatedBy(this, new Throwable("DIAGNOSTIC AID, NOT AN ERROR"));
 }

  // Diagnostic logging for MDS customizations: when enabled, the creator and MDS key
  // of each definition are recorded with the definition manager.
  static final Level nulledByLevel = Level.FINE;
  private static final Logger defCustLogger = Logger.getLogger("oracle.adf.model.log.customizations.def");
  // Custom property which, when true, also stores a schema-based property under its
  // namespace-prefixed node name.
  private static final String PATCH_NS_QUALIFIED_PROPERTY_NAME = "DuplicateNSPrefixedPropertyNameIfAvailable";

  public static final int DEF_SCOPE_SHARED = 0;
  public static final int DEF_SCOPE_SESSION = 1;
  public static final int DEF_SCOPE_PERS = 2;
  public static final int DEF_SCOPE_USER = 3;
  public static final int DEF_SCOPE_SITE = 4;
  public static final int DEF_SCOPE_ALL = -1;

  public final static String PERSDEF_MDS_CLIENT_KEY ="ADFPDef";
  public final static String DEF_MDS_CLIENT_KEY ="ADFDef";


  /** Returns the defScope set for the DefinitionObject */
  public int getDefScope()
  {
    return this.mDefScope;
  }

  /** Sets the defScope for the DefinitionObject. */
  public void setDefScope(int defScope)
  {
    this.mDefScope = defScope;
  }


  /**
   * Suppresses update checks for this definition until enableUpdateCheck() is called.
   * Calls nest: each call must be matched by one call to enableUpdateCheck().
   */
  public void suppressUpdateCheck()
  {
     mSuppressUpdateCheck++;
  }

   /** Undoes one call to suppressUpdateCheck(). */
  public void enableUpdateCheck()
  {
    if (mSuppressUpdateCheck > 0)  // Do not allow going below 0
      mSuppressUpdateCheck--;
   }

  /** Returns true if update checks are suppressed for this definition object.
   *
   */
  public boolean isSuppressUpdateCheck()
  {
    // Updates stay suppressed until every suppressUpdateCheck() call has been
    // matched by an enableUpdateCheck() call.
    return mSuppressUpdateCheck > 0;
  }

  /**
   * Stores an external reference for the MDS support code.
   */
  public void setMdsReference(Object theReference)
  {
    _mdsReference = theReference;
  }

  /**
   * Returns the reference stored by setMdsReference().
   */
  public Object getMdsReference()
  {
    return _mdsReference;
  }

  /**
   * Returns the ContainerDef object that contains the DefinitionObject
   * or null otherwise.
   */
  public ContainerDefImpl getContainerDef() 
  {
    // A null parent yields null. A parent that is not a ContainerDefImpl throws
    // ClassCastException.
    return (ContainerDefImpl)getParent();
  }


  /**
   * Returns the base definition object from which this one extends, or null otherwise.
   */
  public DefinitionObject getBaseDefObject()
  {
    return mBaseDefObject;
  }

  // Utility method to return the base-most definition in the extends chain.
  public DefinitionObject getRootBaseDefObject()
  {
    DefinitionObject _rootBase = this;
    DefinitionObject _baseDef = null;

    // This ends only because setBaseDefObject refuses any base that would close a cycle.
    while ((_baseDef = _rootBase.getBaseDefObject()) != null)
      _rootBase = _baseDef;

    return _rootBase;
  }

  /**
   * Returns true if other definition objects extend this one.
   */
  public boolean hasExtendedDefObjects()
  {
    return ((mExtendedDefObjectsList != null) &&
            (mExtendedDefObjectsList.size() > 0));
  }

  /**
   * Returns a list containing all definition objects that extend this one,
   * directly or indirectly.
   */
  public List getAllExtendedDefObjects()
  {
    List allExtDefObjs = new ArrayList();
    buildExtendedDefObjectList(allExtDefObjs);
    return allExtDefObjs;

  }

  /**
   * Depth-first: each direct extension is added before its own extensions. Every level works on a
   * copy, so the lists may change during the walk.
   */
  private void buildExtendedDefObjectList(List allExtendedDefObjList)
  {
    List<DefinitionObject> directExtendedDefObjs = getExtendedDefObjects();
    if (directExtendedDefObjs != null)
    {
      allExtendedDefObjList.addAll(directExtendedDefObjs);
      for (DefinitionObject directExtendedDefObj : directExtendedDefObjs)
      {
        directExtendedDefObj.buildExtendedDefObjectList(allExtendedDefObjList);
      }
    }
  }

  /**
   * Returns a new ArrayList containing the definition objects that directly extend this one,
   * or null if there are none.
   */
  public ArrayList getExtendedDefObjects()
  {
    List<DefinitionObject> extendedDefObjs = getExtendedDefObjectsInternal();
    // The copy is taken under the synchronized list's own lock, so callers can iterate it without
    // locking.
    return (extendedDefObjs != null) ? new ArrayList<DefinitionObject>(extendedDefObjs) : null;
  }

  /*
   * Returns the internal (synchronized) list of the extending definitions, or null.
   * Callers iterating over it must synchronize on the list.
   */
  public List<DefinitionObject> getExtendedDefObjectsInternal()
  {
    return mExtendedDefObjectsList;
  }


  protected void addExtendedDefObject(DefinitionObject extDef)
  {
    // Checked again under the lock so two threads cannot each create a list and lose the other's
    // entry.
    if (mExtendedDefObjectsList == null)
    {
      synchronized (this)
      {
        if (mExtendedDefObjectsList == null)
        {
          // Synchronize all 'for-all' operations on this list!
          mExtendedDefObjectsList = Collections.synchronizedList(new ArrayList<DefinitionObject>(2));
        }
      }
    }
    // The lock covers the whole scan, remove and add, so replacing an entry by name is atomic.
    synchronized (mExtendedDefObjectsList)
    {
      addExtendedDefObject(extDef, mExtendedDefObjectsList);
    }
  }

  // Replaces an existing entry with the same full name, if any.
  void addExtendedDefObject(DefinitionObject extDef, List extendedDefObjects)
  {
    // Entries match by full name, not identity, so a new definition with the same full name
    // replaces the old one. Breaking right after remove avoids iterating a modified list; at most
    // one entry is removed.
    for (Object extendedDefObj : extendedDefObjects)
    {
      if (((DefinitionObject)extendedDefObj).getFullName().equals(extDef.getFullName()))
      {
        extendedDefObjects.remove(extendedDefObj);
        break;
      }
    }
    extendedDefObjects.add(extDef);
  }

  protected boolean removeExtendedDefObject(DefinitionObject extDef)
  {
    boolean extendedDefObjRemovedFlag = false;
    if (mExtendedDefObjectsList != null)
    {
      return removeExtendedDefObject(extDef, mExtendedDefObjectsList);
    }
    return extendedDefObjRemovedFlag;
  }

  /**
   * When extDef is removed here and there is a base, the result is that of removing extDef further
   * up the base chain, not of this removal.
   */
  boolean removeExtendedDefObject(DefinitionObject extDef, List extendedDefObjects)
  {
    boolean extendedDefObjRemovedFlag = extendedDefObjects.remove(extDef);
    if (extendedDefObjRemovedFlag && mBaseDefObject != null)
      return mBaseDefObject.removeExtendedDefObject(extDef);

    return extendedDefObjRemovedFlag;
  }

  protected void setBaseDefObject(DefinitionObject baseDefObj)
  {
    setBaseDefObject(baseDefObj, true);
  }

  /**
   * Sets the base definition object from which this definition object is derived and,
   * if requested, registers this object as extending the base.
   */
  protected void setBaseDefObject(DefinitionObject baseDefObj, boolean updateExtends)
  {
    // This rejects a base that is this object or extends it, keeping the chain acyclic. A null
    // base passes, so the base can be cleared.
    if (isBaseDefFor(baseDefObj))
    {
      // throw an exception
      throw new InvalidOperException(CSMessageBundle.class, "26004",
                                     new Object[]{this.getName(), baseDefObj.getName()});
    }

    // This object is not removed from the previous base's list of extensions.
    this.mBaseDefObject = baseDefObj;
    if (mBaseDefObject != null && updateExtends)
    {
        mBaseDefObject.addExtendedDefObject(this);
    }
  }

 /**
  * Returns true if this definition is the input def or in the chain of its
  * base definitions, otherwise false.
  */

  public boolean isBaseDefFor(DefinitionObject defn)
  {
    // Walk the hierarchy and see if the object in question has it's base,
    // or it's base's base, ... objects set to this one
    while (defn != null)
    {
      // Identity comparison; a different object with the same name does not count.
      if (defn == this)
        return true;
      else
        defn = defn.getBaseDefObject();
    }

    return false;
  }

  /**
   * Called to let the definition resolve its references. Subclasses override as needed.
   */
  protected void resolveReferences()
  {
    // Default does nothing
  }

    /**
     * Called once the definition has finished loading. Subclasses override as needed.
     */

    protected void finishedLoading()
    {
      // Default does nothing
    }

  /**
      * Name of the container in which this definition object is defined, or
      * the name of this object if it has no parent.
      */
  public String getContainerName()
  {
    if (getParent() == null)
    {
      return getName();
    }
    else
    {
      return getParent().getName();
    }
  }

  protected boolean isObjectResolved()
  {
    return mObjectResolved;
  }

  protected void setObjectResolved(boolean resolved)
  {
    mObjectResolved = resolved;
  }

  protected void objectRemoved()
  {
    // Unregisters only from the direct base; removeExtendedDefObject carries the removal further
    // up the chain.
    DefinitionObject base = getBaseDefObject();
    if (base != null)
    {
      base.removeExtendedDefObject(this);
    }
  }

    public String getDefinitionState(LocaleContext localectx)
    {
      // A missing DEFINITION_STATE counts as "Active".
      String sVal = (String)getProperty("DEFINITION_STATE",localectx);
      if (sVal == null)
        sVal = "Active";
      return sVal;
    }
    public boolean isDeprecated(LocaleContext localectx)
    {
      // The comparison is case-sensitive.
      return "Deprecated".equals(getDefinitionState(localectx));
    }
    
    protected void loadPropertiesInMap(DefElement xmlElement, Map givenMap)
    {
      givenMap.putAll(xmlElement.loadPropertiesMap());
    }

    protected void loadProperties(DefElement xmlElement)
    {
      // Property set names are read before the properties themselves.
      loadPropertySetNames(xmlElement);
      Map map = xmlElement.loadPropertiesMap();

      // NOTE: as we are calling static method we are passing map
      // as the return value of method
      map = staticLoadCustomProperties(xmlElement, map);

      // Schema-based properties load after custom ones, so they overwrite custom properties with
      // the same key.
      map = staticLoadSchemaProperties(xmlElement, map);
         // If map is not null and it has some data in it
      if(map != null && map.size() > 0)
        {
          // An empty result leaves any existing property map untouched.
          doSetPropertyMap(map);
        }
        }

    void doSetPropertyMap(Map m)
    {
      super.setPropertyMap(m);
    }

      /**
       *  This method will load the custom properties
       *  from the given xml element.
       */
      protected void loadCustomProperties(DefElement xmlElement, Map givenMap)
      {
          // The return value is dropped: with a null givenMap, the map created inside is lost, so
          // callers must pass a non-null map.
          staticLoadCustomProperties(xmlElement, givenMap);
      }

      /**
       * Internal method to allow other DefinitionObject classes to load CustomProperties.
       */
      public static Map staticLoadCustomProperties(DefElement xmlElement, Map givenMap)
      {
        DefElement propertiesElem =
          xmlElement.findChildElement("Properties");
        if (propertiesElem != null)
        {
          DefElement propElem = null;
          // Load Custom Properties here
          DefElement custProps =
            propertiesElem.findChildElement("CustomProperties");
          if (custProps != null)
          {
            ArrayList children = custProps.getChildrenList();
            String key = null;
            for (int i = 0; i < children.size(); i++)
            {
              String propertyValue = null;
              propElem = (DefElement)children.get(i);
              if (propElem != null)
              {

                String resId = propElem.getAttribute("ResId");
                key = propElem.getAttribute("Name");
                propertyValue = propElem.getAttribute("Value");

                String propertyExpression = null;
                NodeList nl = propElem.getChildNodes();

                //Look for TransientExpression
                if (nl.getLength()>0)
                {
                  //Get the TransientExpression element contents
                  propertyExpression = propElem.readUserObjectTrim(
                  "TransientExpression");
                }
                // An expression wins over ResId and Value. Its text becomes the property value and
                // is also recorded in the PROPERTY_EXPRMAP map.
                if (propertyExpression != null)
                {
                  //If Expression, ignore ResId.
                  if (Diagnostic.isOn())
                  {
                    if ((resId != null)|| propElem.getAttribute("Value") != null)
                    {
                      Diagnostic.println("Warning! Expression overrides static resource or value for Property:"+key);
                    }
                  }

                  //So Overwrite the property value.
                  propertyValue = propertyExpression;
                  //And keep the mapping from property name to Groovy expression.
                  HashMap emap = null;
                  if (givenMap == null)
                  {
                    givenMap = new HashMap(20);

                  } else 
                  {
                    // Assumes any existing value under PROPERTY_EXPRMAP is a HashMap; anything
                    // else throws ClassCastException.
                    emap = (HashMap)givenMap.get(DefinitionObject.PROPERTY_EXPRMAP);
                  }
                  if (emap == null)
                  {
                    emap = new HashMap(5);
                    givenMap.put(DefinitionObject.PROPERTY_EXPRMAP, emap);
                  }
                  emap.put(key, propertyExpression);
                }
                else
                {
                  //Check for 'ResId' attribute
                  if (resId != null && resId.trim().length() > 0)
                  {
                    //Append the property name with '_ResId' string as extension
                    //and store the resource id as the value.
                    key = key + '_' + "ResId";
                    propertyValue = resId;
                  }
                }
                if (givenMap == null)
                {
                  givenMap = new HashMap(20);
                }

                // A later element with the same key overwrites an earlier one.
                givenMap.put(key, propertyValue);
              }
            }
          }
        }

        // Returns a newly created map when givenMap was null and something was found; otherwise
        // returns givenMap itself, which may still be null.
        return givenMap;
      }

    /**
  * This method will load the Schemabased properties
  * from the given xml element.
  */
  protected void loadSchemaProperties(DefElement xmlElement, Map givenMap)
  {  
    
      staticLoadSchemaProperties(xmlElement, givenMap);
  }

      /**
       * An instance method despite its name, because it relies on getNameSpace.
       */
      public Map staticLoadSchemaProperties(DefElement xmlElement, Map givenMap)
      {
        // Only the first Properties element is read.
        short ELEMENT_NODE[] = {Node.ELEMENT_NODE};
        ArrayList eList = xmlElement.getChildrenList(ELEMENT_NODE,
                                                     "Properties");
          // If list is null or its size is zero
        if (eList == null || eList.size() == 0)
            return givenMap;
        DefElement elem = (DefElement)eList.get(0);
        // Find "SchemaBasedProperties" child
        DefElement schemaPropertiesElem =
          elem.findChildElement("SchemaBasedProperties");
          // If schemaPropertiesElem is present
        if (schemaPropertiesElem != null)
        {
          // Get Children elements of "SchemaBasedProperties"
          ArrayList childList = schemaPropertiesElem.getChildrenList();
          DefElement propElem = null;
            // Loop
          for (int i = 0; i < childList.size(); i++)
          {
            propElem = (DefElement)childList.get(i);
            String nameSpace = getNameSpace(propElem);
            // The namespace selects the factory. Elements whose namespace has no factory, or for
            // which the factory creates no PropertyDef, are skipped without notice.
            PropertyDefFactory propDefFactory =
                  PropertyDefFactoryManager.getInstance().getPropertyDefFactory(nameSpace) ;
        
                  if (propDefFactory != null)
                  {

                    PropertyDef propDef = propDefFactory.createPropertyDef(propElem);
                    if (propDef != null)
                    {
                      if (givenMap == null)
                      {
                        givenMap = new HashMap(10);
                      }

                      propDef.loadProperty(propElem, (HashMap)givenMap);
                      // If the property was not stored under its local name, optionally
                      // store it under its namespace-prefixed node name as well.
                      if (!(givenMap.containsKey(propElem.getLocalName())) && (propDef instanceof PropertyDefImpl))
                      {
                        Boolean dupProp = Boolean.FALSE;

                        // The definition's own setting takes precedence over the ADFm
                        // configuration. Boolean.valueOf is true only for "true", ignoring case.
                        if (givenMap.containsKey(PATCH_NS_QUALIFIED_PROPERTY_NAME))
                        {
                          dupProp = Boolean.valueOf((String)givenMap.get(PATCH_NS_QUALIFIED_PROPERTY_NAME));
                        } else
                        {
                            //check if its there in the ADFm configuration
                            Object dupObj = AdfmConfig.getCustomProperty(PATCH_NS_QUALIFIED_PROPERTY_NAME);
                            if (dupObj != null)
                              dupProp = Boolean.valueOf((String)dupObj);
                        }

                        if (dupProp)
                        {
                          String unprefixedName = JboNameUtil.getElementNameWithoutPrefix(propElem.getLocalName());
                          // Copies whatever is stored under the unprefixed name, possibly null, to
                          // the node name including its prefix.
                          givenMap.put(propElem.getNodeName(),  givenMap.get(unprefixedName));
                       }
                      }
                    }
                  }
          }// End for Loop
        }// End if

        return givenMap;
      }

    private String getNameSpace(DefElement propElem)
    {
      
      // Lookup order: parser URI, then the root's xmlns:prefix declaration, then the element's
      // xmlns, then the root's xmlns. An empty string counts as not found but may still be
      // returned.
      String nameSpace = propElem.getNamespaceURI();
      // Fall back to the xmlns declarations when the parser supplied no namespace URI.
             
      if (nameSpace == null)
      {
        String elementPrefix = JboNameUtil.getElementPrefix(propElem.getElementName());
        if (elementPrefix != null)
          nameSpace = 
            propElem.getOwnerDocument().getDocumentElement().getAttribute("xmlns:"+elementPrefix);
        // See if it found something
        
        if (nameSpace == null || nameSpace.length() <= 0)
             nameSpace = propElem.getAttribute("xmlns");
        if (nameSpace == null || nameSpace.length() <= 0) 
             nameSpace = propElem.getOwnerDocument().getDocumentElement().getAttribute("xmlns");
      }
      return nameSpace;
    }

    public boolean isDynamicDefinitionObject(DefinitionManager dm)
    {
      if (mParent instanceof ContainerDefImpl)
        return ((ContainerDefImpl)mParent).isDynamicDefinitionObject(dm);
      else
        return false;
    }

    @Override
    public void setName(String name)
    {
        super.setName(name);
    }
    
    @Override
    protected void setParent(NamedObjectImpl parent)
    {
        super.setParent(parent);
    }
    
    protected void addPropertySetName(int index, String propSetName)
    {
      if (propSetName == null)
        return;
      
      if (mPropertySets == null)
      {
        // For a positive index, the capacity leaves room for that position.
        mPropertySets = new ArrayList<String>(index > 0 ? (index + 1) : 2);
      }
      
      // Removing first keeps each name once; adding an existing name moves it.
      mPropertySets.remove(propSetName);
            
      // Any out-of-range index, including -1, appends. Index 0 makes the name primary.
      if (index >= 0 && index < mPropertySets.size()) 
        mPropertySets.add(index, propSetName);
      else
        mPropertySets.add(propSetName);
      
      // Invalidate the cached read-only view
      mReadPropertySets = null;
    }
    
    protected void setPropertySetName(String propSetName)
    {
      addPropertySetName(0, propSetName);
    }
    
    public String getPropertySetName()
    {
      // get(0) is safe because the list exists only after one name was added.
      return mPropertySets != null ? mPropertySets.get(0) : null;
    }
    
    public List<String> getPropertySetNames()
    {
        if (mReadPropertySets == null && mPropertySets != null)
        {
            // The unmodifiable view still reflects later changes; the cache is reset there anyway.
            mReadPropertySets = Collections.unmodifiableList(mPropertySets);
        }
        
        return mReadPropertySets;        
    }
    
    protected void loadPropertySetNames(DefElement xmlElement)
    {
        // Only the first PropertySets element is used. Names are appended in document order, and a
        // missing Name is skipped.
        ArrayList dynChildren = xmlElement.getSimilarChildrenList("PropertySets");
        int size;
        if (dynChildren != null && dynChildren.size() > 0)
        {
            dynChildren = ((DefElement)dynChildren.get(0)).getChildrenList();
            if (dynChildren != null && (size = dynChildren.size()) > 0)
            {
                for (int i=0;i<size;++i)
                {
                    addPropertySetName(-1, ((DefElement)dynChildren.get(i)).getAttribute("Name"));
                }
            }
        }
    }
    

    /**
     * Returns the MDS key of this definition.
     */
    public Object getMdsKey()
    {
      return _mdsKey;
    }

  /**
   * Returns the definition manager used for diagnostic logging.
   */
  private final DefinitionManager getDefinitionManager()
  {
    return JUMetaObjectManager.getJUMom();
  }

   /**
    * Sets the MDS key of this definition.
    */
   public void setMdsKey(Object key)
   {
     // Recording with the definition manager depends on logging, but the key is stored either way.
     if (defCustLogger.isLoggable(nulledByLevel))
       getDefinitionManager().setDefObjectMdsKey(this, key);
     _mdsKey = key;
   }

  /** Checks to see if this object extends the definition with the given full name. <p>
   *  Please note that if extended definition objects are created from a cache (or MDS), 
   *  then it is possible that the base definitions have not yet been calculated.
   * @param baseDefName the full name of the base definition
   * @return true if this object extends baseDefName, otherwise false
   */
   public boolean isSubtypeOf(String baseDefName)
   {
          // walk the extension hierarchy
      DefinitionObject parent = null;
      // Starts at the base, so a definition's own name returns false. A base chain not yet
      // resolved also yields false.
      for (DefinitionObject currentDef = this; (parent = currentDef.getBaseDefObject()) != null; currentDef = parent)
      {
        if (parent.getFullName().equals(baseDefName))
          return true;
      }

      return false;
  }

}
