package oracle.jbo.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jbo.ComponentOperationsManager;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

/**
 * The shared holder of a component's script operations and expression code sources, saved as
 * its own document "&lt;component full name&gt;Operations". The Java operation sets come from the
 * component's XML and are not written here.
 */
public class ComponentOperations extends MetaObject {

    private ComponentOperationsManager mOwner = null;
    private OperationDefinitionsImpl mJavaOps = null;
    private OperationDefinitionsImpl mJavaRowOps = null;
    private OperationDefinitionsImpl mScriptOps = null;
    private OperationDefinitionsImpl mScriptRowOps = null;
    private Map<String, CodeSourceImpl> mCodeSources = null;

    public ComponentOperations() {
        super();
    }

    ComponentOperations(int defScope) {
        super(defScope);
    }

    /**
     * Loads the persisted operations document of that name without keeping it in the definition
     * cache; null when there is none.
     */
    static ComponentOperations findDefObjectNoCache(String fullName) {
        ComponentOperations compOps = (ComponentOperations)
            MetaObjectManager.findMetaObject(fullName, 91, ComponentOperations.class, true);
        MetaObjectManager.removeMetaObject(fullName);
        return compOps;
    }

    ComponentOperationsManager getOwner() {
        return mOwner;
    }

    void setOwner(ComponentOperationsManager owner) {
        mOwner = owner;
    }

    String getOwnerName() {
        return (mOwner == null) ? "unknown" : mOwner.getFullName();
    }

    private OperationDefinitionsImpl adopt(OperationDefinitionsImpl ops) {
        if (ops != null) {
            ops.setDefScope(getDefScope());
            ops.setParent(this);
        }
        return ops;
    }

    OperationDefinitionsImpl getJavaOps() {
        return mJavaOps;
    }

    void setJavaOps(OperationDefinitionsImpl ops) {
        mJavaOps = adopt(ops);
    }

    OperationDefinitionsImpl getJavaRowOps() {
        return mJavaRowOps;
    }

    void setJavaRowOps(OperationDefinitionsImpl ops) {
        mJavaRowOps = adopt(ops);
    }

    OperationDefinitionsImpl getScriptOps() {
        return mScriptOps;
    }

    void setScriptOps(OperationDefinitionsImpl ops) {
        mScriptOps = adopt(ops);
    }

    OperationDefinitionsImpl getScriptRowOps() {
        return mScriptRowOps;
    }

    void setScriptRowOps(OperationDefinitionsImpl ops) {
        mScriptRowOps = adopt(ops);
    }

    /**
     * The full name without one trailing "Operations": "pkg.EmpOperations" gives "pkg.Emp".
     */
    private String getOperDefFullNameBase() {
        String name = getFullName();
        if (name != null && name.endsWith("Operations"))
            name = name.substring(0, name.length() - "Operations".length());
        return name;
    }

    /** A new set with the Java operations first, then the script operations. */
    OperationDefinitionsImpl getOperations() {
        OperationDefinitionsImpl combinedOps = adopt(new OperationDefinitionsImpl("MergedOps",
                                                                                  getOperDefFullNameBase() + "Ops"));
        combinedOps.addOperations(mJavaOps);
        combinedOps.addOperations(mScriptOps);
        return combinedOps;
    }

    OperationDefinitionsImpl getRowOperations() {
        OperationDefinitionsImpl combinedOps = adopt(new OperationDefinitionsImpl("MergedRowOps",
                                                                                  getOperDefFullNameBase() + "RowOps"));
        combinedOps.addOperations(mJavaRowOps);
        combinedOps.addOperations(mScriptRowOps);
        return combinedOps;
    }

    /** Searches script, row script, Java and Java row operations; the first match wins. */
    OperationDefinitionImpl lookupOperationDefinition(String id) {
        OperationDefinitionImpl ret = null;
        for (OperationDefinitionsImpl ops : new OperationDefinitionsImpl[] {mScriptOps, mScriptRowOps, mJavaOps,
                                                                            mJavaRowOps}) {
            if (ret == null && ops != null)
                ret = ops.lookupOperationDefinition(id);
        }
        return ret;
    }

    CodeSourceImpl getCodeSource(String name) {
        return (mCodeSources == null) ? null : mCodeSources.get(name);
    }

    List<CodeSourceImpl> getCodeSources() {
        return (mCodeSources == null) ? null : new ArrayList<CodeSourceImpl>(mCodeSources.values());
    }

    /**
     * A source whose name is already held is merged into the held one. Returns the live map.
     */
    Map<String, CodeSourceImpl> addCodeSource(CodeSourceImpl codeSource) {
        if (mCodeSources == null)
            mCodeSources = new HashMap<String, CodeSourceImpl>();
        CodeSourceImpl existing = mCodeSources.get(codeSource.getName());
        if (existing != null && existing != codeSource) {
            existing.merge(codeSource);
            codeSource = existing;
        }
        mCodeSources.put(codeSource.getName(), codeSource);
        codeSource.setParent(this);
        setDirty(true);
        return mCodeSources;
    }

    void setCodeSources(Map<String, CodeSourceImpl> codeSources) {
        mCodeSources = codeSources;
        if (codeSources != null)
            for (CodeSourceImpl codeSource : codeSources.values())
                codeSource.setParent(this);
    }

    /**
     * A copy with the same name, scope and owner, its own copies of the operation sets and of
     * the code sources.
     */
    @Override
    public ComponentOperations clone() {
        ComponentOperations copy = (ComponentOperations)super.clone();
        copy.mJavaOps = copy.adopt(mJavaOps == null ? null : mJavaOps.clone());
        copy.mJavaRowOps = copy.adopt(mJavaRowOps == null ? null : mJavaRowOps.clone());
        copy.mScriptOps = copy.adopt(mScriptOps == null ? null : mScriptOps.clone());
        copy.mScriptRowOps = copy.adopt(mScriptRowOps == null ? null : mScriptRowOps.clone());
        copy.mCodeSources = null;
        if (mCodeSources != null) {
            copy.mCodeSources = new HashMap<String, CodeSourceImpl>();
            for (CodeSourceImpl codeSource : mCodeSources.values()) {
                CodeSourceImpl csCopy = new CodeSourceImpl(codeSource);
                csCopy.setParent(copy);
                copy.mCodeSources.put(csCopy.getName(), csCopy);
            }
        }
        return copy;
    }

    @Override
    public String getDefXMLElementTag() {
        return "OperationDefinitions";
    }

    /**
     * Writes the script sets and the code sources; a source with no code is removed, since an
     * empty source cannot be read back.
     */
    @Override
    public void writeChildren(DefWriter writer) {
        super.writeChildren(writer);
        if (mScriptOps != null)
            mScriptOps.writeObject(writer);
        if (mScriptRowOps != null)
            mScriptRowOps.writeObject(writer);
        if (mCodeSources != null) {
            for (CodeSourceImpl codeSource : mCodeSources.values()) {
                String code = codeSource.getCode();
                if (code == null || code.isEmpty())
                    writer.removeElementByAttribute("ExpressionCodeSource", "Name", codeSource.getName());
                else
                    writer.writeObject(codeSource);
            }
        }
    }

    @Override
    public void loadXMLContentsNoResolve(DefElement xmlElement, String fullName) {
        if (fullName != null)
            setFullName(fullName);
        String base = getOperDefFullNameBase();
        // named as RemotableCompDef names the sets it creates, so a rewrite finds their elements
        setScriptOps(OperationDefinitionsImpl.loadOperationDefinitionsFromXML("ScriptMethods", xmlElement,
                                                                              base + "Operations"));
        setScriptRowOps(OperationDefinitionsImpl.loadOperationDefinitionsFromXML("RowScriptMethods", xmlElement,
                                                                                 base + "RowOperations"));
        for (Object o : xmlElement.getChildrenList("ExpressionCodeSource"))
            addCodeSource(CodeSourceImpl.loadFromXML((DefElement)o));
        setNew(false);
        setDirty(false);
    }
}
