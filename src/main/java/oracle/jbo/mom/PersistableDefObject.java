/*
 * Base for definitions read from and written back to XML documents, carrying an edit model and a
 * three-way merge. createFromXML picks the concrete class, tells the definition manager about it,
 * reads and resolves it, and returns it clean, not new and read-only. An editable object may hold
 * an edit copy whose original points back to it, and the dirty and new flags of children decide
 * which of them updateChildrenList rewrites. Writing goes through an XMLOutputStream aimed at a
 * metadata object's document, the loaded document or a new one. mergeChanges diffs edit and tip
 * against the original, lets the resolver settle conflicts, and hands the remaining tip changes to
 * the resolver to apply.
 */
package oracle.jbo.mom;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jbo.EmptyDocException;
import oracle.jbo.JboException;
import oracle.jbo.ReadOnlyDefObjectException;
import oracle.jbo.Version;
import oracle.jbo.common.NamedObjectImpl;
import oracle.jbo.mom.xml.DefDocument;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefPersistable;
import oracle.jbo.mom.xml.DefWriter;
import oracle.jbo.mom.xml.XMLOutputStream;
import oracle.mds.core.MetadataObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A definition that is loaded from and written to an XML document, with the edit model (editable
 * flag, edit copy, original) and the three-way merge.
 */
public abstract class PersistableDefObject extends DefinitionObject
  implements DiffMergeable, DefPersistable, Cloneable
{
  // Root element tag -> class of the definitions createFromXML builds.
  private static final Map<String, String> DEF_CLASSES = new HashMap<String, String>();
  /**
   * Filled once at class initialisation; createFromXML looks up a root element's local name here,
   * so "Entity" yields oracle.jbo.server.EntityDefImpl.
   */
  static
  {
    DEF_CLASSES.put("PDefOperationDefinitions", "oracle.jbo.server.PDefComponentOperations");
    DEF_CLASSES.put("PDefRow", "oracle.jbo.server.PDefRow");
    DEF_CLASSES.put("ViewObject", "oracle.jbo.server.ViewDefImpl");
    DEF_CLASSES.put("Entity", "oracle.jbo.server.EntityDefImpl");
  }

  /**
   * May stay null, in which case getDefManager falls back to the server singleton.
   */
  private DefinitionManager mDefMgr;
  /**
   * A freshly constructed definition is editable, dirty and new; createFromXML and saveXMLContents
   * clear the flags they concern.
   */
  private boolean mEditable = true;
  private boolean mDirty = true;
  private boolean mNew = true;
  private PersistableDefObject mEditObject;
  private PersistableDefObject mOrigObject;
  private XMLOutputStream mWriter;
  /**
   * True when mWriter writes into a metadata object's document, in which case saveXMLContents
   * leaves storing and registering to that object's owner.
   */
  private boolean mWriterFromMO;
  /**
   * Set only when a definition was loaded from the root element of a document, and reused as the
   * target when writing.
   */
  private Document mSourceDocument;
  /**
   * Name of the metadata object the definition was loaded from; getFileName prefers it to the full
   * name.
   */
  private String mDocName;

  public PersistableDefObject()
  {
  }

  public PersistableDefObject(DefinitionManager defMgr, int defScope)
  {
    mDefMgr = defMgr;
    setDefScope(defScope);
  }

  public DefinitionManager getDefManager()
  {
    return (mDefMgr != null) ? mDefMgr : oracle.jbo.server.MetaObjectManager.getSingleton();
  }

  public abstract String getDefXMLElementTag();

  public String getDefXMLNameSpace()
  {
    return "http://xmlns.oracle.com/bc4j";
  }

  // --- edit model ---

  /** The editable copy, only while this object is editable. */
  public PersistableDefObject getEditObject()
  {
    // The field is kept while the flag is off and is returned again once the flag is turned back
    // on.
    return mEditable ? mEditObject : null;
  }

  public void setEditableObject(PersistableDefObject edit)
  {
    mEditObject = edit;
    // Passing null drops the link but leaves the editable flag and the old copy's back link as
    // they are.
    if (edit != null)
    {
      edit.setOrigObject(this);
      mEditable = true;
    }
  }

  public PersistableDefObject getOrigObject()
  {
    return mOrigObject;
  }

  public void setOrigObject(PersistableDefObject orig)
  {
    mOrigObject = orig;
  }

  public boolean isEditable()
  {
    return mEditable;
  }

  public void setEditable(boolean editable)
  {
    mEditable = editable;
  }

  public void setEditableFlag(boolean editable)
  {
    mEditable = editable;
  }

  public void checkEditable()
  {
    // createFromXML turns the flag off as its last step, so a loaded definition fails here until
    // it is made editable again.
    if (!mEditable)
      throw new ReadOnlyDefObjectException(getFullName());
  }

  public boolean isDirty()
  {
    return mDirty;
  }

  public void setDirty(boolean dirty)
  {
    mDirty = dirty;
  }

  public boolean isNew()
  {
    return mNew;
  }

  public void setNew(boolean isNew)
  {
    mNew = isNew;
  }

  /** Sets the full name without the checks and look-ups of subclasses. */
  public void setFullNameInternal(String fullName)
  {
    super.setFullName(fullName);
  }

  // --- loading ---

  /**
   * Builds the definition held by a document: the class is defClass, else (when defClass is null
   * or abstract) the one registered for the root element's tag. The loaded definition is read-only.
   */
  public static PersistableDefObject createFromXML(int defScope, DefinitionManager defMgr, String fullName,
                                                   String metaObjectName, DefElement rootElem, Class defClass)
  {
    // A document without a root element is reported by the metadata object name, before any class
    // is chosen.
    if (rootElem == null)
      throw new EmptyDocException(metaObjectName);
    PersistableDefObject def;
    try
    {
      Class cls = defClass;
      // Example: defClass null and root tag "ViewObject" load oracle.jbo.server.ViewDefImpl; an
      // unregistered tag fails with a JboException.
      if (cls == null || Modifier.isAbstract(cls.getModifiers()))
      {
        String clsName = DEF_CLASSES.get(rootElem.getLocalName());
        if (clsName == null)
          throw new JboException("No definition class for element " + rootElem.getLocalName());
        cls = Class.forName(clsName);
      }
      // The chosen class needs an accessible no-argument constructor; reflective failures become
      // JboExceptions below.
      def = (PersistableDefObject)cls.getDeclaredConstructor().newInstance();
    }
    catch (JboException ex)
    {
      // Rethrown as is so the missing-class message is not wrapped a second time.
      throw ex;
    }
    catch (Exception ex)
    {
      throw new JboException(ex);
    }
    def.mDefMgr = defMgr;
    def.setDefScope(defScope);
    // Editable while the load steps run, since checkEditable throws on a read-only object; the
    // flag goes off again as the last step.
    def.mEditable = true;
    if (defMgr != null)
      defMgr.loadingDefObject(defScope, fullName, def);
    def.loadXMLContents(rootElem, fullName);
    // loadXMLContents may set the name from the document; the passed name is only a fallback.
    if (def.getFullName() == null)
      def.setFullNameInternal(fullName);
    // References are resolved only once the full name is known, and loading is declared finished
    // after that.
    def.resolveDefObject();
    def.finishedLoading();
    def.mDocName = metaObjectName;
    // A loaded definition matches its document, so it starts clean, not new and read-only.
    def.setDirty(false);
    def.setNew(false);
    def.setEditableFlag(false);
    return def;
  }

  public void loadXMLContents(DefElement elem, String fullName)
  {
    Document doc = elem.getOwnerDocument();
    // Compared by identity: only the document root is kept, so loading from a nested element
    // leaves no source document.
    if (doc != null && doc.getDocumentElement() == elem.getDomNode())
      mSourceDocument = doc;
  }

  public void resolveDefObject()
  {
    resolveReferences();
    setObjectResolved(true);
  }

  // --- writing and saving ---

  public void setupDefWriterFromMO(MetadataObject mo)
  {
    Document doc = mo.getDocument();
    if (doc == null)
    {
      // A metadata object without a document gets a new one, so the writer and the metadata object
      // share the same document.
      doc = DefDocument.newDocument();
      mo.setDocument(doc);
    }
    mWriter = new XMLOutputStream(doc);
    mWriterFromMO = true;
  }

  /** Writes this definition as the root of its document. */
  public void writeXMLContents()
  {
    // The writer is made on first use, writing into the loaded document when there is one and into
    // a new one otherwise.
    if (mWriter == null)
      mWriter = new XMLOutputStream((mSourceDocument != null) ? mSourceDocument : DefDocument.newDocument());
    mWriter.writeRoot(this);
  }

  /**
   * Stores the written document under getFileName() and registers this definition; a document
   * that belongs to a metadata object is stored by its owner.
   */
  public void saveXMLContents()
  {
    // For a metadata-object writer only the flags below are cleared.
    if (!mWriterFromMO)
    {
      if (mWriter == null)
        writeXMLContents();
      // The writer's document is serialised to a string and stored under getFileName();
      // registration follows the store.
      getDefManager().storeDocument(getFileName(), new DefDocument(mWriter.getDocument()).toXMLString());
      registerDefObject();
    }
    setDirty(false);
    setNew(false);
  }

  public String getFileName()
  {
    // Loaded definitions keep the metadata object name they came from; others are stored under
    // their full name.
    return (mDocName != null) ? mDocName : getFullName();
  }

  public void writeObject(DefWriter writer)
  {
    writer.writeObject(this);
  }

  public void writeContents(DefWriter writer)
  {
    if (getName() != null)
      writer.writeString("Name", getName());
  }

  /** Writes the custom properties (of the edit copy, when there is one). */
  public void writeChildren(DefWriter writer)
  {
    if (!(writer instanceof XMLOutputStream))
      return;
    XMLOutputStream out = (XMLOutputStream)writer;
    PersistableDefObject edit = getEditObject();
    // The edit copy's properties are written whenever this object is editable and has one.
    Map props = (edit != null) ? edit.getPropertyMap() : getPropertyMap();
    Element cur = out.getCurrentElement();
    List<Element> propsElems = XMLOutputStream.childElements(cur, "Properties");
    Element propsElem = propsElems.isEmpty() ? null : propsElems.get(0);
    // Only the first Properties element is reused; its old CustomProperties and Property children
    // are removed so rewriting does not duplicate them.
    if (propsElem != null)
    {
      for (Element e : XMLOutputStream.childElements(propsElem, "CustomProperties"))
        propsElem.removeChild(e);
      for (Element e : XMLOutputStream.childElements(propsElem, "Property"))
        propsElem.removeChild(e);
    }
    if (props == null || props.isEmpty())
    {
      // With no properties left, the Properties element goes away only if nothing else remains in
      // it.
      if (propsElem != null && propsElem.getFirstChild() == null)
        cur.removeChild(propsElem);
      return;
    }
    if (propsElem == null)
      propsElem = out.createChild(cur, "Properties");
    Element custom = out.createChild(propsElem, "CustomProperties");
    Map exprs = expressions(props);
    for (Object o : props.entrySet())
    {
      Map.Entry e = (Map.Entry)o;
      String key = (String)e.getKey();
      // Skips values that are not strings, such as the nested expression map, and resource id
      // keys, which the second pass writes.
      if (!(e.getValue() instanceof String) || key.endsWith("_ResId"))
        continue;
      Element prop = out.createChild(custom, "Property");
      prop.setAttribute("Name", key);
      // A property with an expression gets a TransientExpression child holding the expression text
      // in a CDATA section instead of a Value attribute.
      if (exprs != null && exprs.get(key) != null)
      {
        Element expr = out.createChild(prop, "TransientExpression");
        expr.appendChild(prop.getOwnerDocument().createCDATASection(exprs.get(key).toString()));
      }
      else
      {
        prop.setAttribute("Value", (String)e.getValue());
      }
    }
    for (Object o : props.entrySet())
    {
      Map.Entry e = (Map.Entry)o;
      String key = (String)e.getKey();
      // Example: key "Label_ResId" with value "LBL_1" becomes Property Name="Label" ResId="LBL_1";
      // entries with null values are skipped.
      if (key.endsWith("_ResId") && e.getValue() != null)
      {
        Element prop = out.createChild(custom, "Property");
        prop.setAttribute("Name", key.substring(0, key.length() - "_ResId".length()));
        prop.setAttribute("ResId", e.getValue().toString());
      }
    }
  }

  /**
   * Writes the edit children that are new, changed or missing from the original, and removes the
   * elements of original children that are gone.
   */
  protected void updateChildrenList(DefWriter writer, List editChildren, List origChildren, boolean writeAll,
                                    boolean removeDeleted, boolean rewriteAll)
  {
    List<DefPersistable> edit = persistables(editChildren);
    List<DefPersistable> orig = persistables(origChildren);
    // Rewriting removes every element with an edit child's tag and then forces each edit child to
    // be written.
    if (rewriteAll)
    {
      for (DefPersistable c : edit)
        writer.removeElements(c.getDefXMLElementTag());
      writeAll = true;
    }
    for (DefPersistable c : edit)
    {
      // Children are matched by name, a null name matching only a null name; an edit child is
      // written when it is new, dirty, absent from the original or all are to be written.
      if (writeAll || c.isNew() || c.isDirty() || findByName(orig, c.getName()) == null)
        writer.writeObject(c);
    }
    if (removeDeleted)
    {
      for (DefPersistable o : orig)
      {
        // Original children with no edit child of the same name lose the element whose Name
        // attribute carries that name.
        if (findByName(edit, o.getName()) == null)
          writer.removeElementByAttribute(o.getDefXMLElementTag(), "Name", o.getName());
      }
    }
  }

  private static List<DefPersistable> persistables(List children)
  {
    List<DefPersistable> list = new ArrayList<DefPersistable>();
    if (children != null)
    {
      for (Object c : children)
      {
        // Entries that are not DefPersistable take no part in writing or removal.
        if (c instanceof DefPersistable)
          list.add((DefPersistable)c);
      }
    }
    return list;
  }

  private static DefPersistable findByName(List<DefPersistable> list, String name)
  {
    for (DefPersistable c : list)
    {
      if (name == null ? c.getName() == null : name.equals(c.getName()))
        return c;
    }
    return null;
  }

  protected void writeVersion(DefWriter writer)
  {
    writer.writeString("Version", Version.getAsString());
  }

  public void updateMdsKeyFromTip(PersistableDefObject tip)
  {
    // Called by mergeChanges whenever both edit and tip are given, even when no change was
    // applied.
    setMdsKey(tip.getMdsKey());
  }

  // --- registration ---

  public void registerDefObject()
  {
    getDefManager().insertDefObject(getDefScope(), getFullName(), this);
  }

  public void registerSessionDefObject()
  {
    getDefManager().insertDefObject(DEF_SCOPE_SESSION, getFullName(), this);
  }

  public void deregisterDefObject()
  {
    getDefManager().removeDefObject(getDefScope(), getFullName());
  }

  // --- diff and merge ---

  public DifferDetails ensureDifferDetails(DifferDetails details)
  {
    // Details are created only at the first difference, so a diff that finds none returns the
    // details it was given, possibly null.
    return (details != null) ? details : new DifferDetails(this, getDefXMLElementTag(), false);
  }

  public DifferDetails diffObjects(DiffMergeable docDef, DiffMergeable orgDef, DifferDetails details)
  {
    // Contents are diffed first and children after, both adding to the same details object.
    return diffChildren(docDef, orgDef, diffContents(docDef, orgDef, details));
  }

  public DifferDetails diffContents(DiffMergeable docDef, DiffMergeable orgDef, DifferDetails details)
  {
    return details;
  }

  /**
   * Diffs the property maps as children under "Properties", and their expression maps entry by
   * entry under PROPERTY_EXPRMAP.
   */
  public DifferDetails diffChildren(DiffMergeable docDef, DiffMergeable orgDef, DifferDetails details)
  {
    // A non-null orgDef must be a NamedObjectImpl, or the cast fails.
    Map orgProps = (orgDef == null) ? null : ((NamedObjectImpl)orgDef).getPropertyMap();
    // The expression map is taken out of the property map so it is diffed entry by entry under its
    // own key instead of as one map value; withoutExpressions copies, leaving the live map as it
    // is.
    details = DifferChildren.diffChildrenMap(docDef, this, "Properties", withoutExpressions(getPropertyMap()),
                                             withoutExpressions(orgProps), details);
    return DifferChildren.diffChildrenMap(docDef, this, PROPERTY_EXPRMAP, expressions(getPropertyMap()),
                                          expressions(orgProps), details);
  }

  private static Map expressions(Map props)
  {
    // Returns the nested map itself, not a copy; the remove hook in applyDiffChildren relies on
    // this to change the property map.
    return (props != null && props.get(PROPERTY_EXPRMAP) instanceof Map) ? (Map)props.get(PROPERTY_EXPRMAP) : null;
  }

  private static Map withoutExpressions(Map props)
  {
    if (props == null || !props.containsKey(PROPERTY_EXPRMAP))
      return props;
    Map copy = new HashMap(props);
    copy.remove(PROPERTY_EXPRMAP);
    return copy;
  }

  public void applyDiffContents(DifferDetails details, DiffResolver resolver)
  {
  }

  public void applyDiffChildren(DifferDetails details, DiffResolver resolver)
  {
    // The keys match those diffChildren writes; details without them apply nothing here.
    Object props = details.getDetailMap().get("Properties");
    if (props instanceof DifferChildren)
      ((DifferChildren)props).applyDiffChanges(new DiffPropertiesMerge(this), resolver);
    // After the values: a removed expression leaves the value the properties diff gave.
    Object exprs = details.getDetailMap().get(PROPERTY_EXPRMAP);
    if (exprs instanceof DifferChildren)
      ((DifferChildren)exprs).applyDiffChanges(new DiffChildrenMerge()
      {
        public void insertChild(Object key, Object value)
        {
          setPropertyExpression((String)key, (String)value);
        }

        public void updateChild(Object key, Object value, Object oldValue)
        {
          setPropertyExpression((String)key, (String)value);
        }

        public void removeChild(Object key)
        {
          // Removes the expression from the live expression map; nothing happens when there is
          // none.
          Map m = expressions(getPropertyMap());
          if (m != null)
            m.remove(key);
        }
      }, resolver);
  }

  /**
   * Brings the changes that tip made since orig into edit; conflicts with the changes of edit go
   * to the resolver. Returns true when a change was applied.
   */
  public static boolean mergeChanges(PersistableDefObject editObj, PersistableDefObject tipObj,
                                     PersistableDefObject origObj, DiffResolver resolver)
  {
    // Without an edit or tip object nothing is merged and the edit copy's key is not updated.
    if (editObj == null || tipObj == null)
      return false;
    DiffResolver r = (resolver != null) ? resolver : new DiffResolver();
    // A null origObj makes every property of edit or tip count as an insert.
    DifferDetails editDiff = editObj.diffObjects(editObj, origObj, null);
    // The tip's differences are gathered on fresh details whose def is editObj rather than tipObj;
    // since they start non-null, tipDiff is never null.
    DifferDetails tipDiff = tipObj.diffObjects(tipObj, origObj, editObj.ensureDifferDetails(null));
    boolean applied = false;
    // Example: orig A=1, edit A=2, tip A=3 give an UPDATE of property A in both diffs; unless the
    // resolver lets the tip win, that change is dropped, the Properties entry empties and false is
    // returned.
    if (tipDiff != null && !tipDiff.isEmpty())
    {
      boolean reconciled = false;
      // Conflicts arise only when edit changed something too; the resolver's mergeDiffs gets the
      // first chance, and a false result sends both diffs through resolveConflicts.
      if (editDiff != null && !editDiff.isEmpty())
      {
        reconciled = r.mergeDiffs(editDiff, tipDiff);
        if (!reconciled)
          resolveConflicts(editDiff, tipDiff, r);
      }
      // Checked again because pruning may have removed every tip change.
      if (!tipDiff.isEmpty())
      {
        r.applyDiffContents(tipDiff);
        r.applyDiffChildren(tipDiff);
        applied = true;
      }
    }
    editObj.updateMdsKeyFromTip(tipObj);
    // The edit copy is marked dirty only when tip changes reached it.
    if (applied)
      editObj.setDirty(true);
    return applied;
  }

  // Removes from tipDiff the changes that conflict with editDiff and that the resolver does not
  // give to the tip, and the changes edit has made already.
  private static void resolveConflicts(DifferDetails editDiff, DifferDetails tipDiff, DiffResolver r)
  {
    Map<String, Object> editMap = editDiff.getDetailMap();
    // Iterates over a copy of the keys because entries are removed in the loop.
    for (String key : new ArrayList<String>(tipDiff.getDetailMap().keySet()))
    {
      Object tipVal = tipDiff.getDetailMap().get(key);
      Object editVal = editMap.get(key);
      if (editVal == null)
        continue;
      if (tipVal instanceof Object[] && editVal instanceof Object[])
      {
        Object[] tip = (Object[])tipVal;
        Object[] edit = (Object[])editVal;
        // When both set the same new value, edit already has it and the tip change is dropped;
        // otherwise the resolver sees the original, edit and tip values and the tip change stays
        // only on RESOLVE_TIP_WINS.
        if (!DifferBase.diffValues(tip[0], edit[0]) ||
            r.resolveMergeConflict(DiffResolver.CONFLICT_UPD_ELEM_UPD_BY_ANOTHER, tipDiff, key, tip[1], edit[0],
                                   tip[0]) != DiffResolver.RESOLVE_TIP_WINS)
          tipDiff.getDetailMap().remove(key);
      }
      else if (tipVal instanceof DifferChildren && editVal instanceof DifferChildren)
      {
        DifferChildren tipChildren = (DifferChildren)tipVal;
        DifferChildren editChildren = (DifferChildren)editVal;
        // A copy of the change list, since removeChange shrinks it during the loop.
        for (DifferChildren.Change c : new ArrayList<DifferChildren.Change>(tipChildren.getChanges()))
        {
          DifferChildren.Change ec = editChildren.findChange(c.id);
          if (ec == null)
            continue;
          int code = 0;
          // Inserts and updates conflict only when the two new values differ; a tip update of a
          // child edit removed counts as an insert conflict when the tip only added inside that
          // child.
          if (c.op == DifferChildren.INSERT && ec.op == DifferChildren.INSERT)
            code = DifferChildren.childChanged(c.newValue, ec.newValue, null) ? DiffResolver.CONFLICT_INS_ELEM_INS_BY_ANOTHER : 0;
          else if (c.op == DifferChildren.UPDATE && ec.op == DifferChildren.UPDATE)
            code = DifferChildren.childChanged(c.newValue, ec.newValue, null) ? DiffResolver.CONFLICT_UPD_ELEM_UPD_BY_ANOTHER : 0;
          else if (c.op == DifferChildren.UPDATE && ec.op == DifferChildren.REMOVE)
            code = onlyInsertions(c.details) ? DiffResolver.CONFLICT_INS_ELEM_DEL_BY_ANOTHER
                                             : DiffResolver.CONFLICT_UPD_ELEM_DEL_BY_ANOTHER;
          else if (c.op == DifferChildren.REMOVE && ec.op == DifferChildren.UPDATE)
            code = DiffResolver.CONFLICT_UPD_ELEM_DEL_BY_ANOTHER;
          // The tip change's old value, or edit's when the tip inserted; two inserts have none.
          Object orig = (c.oldValue != null) ? c.oldValue : ec.oldValue;
          // Code 0 covers the pairs that cannot conflict, both removed or both making the same
          // change, and such tip changes are dropped.
          if (code == 0 ||
              r.resolveMergeConflict(code, tipChildren, c.id, orig, ec.newValue, c.newValue) != DiffResolver.RESOLVE_TIP_WINS)
            tipChildren.removeChange(c);
        }
        // A children entry with no changes left is dropped, so an emptied tipDiff is not applied.
        if (tipChildren.getChanges().isEmpty())
          tipDiff.getDetailMap().remove(key);
      }
    }
  }

  private static boolean onlyInsertions(DifferDetails details)
  {
    // Null or empty details count as no insertions; any content value or any non-insert child
    // change gives false.
    if (details == null || details.isEmpty())
      return false;
    for (Object v : details.getDetailMap().values())
    {
      if (!(v instanceof DifferChildren))
        return false;
      for (DifferChildren.Change c : ((DifferChildren)v).getChanges())
      {
        if (c.op != DifferChildren.INSERT)
          return false;
      }
    }
    return true;
  }

  /** A copy with its own property map and no edit copy, original or writer. */
  public Object clone()
  {
    try
    {
      PersistableDefObject copy = (PersistableDefObject)super.clone();
      // super.clone copies fields shallowly; the property map is copied so the two objects do not
      // share it, and the links to edit copy, original and writer are cleared while flags,
      // document name and source document carry over.
      copy.copyPropertyMapForClone();
      copy.mEditObject = null;
      copy.mOrigObject = null;
      copy.mWriter = null;
      copy.mWriterFromMO = false;
      return copy;
    }
    catch (CloneNotSupportedException ex)
    {
      throw new JboException(ex);
    }
  }
}
