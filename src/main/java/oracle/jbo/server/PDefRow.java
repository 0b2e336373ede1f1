package oracle.jbo.server;

import java.util.ArrayList;
import java.util.List;

import oracle.jbo.AttributeDef;
import oracle.jbo.VariableManagerOwner;
import oracle.jbo.common.ListBindingDef;
import oracle.jbo.common.NamedObjectImpl;
import oracle.jbo.mom.DefinitionObject;

/**
 * The personalization of a row definition (an entity or view definition): personalized
 * variables and operations, plus the list bindings it adds.
 */
public class PDefRow extends PDefComponentObjectBase {

    private ArrayList<ListBindingDef> mListBindingDefs = null;

    public PDefRow() {
        super();
    }

    public PDefRow(DefinitionObject staticDef) {
        super(staticDef);
    }

    /** The static row definition named without the personalization prefix: registered, else loaded from its document. */
    @Override
    public DefinitionObject findStaticDefinitionObject(String name) {
        return (DefinitionObject)MetaObjectManager.findMetaObject(getTrimmedFullName(name), 0, RowDef.class, true);
    }

    @Override
    public void applyPersonalization(int applyFlags, Object target) {
        if (target instanceof VariableManagerOwner)
            applyVariables((VariableManagerOwner)target);
        if ((applyFlags & APPLY_PERS_PROPS) != 0 && target instanceof NamedObjectImpl)
            applyPropertiesPersonalization((NamedObjectImpl)target);
    }

    @Override
    public String getDefXMLElementTag() {
        return "PDefRow";
    }

    /** The attributes this personalization adds: nothing in the project adds any. */
    public AttributeDef[] getAttributeDefs2() {
        return null;
    }

    /** The view accessors this personalization adds: nothing in the project adds any. */
    public List getViewAccessorDefs() {
        return null;
    }

    public List getListBindingDefs() {
        return mListBindingDefs;
    }

    public void addListBindingDef(ListBindingDef lbDef) {
        if (mListBindingDefs == null)
            mListBindingDefs = new ArrayList<ListBindingDef>();
        mListBindingDefs.add(lbDef);
    }

    /** A static row definition gets this object as its personalization. */
    @Override
    protected void setStaticDef(DefinitionObject staticDef) {
        super.setStaticDef(staticDef);
        if (staticDef instanceof RowDef)
            ((RowDef)staticDef).setPersDef(this);
    }
}
