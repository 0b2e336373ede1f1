/*
 * Keeps the ordered bound parameters of one owner and persists them as a ParameterMap element with
 * one PIMap child per parameter. The add methods that build a parameter go through
 * createBlankParamInstance, which gives it the owner as variable manager owner when the owner is
 * one. Parameters are resolved against the component operations manager either as they are added,
 * if the collection already has one, or all together when resolve is called. Adding or removing
 * marks this object dirty, and a DefPersistable owner with it. Diffs are computed and merged back
 * one parameter at a time.
 */
package oracle.jbo.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import oracle.jbo.VariableManagerOwner;
import oracle.jbo.common.ExpressionDef;
import oracle.jbo.common.VariableImpl;
import oracle.jbo.mom.DefinitionManager;
import oracle.jbo.mom.DiffChildrenMerge;
import oracle.jbo.mom.DiffMergeable;
import oracle.jbo.mom.DiffResolver;
import oracle.jbo.mom.DifferChildren;
import oracle.jbo.mom.DifferDetails;
import oracle.jbo.mom.PersistableDefObject;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefPersistable;
import oracle.jbo.mom.xml.DefWriter;
import oracle.jbo.mom.xml.ListForDefPersistable;

public class BoundParameters extends PersistableDefObject {
  /**
   * Created on the first add. While null, size reports 0 and getBoundParameters returns null.
   */
  private ListForDefPersistable<BoundParameter> mParameterList = null;
  /**
   * Cast to NamedObjectImpl whenever parameters are resolved. It also serves as variable manager
   * owner and as the target of dirty marking when it has those types.
   */
  private Object mOwner = null; 
  /**
   * Once non-null, it is kept by later resolve calls, and parameters added after that are resolved
   * immediately.
   */
  private Object mComponentOperationsManager;
  
  protected BoundParameters(DefinitionManager defMgr, int defScope) {
    super(defMgr, defScope);
  }

  public BoundParameters(int defScope) {    
    super(MetaObjectManager.getSingleton(), defScope);
  }  
  
  public void setOwner(Object owner) {
    mOwner = owner;
  }

  Object getOwner() {
    return mOwner;
  }
  
  /**
   * Copy clones of the BoundParameter list from source.
   * @param source
   */
  void copyFrom(BoundParameters source) {
    // Each clone is added through addBoundParameter, so it is resolved if this collection already
    // is, and this object becomes dirty. A source without a list copies nothing.
    ArrayList list = source.getBoundParameterList();
    if (list == null) {
      return;
    }
    for (int i = 0; i < list.size(); i++) {
      BoundParameter bp = (BoundParameter)list.get(i);
      bp = (BoundParameter)bp.clone();
      addBoundParameter(bp);
    }
  }

  /**
   * A dirty member list is copied onto this object through setDirty, which also marks a
   * DefPersistable owner, so the change is not lost for the owner.
   */
  public boolean isDirty() {
    // check this object
    if (super.isDirty()) {
      return true;
    }
    // check members
    if (mParameterList != null && mParameterList.isDirty()) {
      setDirty(true);
      return true;
    }
    return false;
  }
  
  public void setDirty(boolean dirty) {
    // Only a true value is passed up to the owner; clearing this object leaves the owner's flag as
    // it is.
    super.setDirty(dirty);
    if (dirty && mOwner instanceof DefPersistable) {
      ((DefPersistable)mOwner).setDirty(true);
    }
  }
  
  public String getName() {
    // The element tag doubles as the name, since this object has no name of its own.
    return getDefXMLElementTag();
  }

  public String getFullName() {
    // the fullname is not applicable for this object
    return null;
  }

  public int size() {
    return (mParameterList == null) ? 0 : mParameterList.size();
  }

  public ArrayList getBoundParameterList() {
    // Returns the live list, so changes made through it bypass dirty marking and resolution;
    // getBoundParameters gives a read-only view instead.
    return mParameterList;
  }

  public List<BoundParameter> getBoundParameters() {
    if (mParameterList == null) {
      return null;
    } else {
      return Collections.unmodifiableList(mParameterList);
    }
  }

  BoundParameter createBlankParamInstance() {
    BoundParameter bp = createBoundParameter();
    if (mOwner instanceof VariableManagerOwner) {
      bp.setVariableManagerOwner((VariableManagerOwner)mOwner);
    }
    return bp;
  }
  
  /**
   * Hook for subclasses to supply their own parameter type; the add methods that build a parameter
   * reach it through createBlankParamInstance.
   */
  protected BoundParameter createBoundParameter() {
    return new BoundParameter();
  }
  
  /**
   * Linear search that returns the first parameter whose name equals name exactly, or null. Adding
   * does not prevent duplicate names, so a later duplicate is never found here.
   */
  protected BoundParameter getBoundParameter(String name) {
    if (mParameterList != null && mParameterList.size() > 0) {
      Iterator<BoundParameter> iter = mParameterList.iterator();     
      while (iter.hasNext()) { 
        BoundParameter bp = iter.next();
        if (bp.getName().equals(name)) {
          return bp;
        }
      }
    }    
    return null;
  }
  
  /**
   * Reads the element into a fresh parameter; its expression stays parked until the parameter is
   * resolved, which the final add does when a manager is present.
   */
  public BoundParameter addBoundParameter(DefElement elem) {
    BoundParameter bp = createBlankParamInstance();
    bp.loadXMLContents(elem);
    addBoundParameter(bp);
    return bp;
  }
  
  public BoundParameter addBoundParameter(String name, String expr) {
    BoundParameter bp = createBlankParamInstance();
    bp.setName(name);
    bp.setTransientExpression(expr);
    addBoundParameter(bp);
    return bp;
  }
  
  /**
   * API to add boundparameters to bind vars collection
   * @param param
   */
  public void addBoundParameter(VariableImpl param) {
    // Copies name, expression text and properties from any variable. The expression is rebuilt
    // from its text rather than reusing param's definition object.
    BoundParameter bp = createBlankParamInstance();
    bp.setName(param.getName());
    bp.setTransientExpression(param.getTransientExpression());
    bp.setPropertyMap(param.getPropertyMap());
    addBoundParameter(bp);
  }

  public void addBoundParameter(String name, ExpressionDef exprDef) {
    BoundParameter bp = createBlankParamInstance();
    bp.setName(name);
    bp.setTransientExpressionDef(exprDef);
    addBoundParameter(bp);
  }
  
  /**
   * Does not check for an existing parameter of the same name.
   */
  public void addBoundParameter(BoundParameter param) {   
    if (mParameterList == null) {
      mParameterList = new ListForDefPersistable<BoundParameter>(this, 4);
    }
    mParameterList.add(param);
    if (mComponentOperationsManager != null) {
      param.resolve((oracle.jbo.common.NamedObjectImpl)mOwner, mComponentOperationsManager);
    }
    setDirty(true);
  }
  
  /**
   * Keeps the first non-null manager, then resolves every member. Members already resolved ignore
   * the call, so calling it again changes nothing for them.
   */
  public void resolve(Object componentOperationsManager) {
    if (mComponentOperationsManager == null) {
      mComponentOperationsManager = componentOperationsManager;
    }
    if (mParameterList != null) {
      for (BoundParameter param : mParameterList) {
        param.resolve((oracle.jbo.common.NamedObjectImpl)mOwner, mComponentOperationsManager);
      }
    }
  }

  /**
   * Removes only the first parameter with that name and marks this object dirty; returns false
   * when no name matched.
   */
  public boolean removeBoundParameter(String name) {
    if (mParameterList != null) {
      for (int j = 0; j < mParameterList.size(); j++) {
        if (mParameterList.get(j).getName().equals(name)) {
          boolean retVal = (mParameterList.remove(j) != null);
          setDirty(true);
          return retVal;
        }
      }
    }
    return false;
  }

  /**
   * Each PIMap child is added through the XML add path, which marks things dirty. The parameter
   * and then this object are cleared afterwards, so freshly loaded metadata is not reported as
   * changed.
   */
  public void loadXMLContents(DefElement xmlElement, String fullName) {
    super.loadXMLContents(xmlElement, fullName);
    setFullName(fullName);
    ArrayList dynChildren = xmlElement.getSimilarChildrenList(getVarMapXMLElementTag());
    if (dynChildren != null) {
      for (int j = 0; j < dynChildren.size(); j++) {
        DefElement varItemElem = (DefElement)dynChildren.get(j);
        BoundParameter bp = addBoundParameter(varItemElem);
        bp.setDirty(false);
      }
    }
    setDirty(false);
    setNew(false);
  }

  public void writeChildren(DefWriter writer) {
    super.writeChildren(writer);
    
    if (mParameterList != null) {
      for (int j = 0; j < mParameterList.size(); j++) {
        // Each parameter writes itself as a PIMap element, with its name as content and its
        // expression as a child.
        writer.writeObject(mParameterList.get(j));
      }
    }
  }
  
// ------------------------- constants ---------------------------------

  /* xml tag constants */
  protected String getVarMapXMLElementTag() {
    // Tag of each child element; it matches the tag BoundParameter writes, so written children are
    // found again on load.
    return "PIMap";
  }
  
  public String getDefXMLElementTag() {
    return "ParameterMap";
  }

  public String getDefXMLNameSpace() {
    return "http://xmlns.oracle.com/bc4j";
  }

  /**
   * Performs an operation of finding the differences between two metadata objects children.
   * Return objects can be used in storing different traces or deltas between docDef and orgDef objects.
   * 
   * @param docDef metadata object in document
   * @param orgDef metadata object in org
   * @param difDetails a helper object for carrying the differences between document and orginal state.
   * @return Object that captures the comparison differences between two metadata object children.
   */
  @Override
  public DifferDetails diffChildren(DiffMergeable docDef, DiffMergeable orgDef, DifferDetails difDetails) {
    difDetails = super.diffChildren(docDef, orgDef, difDetails);
    BoundParameters orgBParams = (BoundParameters) orgDef;
    if (mParameterList != null || 
        (orgBParams != null && orgBParams.mParameterList != null)) {
      // Each parameter is compared on its own, found by its name.
      difDetails =
          DifferChildren.diffChildrenList(docDef, this, getDefXMLElementTag(),
                                          getBoundParameterList(),
                                          (orgBParams == null) ? null : orgBParams.getBoundParameterList(),
                                          difDetails);
    }
    return difDetails;
  }

  /**
   * The parameters are diffed by name (see diffChildren): an inserted or changed parameter
   * replaces the one of that name, and a removed one is dropped.
   */
  @Override
  public void applyDiffChildren(DifferDetails dif, DiffResolver resolver) {
    // The merged-in parameter is added as given, not rebuilt through createBlankParamInstance. It
    // is resolved only if this collection already holds a manager, and the remove-then-add keeps
    // each name to one entry.
    super.applyDiffChildren(dif, resolver);
    Object difParams = dif.getDetailMap().get(getDefXMLElementTag());
    if (difParams instanceof DifferChildren) {
      ((DifferChildren)difParams).applyDiffChanges(new DiffChildrenMerge() {
        public void insertChild(Object key, Object value) {
          removeChild(key);
          addBoundParameter((BoundParameter)value);
        }
        public void updateChild(Object key, Object value, Object oldValue) { insertChild(key, value); }
        public void removeChild(Object key) {
          removeBoundParameter((String)key);
        }
      }, resolver);
    }
  }
}
