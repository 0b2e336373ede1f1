package oracle.jbo.server;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.jbo.CodeSource;
import oracle.jbo.ComponentOperationsManager;
import oracle.jbo.ExprDef;
import oracle.jbo.NoDefException;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.OwnerType;
import oracle.jbo.mom.DefinitionObject;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

/**
 * <p>
 * Common superclass for definitions of components that can be accessed remotely.
 * </p>
 * <p>
 * It holds the component class, client interface and client proxy names, the Java and script operation definitions
 * and the code sources of the component.
 * </p>
 */
abstract class RemotableCompDef extends MetaObject implements OperationDefinitionContainer, ComponentOperationsManager {

    /**
     * Name of the Java interface of this component.
     */
    private String mComponentInterfaceName;

    /**
     * Name of the client proxy class of this component.
     */
    private String mClientProxyClassName;

    /**
     * An OperationDefinitions for this component that contains the definitions of any Java operations specified in the
     * XML.
     */
    private OperationDefinitionsImpl mJavaOperationDefs;

    /**
     * An OperationDefinitions for this component that contains the modified definitions of any Script/JavaScript
     * operations added programmatically by the user.
     */
    private OperationDefinitionsImpl mModifiedScriptOperationDefs;

    /**
     * A ComponentOperations for this component that contains the internal information for this component's scripted
     * operations and its Java and CodeSource operation proxies. (lazy loaded)
     */
    ScopeCachedSoftReference<ComponentOperations> mComponentOperations = null;

    /**
     * Indicator that we've looked for a ComponentOperations for this component and did or did not find one, or may have
     * one that has not been loaded yet.
     */
    private Boolean mHasComponentOperations = null;

    /**
     * An OperationDefinitions for this component that contains the modified definitions of any Script/JavaScript
     * row operations added programmatically by the user.
     */
    private OperationDefinitionsImpl mModifiedScriptRowOperationDefs = null;

    /**
     * An OperationDefinitions for this component that contains the definitions of any Java row operations specified in
     * the XML.
     */
    private OperationDefinitionsImpl mJavaRowOperationDefs = null;

    /**
     * The annotation def that describes the bindings used by this component caches soft. (lazy loaded)
     */
    private SoftReference<ViewAnnotations> mAnnotationDef;

    /**
     * Indicator that we've looked for annotation def and did or did not find one
     */
    private Boolean mHasAnnotDef;

    /**
     * Code sources requested via ensureCodeSource() before resolveDefObject. resolveDefObject adds them to the
     * ComponentOperations of this component and then sets this attribute to null.
     */
    private Map<String, CodeSourceImpl> mTempCodeSources = null;

    /**
     * Code sources as returned by the ComponentOperations after the last code source was added to it.
     */
    private Map<String, CodeSourceImpl> mModifiedCodeSources = null;

    /**
     * Set once by resolveDefObject and never reset. Until then ensureCodeSource only collects code
     * sources in mTempCodeSources and does not touch the ComponentOperations.
     */
    private boolean mIsDefResolved = false;

    /** Used to synchronize mutators/accessors */
    private final Object mLock = new Object();


    /**
     * Construct definition having scope.
     */
    RemotableCompDef(int defScope) {
        super(defScope);
    }

    /**
     * Must be implemented by subclass to return base component class
     */
    public abstract Class getBaseComponentClass();

    /**
     * Return the component class. This call will
     * return the base component class if no custom class is set.
     */
    @Override
    public Class getComponentClass() {
        // A custom class that was never set falls back to the base class, so this never returns
        // null unless the subclass does.
        return (mComponentClass != null) ? mComponentClass : getBaseComponentClass();
    }

    /**
     * Set the component class.
     */
    public void setComponentClass(Class refClass) {
        mComponentClass = refClass;
    }


    /**
     * Set the name of the Java interface that the client calls to access this component
     * @param interfaceName the fully qualified name of the Java interface that's available for clients
     * to remote (e.g. "yourapp.model.fwk.AppModuleInterface")
     */
    public void setComponentInterfaceName(String interfaceName) {
        this.mComponentInterfaceName = interfaceName;
    }

    /**
     * Get the name of the Java interface that the client calls to access this component
     * @return the fully qualified name of the client interface
     */
    public String getComponentInterfaceName() {
        return mComponentInterfaceName;
    }

    /**
     * Get the name of the client proxy class that the client uses in an app using a remote middle tier.
     * @return the fully qualified name of the specific client proxy class
     */
    public String getClientProxyClassName() {
        return mClientProxyClassName;
    }

    /**
     * Sets the name of the client proxy class that the client uses in an app using a remote middle tier.
     * @param name the fully qualified class name of the client proxy class.
     */
    public void setClientProxyClassName(String name) {
        mClientProxyClassName = name;
    }

    /**
     * Get the effective name of the client proxy class, taken from this definition or, if not set here, from its
     * base definition.
     * @return the fully qualified name of the specific client proxy class
     */
    protected String getEffectiveClientProxyClassName() {
        // Walks the base definition chain until a level sets a name. Returns null only when no
        // definition in the chain sets one.
        if (mClientProxyClassName != null)
            return mClientProxyClassName;

        RemotableCompDef base = (RemotableCompDef)getBaseDefObject();
        if (base != null)
            return base.getEffectiveClientProxyClassName();

        return null;
    }

    /**
     * Return the effective name of the client interface of this component, taken from this definition or, if not
     * set here, from its base definition.
     * @return the fully qualified name of the client interface
     */
    protected String getEffectiveComponentInterfaceName() {
        // Same chain walk as getEffectiveClientProxyClassName. The first non-null name found up
        // the base chain wins.
        if (mComponentInterfaceName != null)
            return mComponentInterfaceName;

        RemotableCompDef base = (RemotableCompDef)getBaseDefObject();
        if (base != null)
            return base.getEffectiveComponentInterfaceName();

        return null;
    }

    /**
     * Perform BC4J-specific initialization of definition object based on the XML definition that has already been read for the shared definition data.
     */
    protected static void loadFromXML(DefElement xmlElement, RemotableCompDef defObj) {
        // The message bundle and its resource bundle def are set only when the XML names a class.
        // Without one, any bundle already set stays in place.
        Class msgBundleClass = xmlElement.readClassName("MsgBundleClass");
        if (msgBundleClass != null) {
            defObj.setMessageBundleClass(msgBundleClass);
            defObj.setResourceBundleDef(defObj.getMsgBundleDef(xmlElement));
        }
        String componentClassName = xmlElement.readString("ComponentClass");
        // The custom class is looked up against the base component class, and only when the XML
        // names one.
        if (componentClassName != null)
            defObj.setComponentClass(JBOClass.findCustomClass(componentClassName, defObj.getBaseComponentClass()));
        // These two setters run even when the attribute is absent, so a missing attribute stores
        // null rather than keeping the previous value.
        defObj.setComponentInterfaceName(xmlElement.readString("ComponentInterface"));
        defObj.setClientProxyClassName(xmlElement.readString("ClientProxyName"));
        // Operation definitions are read last, after the component class and names have been set
        // from the same element.
        defObj.loadOperationDefinitions(xmlElement);
    }

    /**
     * Return a copy of mJavaOperationDefs which contains the definitions of JAVA operations that was specified in the XML.
     */
    OperationDefinitionsImpl getJavaOperationDefinitions() {
        synchronized (mLock) {
            return (mJavaOperationDefs == null) ? null : mJavaOperationDefs.clone();
        }
    }

    protected ComponentOperations getComponentOperations() {
        synchronized(mLock) {
            ComponentOperations ret = fetchComponentOperations();
            // Callers get a clone, so changes they make do not reach the cached, softly held
            // instance.
            return ret == null ? null : ret.clone();
        }
    }
    
    /**
     * Return all the OperationDefinitions that belongs to this composite def.
     */
    @Override
    public OperationDefinitionsImpl getOperationDefinitions() {
        synchronized (mLock) {
            ComponentOperations compOps = fetchComponentOperations();
            if (compOps == null)
                return null;
            else
                return compOps.getOperations();
        }
    }

    /**
     * Return the OperationDefinition with the specified id, or null if there is none.
     */
    public OperationDefinitionImpl lookupOperationDefinition(String id) {
        synchronized (mLock) {
            ComponentOperations compOps = fetchComponentOperations();
            if (compOps == null)
                return null;
            else
                return compOps.lookupOperationDefinition(id);
        }
    }

    /**
      * Return the OperationDefinition with the specified id; throws NoDefException if there is none.
      */
    public OperationDefinitionImpl findOperationDefinition(String id) {
        OperationDefinitionImpl ret = null;
        synchronized (mLock) {
            ComponentOperations compOps = fetchComponentOperations();
            if (compOps != null)
                ret = compOps.lookupOperationDefinition(id);
        }

        // Checked outside the lock. The same exception is thrown when there is no
        // ComponentOperations at all and when the id is unknown.
        if (ret == null)
            throw new NoDefException(81, id, getName());
        return ret;
    }

    /**
     * Marks this definition as resolved and adds the code sources requested before resolution.
     */
    @Override
    public void resolveDefObject() {
        // The flag is set before the collected sources are moved, so any later ensureCodeSource
        // call goes straight to the ComponentOperations.
        mIsDefResolved = true;

        // Move the code sources collected before resolution to the ComponentOperations
        if (mTempCodeSources != null) {
            // This fetch runs while mTempCodeSources is still non-null.
            // requiresNewComponentOperations then reports true, so a ComponentOperations is
            // created even when none was persisted. The map must therefore be cleared only after
            // the loop.
            fetchComponentOperations();
            for (CodeSourceImpl codeSource : mTempCodeSources.values()) {
                addCodeSource(codeSource);
            }
            mTempCodeSources = null;
        }
    }
    
    @Override
    public CodeSource ensureCodeSource(String name) {
        // A null name maps to "DynamicCodeSource". Repeated requests for one name return the same
        // instance, both before and after resolution.
        synchronized (mLock) {
            // If an unspecified CodeSource was requested, implicitly name it
            if (name == null)
                name = "DynamicCodeSource";

            // Try to locate the CodeSource; otherwise create a dynamic one
            CodeSourceImpl codeSource = null;

            // Before resolution, sources are held in a map keyed by name, and resolveDefObject
            // later adds them. A duplicate name reuses the entry instead of replacing it.
            if (!mIsDefResolved) {
                // Defer requesting def objects to resolveDefObject
                if (mTempCodeSources == null)
                    mTempCodeSources = new HashMap<String, CodeSourceImpl>();

                codeSource = mTempCodeSources.get(name);
                if (codeSource == null) {
                    codeSource = new CodeSourceImpl(name, CodeSource.Type.Dynamic);
                    mTempCodeSources.put(name, codeSource);
                }
            }
            else {
                ComponentOperations ops = fetchComponentOperations();
                if (ops != null)
                    codeSource = ops.getCodeSource(name);
                // Only a name the ComponentOperations does not already know produces a new Dynamic
                // source, and adding it marks this definition dirty.
                if (codeSource == null) {
                    codeSource = new CodeSourceImpl(name, CodeSource.Type.Dynamic);
                    addCodeSource(codeSource);
                }
            }
            return codeSource;
        }
    }
    
    @Override
    public void updateCodeSource(CodeSource codeSource) {
        // Changing a code source only marks this definition dirty. The source itself is written
        // when the ComponentOperations is saved.
        this.setDirty(true);
    }
    
    @Override
    public ExprDef lookupExprDef(OwnerType type, String path) {
        return null;
    }

    /**
     * Add a script operation definition to this definition object.
     */
    public void addOperation(OperationDefinitionImpl opDef) {
        synchronized (mLock) {
            // If this is the first time adding a script operation to this
            // definition, we need to create an empty set on which to store them.
            ComponentOperations compOps = fetchComponentOperations();
            // This is the first script operation and nothing was persisted, so an empty
            // ComponentOperations is created and cached.
            if (compOps == null) {
                compOps = createComponentOperations();
            }
            OperationDefinitionsImpl ops = compOps.getScriptOps();
            if (ops == null) {
                ops = new OperationDefinitionsImpl("ScriptMethods", getFullName() +
                                                          "Operations");
                ops.setDefScope(getDefScope());
                ops.setParent(compOps);
                compOps.setScriptOps(ops);
            }
            ops.addOperation(opDef);
            // The set is remembered here so that, if the softly held ComponentOperations is
            // collected and reloaded, populateScriptOperations puts the added operations back.
            mModifiedScriptOperationDefs = ops;
            setDirty(true);
        }
    }

    /**
     * Add a script method definition to this definition object.
     *
     * @see OperationDefinitionImpl
     */
    public OperationDefinitionImpl addScriptOperation(
        String id, String name, String returnType, LinkedHashMap<String, String> params,
        String body) {
        OperationDefinitionImpl opDef = new OperationDefinitionImpl(id, name, returnType, params, body);
        opDef.setDefScope(getDefScope());
        addOperation(opDef);
        return opDef;
    }

    /**
     * Add a script row method definition to this definition object.
     *
     * @see OperationDefinitionImpl
     */
    public OperationDefinitionImpl addScriptRowOperation(
        String id, String name, String returnType, LinkedHashMap<String, String> params,
        String body) {
        OperationDefinitionImpl opDef =  new OperationDefinitionImpl(id, name, returnType, params, body);
        opDef.setDefScope(getDefScope());
        addRowOperation(opDef);
        return opDef;
        }

    /**
     * Remove the script method definition from this definition object.
     *
     * @param opDef the definition of the script method to be removed.
     */
    public void removeOperation(OperationDefinitionImpl opDef) {
        synchronized (mLock) {
            ComponentOperations compOps = fetchComponentOperations();
            // if there are now script operations in this definition, then
            // remove the operation with opDef's name.
            OperationDefinitionsImpl ops = compOps.getScriptOps();
            if (ops != null) {
                // Removal is by id, not by object identity.
                ops.removeOperation(opDef.getId());
            }
            setDirty(true);
        }
    }

    /**
     * Load the Java operation and Java row operation definitions from the XML element.
     */
    protected void loadOperationDefinitions(DefElement xmlElement) {
        synchronized (mLock) {
            // A missing ClientInterface or ClientRowInterface section leaves the matching field
            // null. Only non-null sets get this scope and parent.
            mJavaOperationDefs =
                    OperationDefinitionsImpl.loadOperationDefinitionsFromXML("ClientInterface", xmlElement);
            if (mJavaOperationDefs != null) {
                mJavaOperationDefs.setDefScope(getDefScope());
                mJavaOperationDefs.setParent(this);
            }

            mJavaRowOperationDefs = OperationDefinitionsImpl.loadOperationDefinitionsFromXML("ClientRowInterface",
                                                                                          xmlElement);
            if (mJavaRowOperationDefs != null) {
                mJavaRowOperationDefs.setDefScope(getDefScope());
                mJavaRowOperationDefs.setParent(this);
            }
        }
    }

    /**
     * Adds Java operations to the shared ComponentOperations instance.
     * 
     * @param compOps the shared ComponentOperations instance
     */
    void populateJavaOperations(ComponentOperations compOps) {
        // A null argument is ignored without taking the lock.
        if (compOps == null)
            return;

        synchronized (mLock) {
            // Java operations
            compOps.setJavaOps(mJavaOperationDefs);
            compOps.setJavaRowOps(mJavaRowOperationDefs);
        }
    }
    
    /**
     * Clears the collection holding references to Script operations that were added
     * programmatically. Always call <em>after</em> writing out the changes.
     */
    void clearModifiedOperations() {
        synchronized (mLock) {
            mModifiedScriptOperationDefs = null;
            mModifiedScriptRowOperationDefs = null;
        }
    }

    /**
     * Adds Script operations that were added programmatically to the shared ComponentOperations.
     * 
     * @param compOps the shared ComponentOperations instance
     */
    void populateScriptOperations(ComponentOperations compOps) {
        // Persisted script operations are replaced only when operations were added in this
        // session. Otherwise the loaded ones stay.
        synchronized (mLock) {
            // Scripted operations
            if (mModifiedScriptOperationDefs != null)
                compOps.setScriptOps(mModifiedScriptOperationDefs);
            if (mModifiedScriptRowOperationDefs != null)
                compOps.setScriptRowOps(mModifiedScriptRowOperationDefs);
        }
    }

    /**
     * Adds the code sources that were added to this definition to the ComponentOperations.
     *
     * @param ops the shared ComponentOperations instance
     */
    private void populateCodeSources(ComponentOperations ops) {
        synchronized (mLock) {
            // CodeSources
            if (mModifiedCodeSources != null)
                ops.setCodeSources(mModifiedCodeSources);
        }
    }
    
    private boolean requiresNewComponentOperations() {
        synchronized (mLock) {
            // True while anything added in memory would be lost without a ComponentOperations to
            // hold it. This includes code sources still waiting for resolveDefObject.
            return mModifiedScriptOperationDefs != null ||
                   mModifiedScriptRowOperationDefs != null ||
                   mModifiedCodeSources != null ||
                   mTempCodeSources != null;
        }
    }

    /**
     * Merges the code sources of the given ComponentOperations instance into this definition.
     * 
     * @param compOps the ComponentOperations instance whose code sources are merged
     */
    void mergeComponentOperations(ComponentOperations compOps) {
        // Each code source goes through addCodeSource, so merging marks this definition dirty and
        // may create a ComponentOperations.
        if (compOps == null)
            return;
    
        // CodeSources
        List<CodeSourceImpl> codeSources = compOps.getCodeSources();
        if (codeSources != null) {
            for (CodeSourceImpl codeSource : codeSources)
                addCodeSource(codeSource);
        }
    }

    /**
     * Loads the persisted ComponentOperations instance and merges in Java operations.
     * 
     * @return a new or the loaded ComponentOperations instance; null if none was loaded
     *         and no Java operations need to be added
     */
    private ComponentOperations loadComponentOperations() {
        // Attempt to load the persisted component operations
        String parentName = this.getFullName();
        // The persisted name is the full name plus a suffix. For example, "app.DeptView" becomes
        // "app.DeptViewOperations". It is looked up without the definition cache, so the soft
        // reference here is the only holder.
        String fullName = parentName + "Operations";
        ComponentOperations compOps = ComponentOperations.findDefObjectNoCache(fullName);
        synchronized (mLock) {
            // Java operations from the XML must always appear. If any exist and nothing was
            // persisted, a fresh instance is created to carry them.
            if ((mJavaOperationDefs != null) || (mJavaRowOperationDefs != null)) {
               if (compOps == null)
                   compOps = createComponentOperations();
               populateJavaOperations(compOps);
           }

           // Returns null only when nothing was persisted and the XML declared no Java operations.
           if (compOps != null)
               compOps.setOwner(this);

           return compOps;
       }
    }

    /**
     * Creates a new ComponentOperations instance for this definition, populated with its Java operations,
     * script operations and code sources, and caches it.
     *
     * @return the new ComponentOperations instance
     */
    ComponentOperations createComponentOperations() {
        synchronized (mLock) {
            // Besides building the instance, this caches it and sets mHasComponentOperations to
            // true. Callers rely on that side effect.
            ComponentOperations compOps = new ComponentOperations(getDefScope());
            compOps.setFullName(getFullName() + "Operations");
            compOps.setOwner(this);
            populateJavaOperations(compOps);
            populateScriptOperations(compOps);
            populateCodeSources(compOps);

            mComponentOperations = new ScopeCachedSoftReference<ComponentOperations>(compOps, this);
            mHasComponentOperations = true;

            return compOps;
        }
    }

    /**
     * Returns the cached ComponentOperations, loading or rebuilding it as needed.
     * mHasComponentOperations is three-state: null means not yet looked up, false means none
     * exists, and true means one exists but its soft reference may have been cleared.
     */
    ComponentOperations fetchComponentOperations() {
        synchronized (mLock) {
            // The first lookup loads the persisted instance and overlays what was added in memory.
            // The order is Java operations, then script operations, then code sources.
            if (mHasComponentOperations == null) {
                ComponentOperations compOps = loadComponentOperations();
                if (compOps == null)
                    mHasComponentOperations = false;
                else {
                    mHasComponentOperations = true;
                    populateJavaOperations(compOps);
                    populateScriptOperations(compOps);
                    populateCodeSources(compOps);
                    mComponentOperations = new ScopeCachedSoftReference<ComponentOperations>(compOps, this);
                }
            }
            
            // This unboxing is safe because the block above replaced null with true or false.
            if (mHasComponentOperations) {
                ComponentOperations compOps = mComponentOperations.get();
                // The soft reference was cleared by the garbage collector. The instance is
                // reloaded, or rebuilt if nothing was persisted, and the in-memory additions are
                // applied again, because the mModified fields still hold them.
                if (compOps == null) {
                    compOps = loadComponentOperations();
                    if (compOps == null)
                        compOps = createComponentOperations();
                    compOps.setOwner(this);
                    populateJavaOperations(compOps);
                    populateScriptOperations(compOps);
                    populateCodeSources(compOps);
                    mComponentOperations = new ScopeCachedSoftReference<ComponentOperations>(compOps, this);                    
                }
                return compOps;
            }
            else {
                // Nothing is persisted or declared, but in-memory additions need a holder.
                // Otherwise null is returned and the false flag is kept.
                if (requiresNewComponentOperations()) {
                    return createComponentOperations();
                }
            }
        }
        return null;
    }

    /**
     * Load this definition object from its XML representation.
     */
    @Override
    public void loadXMLContentsNoResolve(DefElement xmlElement, String fullName) {
        loadFromXML(xmlElement, this);
    }

    @Override
    public void writeChildren(DefWriter writer) {
        // The Java operation definitions go into this definition's own XML. The
        // ComponentOperations is saved as a separate definition.
        super.writeChildren(writer);
        synchronized (mLock) {
            OperationDefinitionsImpl opDefs = getJavaOperationDefinitions();
            if (opDefs != null)
                opDefs.writeObject(writer);

            opDefs = getJavaRowOperationDefinitions();
            if (opDefs != null)
                opDefs.writeObject(writer);

            ComponentOperations compOps = fetchComponentOperations();
            if (compOps != null) {
                compOps.writeXMLContents();
                compOps.saveXMLContents();
                // The modified sets are cleared only after they have been written. Clearing them
                // earlier would lose the additions on the next reload.
                clearModifiedOperations();
                // Force the component operations to be loaded again on next fetch
                mHasComponentOperations = null;
            }
        }
    }

    @Override
    public void writeContents(DefWriter writer) {
        super.writeContents(writer);
        // The Extends attribute is written only when a base definition with a full name exists.
        DefinitionObject baseDef = getBaseDefObject();
        if (baseDef != null) {
            String baseDefName = baseDef.getFullName();
            if (baseDefName != null)
                writer.writeString("Extends", baseDefName);
        }

        // MsgBundleClass
        Class bundleClass = getMessageBundleClass();
        if (bundleClass != null)
            writer.writeString("MsgBundleClass", bundleClass.getName());

        // ComponentClass
        Class componentClass = getComponentClass();
        // The component class is written only when it differs from the base class, because the
        // base class is the default that getComponentClass falls back to.
        if (componentClass != null && !getBaseComponentClass().equals(componentClass))
            writer.writeString("ComponentClass", componentClass.getName());
        String interfaceName = getComponentInterfaceName();
        if (interfaceName != null)
            writer.writeString("ComponentInterface", interfaceName);
        String proxyName = getClientProxyClassName();
        if (proxyName != null)
            writer.writeString("ClientProxyName", proxyName);
        
    }

    /**
     * Return the ROW definitions.
     */
    public OperationDefinitionsImpl getRowOperationDefinitions() {
        synchronized (mLock) {
            ComponentOperations compOps = fetchComponentOperations();
            if (compOps != null)
                return compOps.getRowOperations();
            else
                return null;
        }
    }

    /**
     * Return a copy of mJavaRowOperationDefs which contains the Java Row operation definitions specified in the XML definition.
     */
    OperationDefinitionsImpl getJavaRowOperationDefinitions() {
        synchronized (mLock) {
            // Returns a clone, so callers cannot change the definitions read from the XML.
            return (mJavaRowOperationDefs == null) ? null : mJavaRowOperationDefs.clone();
        }
    }

    /**
     * Get row operation for a given name - can include method calls a class implementation.
     */
    public OperationDefinitionImpl lookupRowOperationDefinition(String id) {
        synchronized (mLock) {
            ComponentOperations compOps = fetchComponentOperations();
            if (compOps == null)
                return null;
            else
                return compOps.lookupOperationDefinition(id);
        }
    }

    /**
     * Get row operation for a given name - can include method calls a class implementation.
     */
    public OperationDefinitionImpl findRowOperationDefinition(String id) {
        synchronized (mLock) {
            ComponentOperations compOps = fetchComponentOperations();
            // With no ComponentOperations this returns null instead of throwing. An unknown id
            // throws only when a ComponentOperations exists.
            if (compOps == null)
                return null;

            OperationDefinitionImpl ret = compOps.lookupOperationDefinition(id);

            if (ret == null)
                throw new NoDefException(81, id, getName());
            return ret;
        }
    }

    /**
     * Add row implementation operation script.
     */
    public void addRowOperation(OperationDefinitionImpl opDef) {
        synchronized (mLock) {
            // If this is the first time adding a script operation to this
            // definition, we need to create an empty set on which to store them.
            ComponentOperations compOps = fetchComponentOperations();
            if (compOps == null) {
                compOps = createComponentOperations();
            }
            OperationDefinitionsImpl ops = compOps.getScriptRowOps();
            if (ops == null) {
                ops = new OperationDefinitionsImpl("RowScriptMethods", getFullName() +
                                                          "RowOperations");
                ops.setDefScope(getDefScope());
                ops.setParent(compOps);
                compOps.setScriptRowOps(ops);
            }
            ops.addOperation(opDef);
            // Kept for the same reason as in addOperation: a reload after the soft reference is
            // cleared puts the added row operations back through populateScriptOperations.
            mModifiedScriptRowOperationDefs = ops;
            setDirty(true);
        }
    }

    /**
     * Add a script row method definition to this definition object.
     *
     * @see OperationDefinitionImpl
     */
    public OperationDefinitionImpl addRowScriptOperation(
        String id, String name, String returnType, LinkedHashMap<String, String> params,
        String body) {
        OperationDefinitionImpl opDef =  new OperationDefinitionImpl(id, name, returnType, params, body);
        opDef.setDefScope(getDefScope());
        addRowOperation(opDef);
        return opDef;
    }

    /**
     * Remove the script method definition from this definition object.
     *
     * @param opDef the definition of the script method to be removed.
     */
    public void removeRowOperation(OperationDefinitionImpl opDef) {
        synchronized (mLock) {
            ComponentOperations compOps = fetchComponentOperations();
            // if there are now script operations in this definition, then
            // remove the operation with opDef's name.
            OperationDefinitionsImpl ops = compOps.getScriptRowOps();
            if (ops != null) {
                ops.removeOperation(opDef.getId());
            }
            setDirty(true);
        }
    }

    private void addCodeSource(CodeSourceImpl codeSource) {
        synchronized (mLock) {
            ComponentOperations ops = fetchComponentOperations();
            if (ops == null)
                ops = createComponentOperations();
            // The returned map is kept so that populateCodeSources can reapply all added sources
            // to a reloaded instance.
            mModifiedCodeSources = ops.addCodeSource(codeSource);
            setDirty(true);
        }
    }

    /**
     * Fetches the binding annotation descriptor for this composite definition (if it has one),
     * or null otherwise.
     */
    ViewAnnotations fetchAnnotationDef() {
        synchronized (mLock) {
            ViewAnnotations annotDef = null;
    
            // This uses the same three-state scheme as fetchComponentOperations. TRUE with a
            // cleared soft reference drops back to null, which forces a reload below.
            if (mHasAnnotDef == Boolean.TRUE) {
                annotDef = mAnnotationDef.get();
                if (annotDef != null)
                    return annotDef;
                mHasAnnotDef = null;
            }
    
            if (mHasAnnotDef == null) {
                annotDef = loadAnnotationDef();
                // A failed lookup is remembered as FALSE, so later calls do not retry it.
                if (annotDef == null)
                    mHasAnnotDef = Boolean.FALSE;
                else {
                    mAnnotationDef = new SoftReference<ViewAnnotations>(annotDef);
                    mHasAnnotDef = Boolean.TRUE;
                }
            }
    
            return annotDef;
        }
    }

    private ViewAnnotations loadAnnotationDef() {
        String parentName = this.getFullName();
        // The annotation definition is found by the full name plus "_Annotations". For example,
        // "app.DeptView" becomes "app.DeptView_Annotations".
        String fullName = parentName + "_Annotations";
        ViewAnnotations annotDef = null;
    
        try {
            annotDef = ViewAnnotations.findDefObject(fullName);
            // After the definition is taken out of the manager cache, the soft reference in this
            // object is what holds it.
            if (annotDef != null) {
                // Remove the loaded definition from the meta object cache of its scope
                if (annotDef.getDefScope() == DefinitionObject.DEF_SCOPE_SITE)
                    MetaObjectManager.removeSiteMetaObject(fullName);
                else if (annotDef.getDefScope() == DefinitionObject.DEF_SCOPE_SESSION)
                    MetaObjectManager.removeSessionMetaObject(fullName);
                else
                    MetaObjectManager.removeMetaObject(fullName);
            }
        }
        catch (NoDefException nde) {
            // no annotation definition to load
            annotDef = null;
        }
        // Returns null both when the lookup finds nothing and when it throws NoDefException.
        return annotDef;
    }
}
