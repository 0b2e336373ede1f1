/*
 * Holds the personalized operations of one component: four operation sets and a map of named code
 * sources. The four sets are Java-exported, Java-exported row, script and script row. Script sets
 * and code sources come from XML in loadXMLContents and are written back by writeChildren. The
 * Java sets are supplied only through package-private setters. All four sets feed lookups, the
 * combined views and personalize, which merges them onto a ComponentOperations. Most accessors
 * first check getEditObject() and defer to that edit copy when one exists. diffChildren and
 * applyDiffChildren compare and merge only the script sets and the code sources.
 */
package oracle.jbo.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jbo.CodeSource;
import oracle.jbo.ComponentOperationsManager;
import oracle.jbo.mom.DefinitionObject;
import oracle.jbo.mom.DiffChildrenMerge;
import oracle.jbo.mom.DiffMergeable;
import oracle.jbo.mom.DiffResolver;
import oracle.jbo.mom.DifferChildren;
import oracle.jbo.mom.DifferDetails;
import oracle.jbo.mom.PersDefBase;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

/*
** Personalization definition holding the script operations, row script
** operations and code sources of a component.
*/
public class PDefComponentOperations extends PersDefBase {

  /**
   * Consulted by getOwnerName only when mOwnerName is null.
   */
  private ComponentOperationsManager mOwner = null;
  private String mOwnerName = null;
  /**
   * The two Java sets are never written to XML or diffed; only the script sets and code sources
   * are.
   */
  private OperationDefinitionsImpl javaExportedOps = null;
  private OperationDefinitionsImpl javaExportedRowOps = null;
  private OperationDefinitionsImpl scriptOps = null;
  private OperationDefinitionsImpl scriptRowOps = null;
  /**
   * Keyed by CodeSourceImpl name and created lazily by ensureCodeSources, so it stays null until
   * the first code source is added.
   */
  private Map<String, CodeSourceImpl> mCodeSources = null;

  public PDefComponentOperations() {
    // Every instance is bound to the process-wide MetaObjectManager.
    super(MetaObjectManager.getSingleton());
  }
  /*
   * Returns a null DefinitionObject.
   */
  public DefinitionObject findStaticDefinitionObject(String fullName) {
    return null;
  }

  public boolean isDirty() {
    // When an edit copy exists its state alone decides. Otherwise the result is true if the base
    // is dirty, or any present operation set is dirty, or any code source is dirty.
    PDefComponentOperations pEdit = (PDefComponentOperations)getEditObject();
    if (pEdit != null)
      return pEdit.isDirty();

    if (super.isDirty())
      return true;
    OperationDefinitionsImpl opDefs = null;
    // Each clause assigns opDefs before testing it, and short-circuiting stops at the first dirty
    // set, so absent sets are simply skipped.
    if (((opDefs = javaExportedOps) != null && opDefs.isDirty()) ||
        ((opDefs = javaExportedRowOps) != null && opDefs.isDirty()) ||
        ((opDefs = scriptOps) != null && opDefs.isDirty()) ||
        ((opDefs = scriptRowOps) != null && opDefs.isDirty()))
      return true;
    // Iterates a snapshot list, which is null when no code source was ever added.
    List<CodeSourceImpl> codeSources = getCodeSources();
    if (codeSources != null) {
      for (CodeSourceImpl codeSource : codeSources) {
        if (codeSource.isDirty())
          return true;
      }
    }
    return false;
  }

  void setJavaOps(OperationDefinitionsImpl ops) {
    // Mutators forward to the edit copy when one exists but do not return, so the value is stored
    // in both objects.
    PDefComponentOperations pEdit = (PDefComponentOperations)getEditObject();
    if (pEdit != null)
      pEdit.setJavaOps(ops);
    this.javaExportedOps = ops;
  }
  
  void setJavaRowOps(OperationDefinitionsImpl ops) {
    PDefComponentOperations pEdit = (PDefComponentOperations)getEditObject();
    if (pEdit != null)
      pEdit.setJavaRowOps(ops);
    this.javaExportedRowOps = ops;
  }

  /**
   * Installing a script set also adopts this object's def scope, makes this object its parent and
   * calls clearScript on it; a null argument just clears the field.
   */
  public void setScriptOps(OperationDefinitionsImpl ops) {
    PDefComponentOperations pEdit = (PDefComponentOperations)getEditObject();
    if (pEdit != null)
      pEdit.setScriptOps(ops);
    this.scriptOps = ops;
    // set parent from PDef
    if (this.scriptOps != null) {
      this.scriptOps.setDefScope(getDefScope());
      this.scriptOps.setParent(this);
      this.scriptOps.clearScript();
    }
  }
  private void setScriptRowOps(OperationDefinitionsImpl ops) {
    PDefComponentOperations pEdit = (PDefComponentOperations)getEditObject();
    if (pEdit != null)
      pEdit.setScriptRowOps(ops);
    this.scriptRowOps = ops;
    // set parent from PDef
    if (this.scriptRowOps != null) {
      this.scriptRowOps.setDefScope(getDefScope());
      this.scriptRowOps.setParent(this);
      this.scriptRowOps.clearScript();
    }
  }

  /**
   * Copies the map values into a new list, so callers can iterate while the map changes; the order
   * follows the HashMap and is unspecified.
   */
  private List<CodeSourceImpl> getCodeSources(){
    if (mCodeSources != null) 
      return new ArrayList<CodeSourceImpl>(mCodeSources.values());
    else return null;
  }

  public OperationDefinitionsImpl getScriptOps() {
    PDefComponentOperations pEdit = (PDefComponentOperations)getEditObject();
    if (pEdit != null)
      return pEdit.getScriptOps();
    return scriptOps;
  }

  /**
   * Returns null when no script set exists yet; otherwise the result is whatever removeOperation
   * reports for the id.
   */
  OperationDefinitionImpl removeScriptOp(String opId) {
    PDefComponentOperations pEdit = (PDefComponentOperations)getEditObject();
    if (pEdit != null)
      return pEdit.removeScriptOp(opId);
    OperationDefinitionImpl opDef = null;
    if (this.scriptOps != null)
      opDef = this.scriptOps.removeOperation(opId);
    return opDef;
  }

  void addScriptOp(OperationDefinitionImpl opDef) {
    PDefComponentOperations pEdit = (PDefComponentOperations)getEditObject();
    if (pEdit != null)
      pEdit.addScriptOp(opDef);
    if (this.scriptOps == null) {
      // Named as loadXMLContents names the loaded set: "pkg.EmpOperations" gives "pkg.EmpOps".
      setScriptOps(new OperationDefinitionsImpl("ScriptMethods", getOperDefFullNameBase()+"Ops"));
    }

    // At this point scriptOps is non-null, because the branch above created it if needed.
    scriptOps.addOperation(opDef);
  }


  OperationDefinitionImpl removeScriptRowOp(String opId) {
    PDefComponentOperations pEdit = (PDefComponentOperations)getEditObject();
    if (pEdit != null)
      return pEdit.removeScriptRowOp(opId);
    OperationDefinitionImpl opDef = null;
    if (this.scriptRowOps != null)
      opDef = this.scriptRowOps.removeOperation(opId);
    return opDef;
  }

  void addScriptRowOp(OperationDefinitionImpl opDef) {
    PDefComponentOperations pEdit = (PDefComponentOperations)getEditObject();
    if (pEdit != null)
      pEdit.addScriptRowOp(opDef);
    // Created on first use with the row suffix, so the full name "pkg.EmpOperations" yields the
    // set name "pkg.EmpRowOps".
    if (scriptRowOps == null) {
      setScriptRowOps(new OperationDefinitionsImpl("RowScriptMethods", getOperDefFullNameBase()+"RowOps"));
    }
    scriptRowOps.addOperation(opDef);
  }


  /**
   * Return the Operation Definitions
   */
  OperationDefinitionsImpl getOperations() {
    PDefComponentOperations pEdit = (PDefComponentOperations)getEditObject();
    if (pEdit != null)
      return pEdit.getOperations();
    // A new container is built on each call from the Java-exported set and then the script set. It
    // is named like the stored script set, for example "pkg.EmpOps".
    OperationDefinitionsImpl combinedOps = new OperationDefinitionsImpl("MergedOps",
                                                                        getOperDefFullNameBase()+"Ops");
    combinedOps.setDefScope(getDefScope());
    combinedOps.setParent(this);
    combinedOps.addOperations(javaExportedOps);
    combinedOps.addOperations(scriptOps);
    return combinedOps;
  }

  /**
   * Return the Row Operation definitions
   */
  OperationDefinitionsImpl getRowOperations() {
    PDefComponentOperations pEdit = (PDefComponentOperations)getEditObject();
    if (pEdit != null)
      return pEdit.getRowOperations();
    // Same as getOperations, but combines the two row sets under the "RowOps" suffix.
    OperationDefinitionsImpl combinedOps =
      new OperationDefinitionsImpl("MergedRowOps", getOperDefFullNameBase()+"RowOps");
    combinedOps.setDefScope(getDefScope());
    combinedOps.setParent(this);
    combinedOps.addOperations(javaExportedRowOps);
    combinedOps.addOperations(scriptRowOps);
    return combinedOps;
  }

  private void ensureCodeSources(){
    if (mCodeSources == null)
      mCodeSources = new HashMap<String, CodeSourceImpl>();
  }

  void addCodeSource(CodeSourceImpl codeSource){
    PDefComponentOperations pEdit = (PDefComponentOperations)getEditObject();
    if (pEdit != null)
      pEdit.addCodeSource(codeSource);
    ensureCodeSources();
    // A second code source with a name already present is merged into the first. The existing
    // object then stays registered, rather than the incoming one.
    CodeSourceImpl existing = mCodeSources.get(codeSource.getName());
    if (existing != null) {
      if (CodeSource.mLogger.isFinest()) {
        // a CodeSourceImpl with this name has already been registered
        StringBuilder sb = new StringBuilder("CodeSource load detected CodeSource name conflict:  ");
        sb.append(codeSource.getName()).append(".  The CodeSources will be merged.");
        CodeSource.mLogger.finest(sb.toString());
      }
      existing.merge(codeSource);
      codeSource = existing;
    }
    // Both new and merged code sources finish through updateCodeSource, which reparents them to
    // this object.
    updateCodeSource(codeSource);
  }

  void updateCodeSource(CodeSourceImpl codeSource){
    PDefComponentOperations pEdit = (PDefComponentOperations)getEditObject();
    if (pEdit != null)
      pEdit.updateCodeSource(codeSource);
    ensureCodeSources();
    // Unlike addCodeSource, this replaces any entry with the same name without merging.
    mCodeSources.put(codeSource.getName(), codeSource);
    codeSource.setParent(this);
  }

  CodeSourceImpl getCodeSource(String name) {
    PDefComponentOperations pEdit = (PDefComponentOperations)getEditObject();
    if (pEdit != null)
      return pEdit.getCodeSource(name);
    if (mCodeSources != null)
      return mCodeSources.get(name);
    else return null;
  }

  public String getDefXMLElementTag() {
    return "PDefOperationDefinitions";
  }

  public String getXMLElementTag() {
    return getDefXMLElementTag();
  }

  public void writeContents(DefWriter jos) {
    // The base attributes are written first, then the version.
    super.writeContents(jos);
    writeVersion(jos);
  }
  
  @Override
  public void writeChildren(DefWriter jos) {
    PDefComponentOperations pEdit = (PDefComponentOperations)getEditObject();
    // The edit copy writes instead of this object; returning avoids writing the children twice.
    if (pEdit != null) {
      pEdit.writeChildren(jos);
      return;
    }
    // Before it is written, each child is paired with its counterpart from the original object, or
    // with null when there is no original or no counterpart.
    PDefComponentOperations origObject = (PDefComponentOperations)getOrigObject();
    if (scriptOps != null) {
      scriptOps.setOrigObject(origObject == null ? null :
                              origObject.scriptOps);
      scriptOps.writeObject(jos);
    }
    
    if (scriptRowOps != null) {
      scriptRowOps.setOrigObject(origObject == null ? null :
                                 origObject.scriptRowOps);
      scriptRowOps.writeObject(jos);
    }
    
    if (mCodeSources != null) {
      for (CodeSourceImpl codeSource : mCodeSources.values()) {
        // A code source whose code is null is removed from the XML by its Name attribute instead
        // of being written.
        if (codeSource.getCode() == null) {
          // remove the CodeSource from xml if it no longer defines any
          // code.
          jos.removeElementByAttribute("ExpressionCodeSource", "Name", codeSource.getName());
        } else {
          try {
            if (origObject != null)
              codeSource.setOrigObject(origObject.mCodeSources == null ? null : 
                                       origObject.mCodeSources.get(codeSource.getName()));
            jos.writeObject(codeSource);
          } finally {
            // The original link is cleared even if writing throws, so the code source never keeps
            // the pairing after the write.
            codeSource.setOrigObject(null);
          }
        }
      }
    }
    // Base-class children are written after the operation sets and code sources.
    super.writeChildren(jos);
  }

  public void resolveDefObject() {
  }

  public int getDefTypeId() {
    return 291;
  }

  protected void setDefForComponent(ComponentObjectImpl comp) {
  }

  protected void unsetDefForComponent(ComponentObjectImpl comp) {
  }

  /**
   * Resolves a ComponentOperations by full name through MetaObjectManager and casts the result.
   */
  public static ComponentOperations findDefObject(String name) {
    return (ComponentOperations)
      MetaObjectManager.findMetaObject(name, 91, ComponentOperations.class, true);
  }

    /**
     * Strips one trailing "Operations" to give the base of the set names, so "pkg.EmpOperations"
     * becomes "pkg.Emp", while "pkg.EmpOps" is returned unchanged.
     */
    String getOperDefFullNameBase() {
        String name = getFullName();
        if (name.endsWith("Operations"))
            name = name.substring(0, name.length()-"Operations".length());
        return name;
    }
    
    public void loadXMLContents(DefElement xmlElement, String fullName) {
      // The full name is set before anything else, because getOperDefFullNameBase below derives
      // the set names from it.
      setFullName(fullName);
      super.loadXMLContents(xmlElement, fullName);
        // A Name attribute in the XML, when present, sets the short name.
        String strVal = xmlElement.readString("Name");
        if (strVal != null)
            setName(strVal.toString());

        String operDefFullNameBase = getOperDefFullNameBase();
        
        // Loaded sets are assigned directly rather than through setScriptOps, so the edit copy is
        // not consulted and clearScript is not called. The parent and scope are still set.
        scriptOps = OperationDefinitionsImpl.loadOperationDefinitionsFromXML("ScriptMethods", xmlElement,
                                           (operDefFullNameBase+"Ops"));
        // set parent from PDef
        if (scriptOps != null) {
          scriptOps.setDefScope(getDefScope());
          scriptOps.setParent(this);
        }
        scriptRowOps = OperationDefinitionsImpl.loadOperationDefinitionsFromXML("RowScriptMethods", xmlElement,
                                              (operDefFullNameBase+"RowOps"));
        // set parent from PDef
        if (scriptRowOps != null) {
          scriptRowOps.setDefScope(getDefScope());
          scriptRowOps.setParent(this);
        }

        // Each ExpressionCodeSource child goes through addCodeSource, so two children with the
        // same name are merged into one entry.
        List codeSources = xmlElement.getChildrenList("ExpressionCodeSource");
        for (Object o : codeSources) {
            CodeSourceImpl codeSource = CodeSourceImpl.loadFromXML((DefElement)o);
            addCodeSource(codeSource);
        }
        // The flags are reset last, after every child has been added, so the freshly loaded object
        // reads as neither new nor dirty.
        setNew(false);
        setDirty(false);
    }

  public String getDefXMLNameSpace() {
    return "http://xmlns.oracle.com/bc4j";
  }
  
  String getOwnerName() {
    PDefComponentOperations pEdit = (PDefComponentOperations)getEditObject();
    if (pEdit != null)
      pEdit.getOwnerName();
    // An explicit owner name wins, then the owner's full name, and "unknown" is used when neither
    // is set.
    if (this.mOwnerName != null)
      return this.mOwnerName;
    return (this.mOwner == null)? "unknown" : this.mOwner.getFullName();
  }

  void setOwnerName(String name) {
    PDefComponentOperations pEdit = (PDefComponentOperations)getEditObject();
    if (pEdit != null)
      pEdit.setOwnerName(name);
    this.mOwnerName = name;
  }

  ComponentOperationsManager getOwner() {
    PDefComponentOperations pEdit = (PDefComponentOperations)getEditObject();
    if (pEdit != null)
      pEdit.getOwner();
    return this.mOwner;
  }

  void setOwner(ComponentOperationsManager owner) {
    PDefComponentOperations pEdit = (PDefComponentOperations)getEditObject();
    if (pEdit != null)
      pEdit.setOwner(owner);
    this.mOwner = owner;
  }


  /**
   * find the operation definition by given id
   *
   * @param id The operation definition ID
   * @return the operation defintion
   */
  OperationDefinitionImpl lookupOperationDefinition(String id) {
    PDefComponentOperations pEdit = (PDefComponentOperations)getEditObject();
    if (pEdit != null)
      return pEdit.lookupOperationDefinition(id);
    OperationDefinitionImpl ret = null;
    // The search order is script, script row, Java-exported, then Java-exported row. The first
    // match wins, so a script operation hides a Java one with the same id.
    if (scriptOps != null) {
      ret = scriptOps.lookupOperationDefinition(id);
    }
    if (ret == null && scriptRowOps != null) {
      ret = scriptRowOps.lookupOperationDefinition(id);
    }
    if (ret == null && javaExportedOps != null) {
      ret = javaExportedOps.lookupOperationDefinition(id);
    }
    if (ret == null && javaExportedRowOps != null) {
      ret = javaExportedRowOps.lookupOperationDefinition(id);
    }
    return ret;
  }

  // Intentionally does nothing
  public void applyPersonalization(int diskFormatVersion, Object original){
  }

  public void personalize(ComponentOperations operDef) {
    PDefComponentOperations pEdit = (PDefComponentOperations)getEditObject();
    if (pEdit != null) {
      pEdit.personalize(operDef);
      return;
    }
    // Each of the four sets is handled the same way, and only when this object holds it. If the
    // target has its own set, this set's operations are added to it and it is set back; otherwise
    // this set object itself is given to the target.
    OperationDefinitionsImpl pops = javaExportedOps;
    OperationDefinitionsImpl ops = operDef.getJavaOps();
    if (pops != null) {
      if (ops != null) {
        ops.addOperations(pops);
        operDef.setJavaOps(ops);
      } else
        operDef.setJavaOps(pops);
    }
    pops = javaExportedRowOps;
    ops = operDef.getJavaRowOps();
    if (pops != null) {
      if (ops != null) {
        ops.addOperations(pops);
        operDef.setJavaRowOps(ops);
      } else
        operDef.setJavaRowOps(pops);
    }
    pops = scriptOps;
    ops = operDef.getScriptOps();
    if (pops != null) {
      if (ops != null) {
        ops.addOperations(pops);
        operDef.setScriptOps(ops);
      } else
        operDef.setScriptOps(pops);
    }
    pops = scriptRowOps;
    ops = operDef.getScriptRowOps();
    if (pops != null) {
      if (ops != null) {
        ops.addOperations(pops);
        operDef.setScriptRowOps(ops);
      } else
        operDef.setScriptRowOps(pops);
    }
    // Code sources, unlike the operation sets, reach the target as new CodeSourceImpl copies.
    List<CodeSourceImpl> codeSources = getCodeSources();
    if (codeSources != null) {
      for (CodeSourceImpl cs : codeSources){
          // add a copy so the stored CodeSource is not shared
          operDef.addCodeSource(new CodeSourceImpl(cs));
      }
    }
  }

  void personalizeEntityCache(EntityCache entityCache) {
    // Only code sources are applied to the entity cache, each as a copy, and the edit copy is not
    // consulted here.
    List<CodeSourceImpl> codeSources = getCodeSources();
    if (codeSources != null){
      for (CodeSourceImpl cs : codeSources){
          // add a copy so the stored CodeSource is not shared
          entityCache.addCodeSource(new CodeSourceImpl(cs));
      }
    }
  }

  public DifferDetails diffChildren(DiffMergeable docDef, DiffMergeable orgDef, DifferDetails difDetails) {

    // Base differences are gathered first, and each block below threads the same DifferDetails
    // through.
    difDetails = super.diffChildren(docDef, orgDef, difDetails);
    // orgDef may be null, in which case every original-side list and map below is null.
    PDefComponentOperations orgPCompOpers = (PDefComponentOperations)orgDef;
    
    // Each script set is diffed as a one-element list under its XML tag. The block is skipped only
    // when neither side has that set.
    if ((this.scriptOps != null) || (orgPCompOpers != null && orgPCompOpers.scriptOps != null))
        difDetails = DifferChildren.diffChildrenList(docDef, this, "ScriptMethods", 
                                                 scriptOps == null ? null : Arrays.asList(new Object[] {scriptOps}),
                                                 (orgPCompOpers == null || orgPCompOpers.scriptOps == null) ? null : 
                                                 Arrays.asList(new Object[] {orgPCompOpers.scriptOps}), difDetails);

    if ((this.scriptRowOps != null) || (orgPCompOpers != null && orgPCompOpers.scriptRowOps != null))
        difDetails = DifferChildren.diffChildrenList(docDef, this, "RowScriptMethods", 
                                                 scriptRowOps == null ? null : Arrays.asList(new Object[] {scriptRowOps}),
                                                 (orgPCompOpers == null || orgPCompOpers.scriptRowOps == null) ? null : 
                                                 Arrays.asList(new Object[] {orgPCompOpers.scriptRowOps}), difDetails);

    // Code sources are diffed as a map keyed by name, so each difference concerns a single named
    // code source.
    if ((this.mCodeSources != null) || (orgPCompOpers != null && orgPCompOpers.mCodeSources != null))
        difDetails = DifferChildren.diffChildrenMap(docDef, this, "ExpressionCodeSource", 
                                                 mCodeSources, orgPCompOpers == null ? null : orgPCompOpers.mCodeSources,
                                                 difDetails);
    return difDetails;
  }

    // Difference comparison support ----------------------------------------------------------------
    public void applyDiffChildren(DifferDetails dif, DiffResolver resolver) {
        // Base changes are applied first. Then each of the three tags present in the detail map
        // gets its own merge callback.
        super.applyDiffChildren(dif, resolver);
        Map<String,Object> detailMap = dif.getDetailMap();
        if (detailMap != null)
        {
            DifferChildren difOps = (DifferChildren)detailMap.get("ScriptMethods");
            if (difOps != null) {
                // Create the merger wrapper class that handles changing the active
                // set of scriptMethods whenever the ScriptMethods tags are encountered.
                DiffChildrenMerge dm = new DiffChildrenMerge() {
                        public void insertChild(Object id, Object value) { 
                            // Insert and update both replace the whole script set with the
                            // incoming value, mark it new and mark this object dirty.
                            scriptOps = (OperationDefinitionsImpl)value;
                            scriptOps.setNew(true);
                            setDirty(true);
                        }
                        public void updateChild(Object id, Object value, Object oldValue) { insertChild(id, value); }
                        // Removal drops the script set entirely, which writeChildren then no
                        // longer emits.
                        public void removeChild(Object id) { scriptOps = null; setDirty(true); }
                    };
                difOps.applyDiffChanges(dm, resolver);
            }
            DifferChildren difRowOps = (DifferChildren)detailMap.get("RowScriptMethods");
            if (difRowOps != null) {
                DiffChildrenMerge dm = new DiffChildrenMerge() {
                        public void insertChild(Object id, Object value) { 
                            // Row script sets follow the same replace-and-mark-new rule as the
                            // script set above.
                            scriptRowOps = (OperationDefinitionsImpl)value;
                            scriptRowOps.setNew(true);
                            setDirty(true);
                        }
                        public void updateChild(Object id, Object value, Object oldValue) { insertChild(id, value); }
                        public void removeChild(Object id) { scriptRowOps = null; setDirty(true); }
                    };
                difRowOps.applyDiffChanges(dm, resolver);
            }
            DifferChildren difCodeSources = (DifferChildren)detailMap.get("ExpressionCodeSource");
            if (difCodeSources != null) {
                DiffChildrenMerge dm = new DiffChildrenMerge() {
                        public void insertChild(Object id, Object value) { 
                            // The code sources are diffed as a map, so each change is one code
                            // source under its name.
                            ensureCodeSources();
                            // The diff id is the code source name, so an update overwrites the
                            // entry under that key without merging.
                            mCodeSources.put((String)id, (CodeSourceImpl)value);
                            setDirty(true);
                        }
                        public void updateChild(Object id, Object value, Object oldValue) { insertChild(id, value); }
                        public void removeChild(Object id) {
                            // Removing from an absent map is skipped, but the object is still
                            // marked dirty.
                            if (mCodeSources != null)
                                mCodeSources.remove(id);
                            setDirty(true);
                        }
                    };
                difCodeSources.applyDiffChanges(dm, resolver);
            }
        }
    }

}
