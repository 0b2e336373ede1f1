/*
 * Keeps the personalization layer that sits over a static definition object. It holds three kinds
 * of content: a variable manager chained to the static definition's manager, a list and name map
 * of personalized variables, and operations. Operations come either from a "ClientInterface" XML
 * element or from a separately persisted operations object named after this object's full name
 * plus "Operations", which is loaded lazily and held through a soft reference. Most accessors and
 * mutators first hand off to the edit object when one exists, so reads and edits land on the edit
 * copy. writeChildren compares this object with its original, writes only what changed and saves
 * dirty operations as their own document. diffChildren and applyDiffChildren exchange the three
 * kinds of child changes under the keys "Variable", "PDefVariable" and "PDefOperationDefinitions".
 */
package oracle.jbo.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.jbo.CodeSource;
import oracle.jbo.ComponentOperationsManager;
import oracle.jbo.ExprDef;
import oracle.jbo.NoDefException;
import oracle.jbo.Variable;
import oracle.jbo.VariableManager;
import oracle.jbo.VariableManagerOwner;
import oracle.jbo.VariableManagerOwnerBase;
import oracle.jbo.VariableValueManager;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.OwnerType;
import oracle.jbo.common.ResourceBundleDef;
import oracle.jbo.common.ResourceBundleOwner;
import oracle.jbo.common.VariableImpl;
import oracle.jbo.common.VariableValueManagerImpl;
import oracle.jbo.mom.DefinitionObject;
import oracle.jbo.mom.DiffChildrenMerge;
import oracle.jbo.mom.DiffMergeable;
import oracle.jbo.mom.DiffResolver;
import oracle.jbo.mom.DifferChildren;
import oracle.jbo.mom.DifferDetails;
import oracle.jbo.mom.PersistableDefObject;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

/**
 * Serves as the shared base for personalization objects that own variables, resource bundle
 * lookups and component operations on behalf of a static definition.
 */
public abstract class PDefComponentObjectBase extends PersMetaObject
    implements VariableManagerOwner, ResourceBundleOwner, ComponentOperationsManager
{
    /**
     * Null means this layer declares no variables of its own. It is filled either by
     * ensureVariableManager, with the static definition's manager as its parent, or by
     * setVariableManager.
     */
    private VariableValueManager       mVariableManager = null;
    /**
     * Keeps insertion order for writing and applying. It is created together with the map below in
     * addPersVar, and both stay null until the first personalized variable is added.
     */
    private ArrayList<PDefVariable>    mPersonalizedVars = null;
    /**
     * Indexes the same PDefVariable objects as the list, by name. removePersonalizedVariable
     * removes from both so the two stay in step.
     */
    private HashMap<String, PDefVariable>      mPersonalizedVarsMap = null;
    /**
     * Is set only when XML containing a "ClientInterface" element is loaded.
     * populateComponentOperations hands it to every operations object this class loads or creates.
     */
    private OperationDefinitionsImpl        mJavaOperationDefs = null;

    /**
     * Holds the operations object currently being edited. getComponentOperationsEdit and the merge
     * callbacks set it, and writeChildren clears it after a save.
     */
    private PDefComponentOperations  mComponentOperationsEdit;
    /**
     * The soft reference can be cleared by the collector. getComponentOperations reloads the
     * object when get() returns null.
     */
    ScopeCachedSoftReference<PDefComponentOperations> mComponentOperations = null;
    /**
     * Works as a three-state flag. Null means no lookup has been done yet, false means no
     * operations object exists, and true means mComponentOperations has been set. It is reset to
     * null after a save to force a reload.
     */
    private java.lang.Boolean                                mHasComponentOperations = null;

    public PDefComponentObjectBase()
    {
      super();
    }

    public PDefComponentObjectBase(DefinitionObject staticDef)
    {
        super(staticDef);
    }
    /**
     * Returns true if either this layer has a manager or the static definition reports variables.
     * So a personalization with no own variables still answers true for a static definition that
     * has some.
     */
    @Override
    public boolean hasVariables()
    {
        PDefComponentObjectBase pEdit = (PDefComponentObjectBase) getEditObject();
        if (pEdit != null)
            return pEdit.hasVariables();
        if (mVariableManager != null)
            return true;

        DefObject sdef = (DefObject)getStaticDef();
        if ((sdef != null) && sdef.hasVariables())
            return true;
        return false;
    }

    /**
     * Unlike ensureVariableManager, this returns only this layer's manager and may return null
     * even when the static definition has variables.
     */
    @Override
    public VariableValueManager getVariableManager()
    {
        PDefComponentObjectBase pEdit = (PDefComponentObjectBase) getEditObject();
        if (pEdit != null)
            return pEdit.getVariableManager();
        return mVariableManager;
    }

    protected void setVariableManager(VariableValueManager mgr)
    {
        PDefComponentObjectBase pEdit = (PDefComponentObjectBase) getEditObject();
        if (pEdit != null)
            pEdit.setVariableManager(mgr);
        else
            mVariableManager = mgr;
    }
  
    /**
     * This object, not the owner argument, becomes the manager's owner. The parents array is
     * passed through unchanged.
     */
    VariableValueManager createVariableValueManager(VariableManagerOwnerBase owner, VariableManager[] varMgrParents)
    {
      return new VariableValueManagerImpl(this,varMgrParents);
    }

    /**
     * On first call, the static definition's manager is ensured as well, so both layers end up
     * with managers. Later calls return the stored instance.
     */
    @Override
    public VariableValueManager ensureVariableManager()
    {
        PDefComponentObjectBase pEdit = (PDefComponentObjectBase) getEditObject();
        if (pEdit != null)
            return pEdit.ensureVariableManager();
        if (mVariableManager == null)
        {
            VariableValueManager parentVarMgr = null;
            DefObject sdef = (DefObject)getStaticDef();
            if (sdef != null)
                parentVarMgr = sdef.ensureVariableManager();
            // The parent array always has one element. It holds null when there is no static
            // definition.
            mVariableManager =
              createVariableValueManager(this,
                                         new VariableValueManager[]{(parentVarMgr)});
        }
        return mVariableManager;
    }

    /**
     * This method and the two below read from the static definition, so a personalization without
     * one returns null for each.
     */
    public Class getMessageBundleClass()
    {
      MetaObject mo = (MetaObject) getStaticDef();
      return (mo != null) ? mo.getMessageBundleClass() : null;
    }

    public ResourceBundleDef getResourceBundleDef()
    {
        MetaObject mo = (MetaObject) getStaticDef();
        return (mo != null) ? mo.getResourceBundleDef() : null;
    }

    public String getResourcePrefix()
    {
        MetaObject mo = (MetaObject) getStaticDef();
        return (mo != null) ? mo.getResourcePrefix() : null;
    }

    /**
     * Returns the live list rather than a copy. It is null until the first personalized variable
     * is added.
     */
    public ArrayList getPersonalizedVariables()
    {
        PDefComponentObjectBase pEdit = (PDefComponentObjectBase) getEditObject();
        if (pEdit != null)
            return pEdit.getPersonalizedVariables();
        return mPersonalizedVars;
    }

    /**
     * Lookup only: returns null both when the name is absent and when no personalized variable was
     * ever added. It never creates an entry.
     */
    public PDefVariable lookupPersonalizedVariable(String varName)
    {
        PDefComponentObjectBase pEdit = (PDefComponentObjectBase) getEditObject();
        if (pEdit != null)
            return pEdit.lookupPersonalizedVariable(varName);

        PDefVariable pVar = null;

        if (mPersonalizedVarsMap != null)
            pVar = mPersonalizedVarsMap.get(varName);

        return pVar;
    }

    /**
     * The map is keyed by getName(), so the name must already be set. personalizeVariable sets it
     * before calling here, and the merge updateChild removes the old entry before re-adding.
     */
    void addPersVar(PDefVariable pVar)
    {
        if (mPersonalizedVarsMap == null)
        {
            // The sizes are only initial capacities. Both collections grow as needed.
            mPersonalizedVars = new ArrayList<PDefVariable>(10);
            mPersonalizedVarsMap = new HashMap<String, PDefVariable>(20);
        }
        mPersonalizedVars.add(pVar);
        mPersonalizedVarsMap.put(pVar.getName(), pVar);
    }

    /**
     * Does nothing when no operations object exists; it does not create one.
     */
    public void personalizeOperations(ComponentOperations operDef)
    {
        PDefComponentOperations pdef = getComponentOperations();
        if (pdef == null)
          return;
        pdef.personalize(operDef);
    }

    /**
     * Works as get-or-create. Calling it twice with "x" returns the same PDefVariable, because the
     * second call finds it in the map. checkEditable runs before the handoff to the edit object.
     */
    public PDefVariable personalizeVariable(String varName)
    {
        checkEditable();
        PDefComponentObjectBase pEdit = (PDefComponentObjectBase) getEditObject();
        if (pEdit != null)
            return pEdit.personalizeVariable(varName);

        PDefVariable pVar = null;

        if (mPersonalizedVarsMap != null)
            pVar = mPersonalizedVarsMap.get(varName);

        if (pVar == null)
        {
            pVar = new PDefVariable();
            pVar.setName(varName);
            addPersVar(pVar);
        }
        return pVar;
    }

    /**
     * Removes the entry from both list and map. It throws NoDefException, with the variable and
     * component names, when the name is absent or nothing was ever personalized.
     */
    public void removePersonalizedVariable(String varName)
    {
        checkEditable();

        PDefRow pEdit = (PDefRow) getEditObject();
        if (pEdit != null)
        {
            pEdit.removePersonalizedVariable(varName);
            return;
        }
        else
        {
            PDefVariable pVar;
            if ((mPersonalizedVarsMap != null) &&
                ((pVar = mPersonalizedVarsMap.get(varName)) != null))
            {
                mPersonalizedVars.remove(pVar);
                mPersonalizedVarsMap.remove(varName);
                return;
            }
        }
        // Is reached only when neither the edit object nor the local map handled the name.
        throw new NoDefException(332, varName, getName());
    }

    /**
     * Copies of the declared variables are added to the target first, so the personalization loop
     * below can find them by name and the static definition's own variables stay as they are.
     */
    void applyVariables(VariableManagerOwner vo)
    {
        VariableValueManager varMgr = getVariableManager();
        if (varMgr != null)
        {
            Variable[] vars = varMgr.getVariables();
            if ((vars != null) && (vars.length > 0))
            {
                // Each variable is cast to VariableImpl to clone it, so a manager holding any
                // other Variable type fails here with a ClassCastException.
                for (Variable var : vars)
                    vo.ensureVariableManager().addVariable((Variable)((VariableImpl)var).clone());
            }
        }
        if (mPersonalizedVars != null)
        {
            // The lookup goes through vo's manager, so each personalization is applied to the
            // copies just added there. ensureVariableManager returns the same manager on every
            // pass after the first.
            for (int j = 0; j < mPersonalizedVars.size(); j++)
            {
                PDefVariable pVar = mPersonalizedVars.get(j);
                Variable var = vo.ensureVariableManager().findVariable(pVar.getName());
                pVar.applyPersonalization(var);
            }
        }
    }

    /**
     * Operations from the operations object take precedence. The Java operation definitions are
     * consulted only when no operations object exists, not as a fallback when the id is missing
     * from it.
     */
    public OperationDefinitionImpl lookupOperationDefinition(String id)
    {
        PDefComponentOperations compOps = getComponentOperations();
        if (compOps != null)
          return compOps.lookupOperationDefinition(id);

        if (mJavaOperationDefs != null)
          return mJavaOperationDefs.lookupOperationDefinition(id);

        return null;
    }

    /**
     * Same as lookupOperationDefinition, but a missing id raises NoDefException with the id and
     * this object's name.
     */
    public OperationDefinitionImpl findOperationDefinition(String id)
    {
        OperationDefinitionImpl ret = lookupOperationDefinition(id);
        if (ret == null)
          throw new NoDefException(81, id, getName());
        return ret;
    }

    private PDefComponentOperations loadComponentOperations()
    {
        String parentName = getFullName();
        // For example, full name "model.EmpView" gives "model.EmpViewOperations". The owner and
        // Java operations are attached before the object is returned.
        String fullName = parentName + "Operations";
        PDefComponentOperations compOps = (PDefComponentOperations)
                                 MetaObjectManager.getSingleton().
                                   findPersDefObject(fullName, 291,
                                                     PDefComponentOperations.class, true);
        if (compOps != null)
        {
          compOps.setOwner(this);
          populateComponentOperations(compOps);
          if ((compOps.getDefScope() == DefinitionObject.DEF_SCOPE_PERS) &&
              compOps.getDefManager().isPersDefSupported())
          {
            // persistable operations in this scope are not kept in the cache
            MetaObjectManager.removePersMetaObject(fullName);
          }
        }
        return compOps;
    }

    /**
     * Drops only the edit reference. The soft-cached operations and the flag are left as they are.
     */
    void clearModifiedOperations()
    {
      mComponentOperationsEdit = null;
    }

    public boolean hasPersonalizedComponentOperations()
    {
        return getComponentOperations() != null;
    }

    /**
     * Is called whenever an operations object is loaded, created or handed out for editing, so the
     * current instance always carries the Java operations.
     */
    void populateComponentOperations(PDefComponentOperations compOps)
    {
        compOps.setJavaOps(mJavaOperationDefs);
    }

    /**
     * Returns the operations object's definitions when one exists, otherwise the definitions
     * loaded from XML, which may be null.
     */
    public OperationDefinitionsImpl getOperationDefinitions()
    {
      PDefComponentOperations compOps = getComponentOperations();
      if (compOps != null)
            return compOps.getOperations();
      return mJavaOperationDefs;
    }

    private void setJavaOperationDefinitions(OperationDefinitionsImpl ops)
    {
      mJavaOperationDefs = ops;
    }

    private OperationDefinitionsImpl getJavaOperationDefinitions()
    {
      return mJavaOperationDefs;
    }
    /**
     * Reads the script operations from getComponentOperations(), so an operations object must
     * exist before this is called.
     */
    OperationDefinitionsImpl getScriptOperationDefinitions(OperationDefinitionsImpl ops)
    {
      return getComponentOperations().getScriptOps();
    }

    /**
     * Works in this order: hand off to the edit object, return the stored edit copy, load through
     * getComponentOperations, or, when create is true and nothing exists, build an empty one. With
     * create false and no operations, it returns null.
     */
    PDefComponentOperations getComponentOperationsEdit(boolean create)
    {
      PDefComponentObjectBase pEdit = (PDefComponentObjectBase) getEditObject();
      if (pEdit != null)
        return pEdit.getComponentOperationsEdit(create);
      if (mComponentOperationsEdit != null)
            return (mComponentOperationsEdit.getEditObject() != null) ?
              (PDefComponentOperations)mComponentOperationsEdit.getEditObject() : mComponentOperationsEdit;
      PDefComponentOperations compOps = getComponentOperations();
      if ((compOps == null) && create)
      {
        checkEditable();
        compOps = new PDefComponentOperations();
        compOps.setFullName(getFullName() + "Operations");
        compOps.setOwner(this);
        populateComponentOperations(compOps);
        // Setting both the reference and the flag makes getComponentOperations return this new
        // object instead of trying a load that would find nothing.
        mComponentOperations = new ScopeCachedSoftReference<PDefComponentOperations>(compOps, this);
        mHasComponentOperations = true;
      }
      if (compOps != null)
      {
        // An existing object is marked editable, reattached to this owner and remembered as the
        // edit copy. Its own edit object is returned when it has one.
        compOps.setEditable(true);
        compOps.setOwner(this);
        populateComponentOperations(compOps);
        mComponentOperationsEdit = compOps;
        return (compOps.getEditObject() != null) ? (PDefComponentOperations)compOps.getEditObject() : compOps;
      }
      return null;
    }

    /**
     * The first call loads the object and records the result in the flag. Later calls with the
     * flag false return null without touching the manager. With the flag true, the soft reference
     * is read and the object is reloaded if it was collected.
     */
    PDefComponentOperations getComponentOperations()
    {
      PDefComponentObjectBase pEdit = (PDefComponentObjectBase) getEditObject();
      if (pEdit != null)
            return pEdit.getComponentOperations();
        
      PDefComponentOperations compOps = null;
        
      if (mHasComponentOperations == null)
      {
        compOps = loadComponentOperations();
        if (compOps == null)
          mHasComponentOperations = false;
        else
        {
          mHasComponentOperations = true;
          mComponentOperations = new ScopeCachedSoftReference<PDefComponentOperations>(compOps, this);
        }
      }
      if (mHasComponentOperations)
      {
        compOps = mComponentOperations.get();
        if (compOps == null)
        {
          compOps = loadComponentOperations();
          // After a collection, the freshly loaded instance replaces the old reference.
          mComponentOperations = new ScopeCachedSoftReference<PDefComponentOperations>(compOps, this);
        }
        return (compOps.getEditObject() != null) ? (PDefComponentOperations)compOps.getEditObject() : compOps;
      }
      return null;
    }

    /**
     * Adds the definition as a script operation, creating the operations object if needed, and
     * marks this object dirty so writeChildren saves the change.
     */
    public void addOperation(OperationDefinitionImpl opDef)
    {
      checkEditable();
      PDefComponentObjectBase pEdit = (PDefComponentObjectBase) getEditObject();
      if (pEdit != null)
            pEdit.addOperation(opDef);
      else
      {
        getComponentOperationsEdit(true).addScriptOp(opDef);
        setDirty(true);
      }
    }

    /**
     * The new operation takes this object's definition scope and is then added through
     * addOperation, which again checks that the object is editable.
     */
    public OperationDefinitionImpl addScriptOperation(String id, String name, String returnType, LinkedHashMap<String,String> params,
                                                      String body)
    {
      checkEditable();
      PDefComponentObjectBase pEdit = (PDefComponentObjectBase) getEditObject();
      if (pEdit != null)
        return pEdit.addScriptOperation(id, name, returnType, params, body);

      OperationDefinitionImpl opDef = new OperationDefinitionImpl(id, name, returnType, params, body);
      opDef.setDefScope(getDefScope());
      addOperation(opDef);
      return opDef;
    }

    /**
     * Builds an operations object even for a removal if none exists. The dirty flag is set only
     * when removeScriptOp actually returns a removed entry.
     */
    public void removeOperation(String opId)
    {
      checkEditable();
      PDefComponentObjectBase pEdit = (PDefComponentObjectBase) getEditObject();
      if (pEdit != null)
      {
        pEdit.removeOperation(opId);
      }
      else
      {
        if (getComponentOperationsEdit(true).removeScriptOp(opId) != null)
            setDirty(true);
      }
    }

    /**
     * pDef is instantiated only when the XML holds at least one Variable, PDefVariable or
     * "ClientInterface" child. With none of these and a null pDef, null is returned.
     * loadXMLContents passes this, so no new instance is created on that path.
     */
    static PDefComponentObjectBase loadXMLComponentObjectContents(PDefComponentObjectBase pDef,
                                                        DefElement xmlElement,
                                                        Class pDefClass)
    {
        ArrayList dynChildren = xmlElement.getSimilarChildrenList("Variable");

        if ((dynChildren != null) && (dynChildren.size() > 0))
        {
          // Declared variables go into ensureVariableManager(), so the loaded manager is chained
          // to the static definition's manager.
          if (pDef == null)
              pDef = (PDefRow)JBOClass.newInstance(pDefClass);
          ((VariableValueManagerImpl)pDef.ensureVariableManager()).loadFromXML(
                (DefElement[])dynChildren.toArray(new DefElement[dynChildren.size()]));
        }

        dynChildren = xmlElement.getSimilarChildrenList("PDefVariable");
        if ((dynChildren != null) && (dynChildren.size() > 0))
        {
          if (pDef == null)
              pDef = (PDefRow)JBOClass.newInstance(pDefClass);

          for (int j = 0; j < dynChildren.size(); j++)
          {
            DefElement childElem = (DefElement)dynChildren.get(j);
            PDefVariable pVar = new PDefVariable();
            pVar.loadXMLContents(childElem, null);
            pDef.addPersVar(pVar);
          }
        }

        OperationDefinitionsImpl opers =
                  OperationDefinitionsImpl.loadOperationDefinitionsFromXML("ClientInterface", xmlElement);
        if (opers != null)
        {
          if (pDef == null)
              pDef = (PDefRow)JBOClass.newInstance(pDefClass);
          // Gives the operations the same scope as pDef and makes pDef their parent before storing
          // them as the Java operation definitions.
          opers.setDefScope(pDef.getDefScope());
          opers.setParent(pDef);
          pDef.setJavaOperationDefinitions(opers);
        }
        return pDef;
      }
    
    /** Reads back the variables, personalized variables and operations that writeChildren wrote. */
    @Override
    public void loadXMLContents(DefElement xmlElement, String fullName)
    {
        super.loadXMLContents(xmlElement, fullName);
        loadXMLComponentObjectContents(this, xmlElement, getClass());
    }

    /**
     * The original object is made non-editable while the write runs, and the finally block
     * restores its earlier setting even if writing throws.
     */
    @Override
    public void writeChildren(DefWriter jos)
    {
        checkEditable();
        PDefComponentObjectBase pEdit = (PDefComponentObjectBase) getEditObject();
        if (pEdit != null)
        {
            pEdit.writeChildren(jos);
            return;
        }
        super.writeChildren(jos);
        PDefComponentObjectBase origObject = (PDefComponentObjectBase)getOrigObject();

        boolean oldEditable = true;
        try
        {
            if (origObject != null)
            {
                oldEditable = origObject.isEditable();
                origObject.setEditable(false);
            }
            VariableValueManager varMgr = getVariableManager();
            VariableValueManager origVarMgr = (origObject != null) ? origObject.getVariableManager() : null;
            Variable vars[] =
                (varMgr != null)
                ? varMgr.getDeclaredVariables(): null;
            Variable origVars[] =
                (origVarMgr != null)
                ? origVarMgr.getDeclaredVariables(): null;

            // Declared variables and personalized variables are each compared against the
            // original's lists, so updateChildrenList can emit only what differs.
            updateChildrenList(jos,
                vars != null ? Arrays.asList(vars) :null,
                origVars != null ? Arrays.asList(origVars): null,
                false,true,false);

            // Reads the original's field directly, bypassing the edit-object handoff of
            // getPersonalizedVariables.
            ArrayList origPersVars = (origObject == null) ? null : origObject.mPersonalizedVars;
            updateChildrenList(jos, mPersonalizedVars, origPersVars, false, true, false);

            // Java Operations
            OperationDefinitionsImpl opDefs = getJavaOperationDefinitions();
            // The Java operations are written as a whole, with no comparison against the original.
            if (opDefs != null)
               opDefs.writeObject(jos);

            PDefComponentOperations compOps = getComponentOperationsEdit(false);
            if ((compOps != null) && compOps.isDirty())
            {
                // save the modified component operations separately
                compOps.writeXMLContents();
                compOps.saveXMLContents();
                // After saving, the edit reference is cleared and the flag reset, so the next
                // getComponentOperations call loads the saved document again.
                clearModifiedOperations();
                mHasComponentOperations = null;
            }
        } finally
        {
            if (origObject != null)
                origObject.setEditable(oldEditable);
        }
    }

    /**
     * The version is written after the parent's contents.
     */
    @Override
    public void writeContents(DefWriter jos)
    {
      super.writeContents(jos);
      writeVersion(jos);
    }

    /**
     * Also carries the key over to the operations object, but only when both this object and the
     * tip have one.
     */
    @Override
    public void updateMdsKeyFromTip(PersistableDefObject tipObj)
    {
        super.updateMdsKeyFromTip(tipObj);
        PDefComponentOperations ops = getComponentOperations();
        PDefComponentOperations tipOps = ((PDefComponentObjectBase)tipObj).getComponentOperations();
        if (ops != null && tipOps != null)
            ops.updateMdsKeyFromTip(tipOps);
    }

    /**
     * Compares only the managers' declared variables. Either list is null when its manager or
     * array is null. Results are stored under "Variable", the key applyDiffChildren reads.
     */
    DifferDetails diffChildrenVariables(DiffMergeable docDef, DiffMergeable orgDef,
                                        DifferDetails difDetails)
    {
        List editVars = null;
        List orgVars = null;

        VariableValueManager editMgr = getVariableManager();
        VariableValueManager orgMgr = (orgDef == null) ? null :
            ((PDefComponentObjectBase)orgDef).getVariableManager();

        if (orgMgr != null)
        {
          Variable[] varArr = orgMgr.getDeclaredVariables();
          if (varArr != null)
            orgVars = Arrays.asList(varArr);
        }
        if (editMgr != null)
        {
          Variable[] varArr = editMgr.getDeclaredVariables();
          if (varArr != null)
            editVars = Arrays.asList(varArr);
        }
        // Get the variables diffs
        difDetails = DifferChildren.diffChildrenList(docDef, this,
            "Variable",editVars, orgVars,difDetails);
        return difDetails;
    }

    /**
     * Compares the personalized variable lists of both sides under the "PDefVariable" key.
     */
    DifferDetails diffChildrenPDefVariables(DiffMergeable docDef, DiffMergeable orgDef,
                                        DifferDetails difDetails)
    {
       PDefComponentObjectBase orgObj = (PDefComponentObjectBase) orgDef;
       // get the personalized variables
       ArrayList editPVars =  getPersonalizedVariables();
       ArrayList orgPVars =  (orgObj == null) ? null :
          orgObj.getPersonalizedVariables();

          difDetails = DifferChildren.diffChildrenList(docDef, this,
              "PDefVariable", editPVars, orgPVars, difDetails);
        return difDetails;
    }

  /**
   * The single operations object is wrapped in a one-element list. When this side has none,
   * nothing is added to the details, whatever orgDef holds.
   */
  DifferDetails diffChildrenPDefComponentOperations(DiffMergeable docDef, DiffMergeable orgDef, DifferDetails difDetails)
  {
    PDefComponentOperations ops = getComponentOperations();
    if (ops != null)
    {
      PDefComponentOperations orgOps = (orgDef != null) ?
        ((PDefComponentObjectBase)orgDef).getComponentOperations() : null;
      difDetails = DifferChildren.diffChildrenList(docDef, this,
              "PDefOperationDefinitions", Arrays.asList(new PDefComponentOperations[]{ops}),
                                                   orgOps != null ? Arrays.asList(new PDefComponentOperations[]{orgOps}) : null,
                                                   difDetails);
    }
    return difDetails;
  }

    /**
     * Each step adds to the same DifferDetails under its own key: "Variable", "PDefVariable" and
     * "PDefOperationDefinitions".
     */
    @Override
    public DifferDetails diffChildren(DiffMergeable docDef, DiffMergeable orgDef, DifferDetails difDetails)
    {
        difDetails = super.diffChildren(docDef,orgDef,difDetails);
        // Get the variables diffs
        difDetails = diffChildrenVariables(docDef, orgDef, difDetails);
        difDetails = diffChildrenPDefVariables(docDef, orgDef, difDetails);
        difDetails = diffChildrenPDefComponentOperations(docDef, orgDef, difDetails);
        return difDetails;
    }

    @Override
    public void applyDiffChildren(DifferDetails dif, DiffResolver resolver)
    {
        super.applyDiffChildren(dif,resolver);
        Map<String, Object> detailMap = dif.getDetailMap();

        // Read once before the merges. A manager is created only when declared variables are
        // merged in.
        final VariableValueManager editMgr = (detailMap != null && detailMap.get("Variable") != null)
            ? ensureVariableManager() : getVariableManager();
        if (detailMap != null)
        {
            DifferChildren difVars = (DifferChildren)detailMap.get("Variable");
            if (difVars != null)
            {
                  DiffChildrenMerge dm = new DiffChildrenMerge()
                {
                    public void insertChild(Object id, Object value)
                    {
                        VariableImpl var = (VariableImpl)value;
                        var.setNew(true);
                        editMgr.addVariable(var);
                    }
                    // An update is a remove followed by an add of the new value, marked new so it
                    // is treated as freshly added.
                    public void updateChild(Object id, Object value, Object oldValue)
                    {
                        editMgr.removeVariable((String)id);
                        VariableImpl var = (VariableImpl)value;
                        var.setNew(true);
                        editMgr.addVariable(var);
                    }
                    public void removeChild(Object id)
                    {
                        editMgr.removeVariable((String)id);
                    }
                };
                difVars.applyDiffChanges(dm, resolver);
            }

            DifferChildren difPVars = (DifferChildren)detailMap.get("PDefVariable");
            if (difPVars != null)
            {
                  DiffChildrenMerge dm = new DiffChildrenMerge()
                {
                    public void insertChild(Object id, Object value)
                    {
                        PDefVariable pVar = (PDefVariable)value;
                        pVar.setNew(true);
                        addPersVar(pVar);
                    }
                    // The removal goes through removePersonalizedVariable, which throws
                    // NoDefException if the name is not already present.
                    public void updateChild(Object id, Object value, Object oldValue)
                    {
                        removePersonalizedVariable((String)id);
						PDefVariable pVar = (PDefVariable)value;
                        pVar.setNew(true);
                        addPersVar(pVar);
                    }
                    public void removeChild(Object id)
                    {
                        removePersonalizedVariable((String)id);
                    }
                };
                difPVars.applyDiffChanges(dm, resolver);
            }

        // Operation changes only replace or clear the edit reference. The soft cache and the flag
        // are left unchanged.
        DifferChildren difPCompOpers = (DifferChildren)detailMap.get("PDefOperationDefinitions");
        if (difPCompOpers != null)
        {
          difPCompOpers.applyDiffChanges(new DiffChildrenMerge()
           {
             public void insertChild(Object id, Object value)
             {
               PDefComponentOperations ops = (PDefComponentOperations)value;
               ops.setNew(true);
               mComponentOperationsEdit = ops;
             }
             public void updateChild(Object id, Object value, Object oldValue)
             {
               PDefComponentOperations ops = (PDefComponentOperations)value;
               ops.setNew(true);
               mComponentOperationsEdit = ops;
             }
             public void removeChild(Object id)
             {
               mComponentOperationsEdit = null;
             }
            },resolver);
        }
        }
    }

    /**
    * returns Code Source provided by the object's persistable machinery with
    * the given name, if one isn't found, a new one will be created and returned.
    * @param name CodeSource name to create if not found.
    * @return previously created or newly created CodeSource by the object's
    * persistable machinery.
    */
    public CodeSourceImpl ensureCodeSource(String name)
    {
        PDefComponentObjectBase pEdit = (PDefComponentObjectBase) getEditObject();
        if (pEdit != null)
            return pEdit.ensureCodeSource(name);
        // A null name falls back to "PersonalizationCodeSource".
        if (name == null)
          name = "PersonalizationCodeSource";
        PDefComponentOperations ops = getComponentOperations();
        CodeSourceImpl codeSource = (ops != null) ? ops.getCodeSource(name) : null;
        if (codeSource == null)
        {
            codeSource = new CodeSourceImpl(name, CodeSource.Type.Personalization);
            // A freshly created code source starts out not dirty.
            codeSource.setDirty(false);
            if (ops == null)
            {
              ops = new PDefComponentOperations();
              ops.setFullName(getFullName() + "Operations");
              ops.setOwner(this);
            }
            ops.addCodeSource(codeSource);
        }
        return codeSource;

    }
    /**
     * Update to the component's persistence machinery the given CodeSource implementation.
     * @param codeSource CodeSource to update on the component persistable machinery's version.
     */
    public void updateCodeSource(CodeSource codeSource)
    {
      checkEditable();
      PDefComponentObjectBase pEdit = (PDefComponentObjectBase) getEditObject();
      if (pEdit != null)
      {
            pEdit.updateCodeSource(codeSource);
      }
      else
      {
        // The argument must be a CodeSourceImpl. A new CodeSourceImpl built from it is stored on
        // the editable operations object, and this object is marked dirty.
        getComponentOperationsEdit(true).updateCodeSource(new CodeSourceImpl((CodeSourceImpl)codeSource));
        setDirty(true);
      }
    }
    /**
     * Returns null for every owner type and path.
     */
    @Override
    public ExprDef lookupExprDef(OwnerType type, String path)
    {
      return null;
    }
}
