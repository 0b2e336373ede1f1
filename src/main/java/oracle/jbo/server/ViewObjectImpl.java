package oracle.jbo.server;

import java.util.List;

import oracle.jbo.AttributeDef;
import oracle.jbo.ViewObject;
import oracle.jbo.common.ListBindingDef;

/**
 * A view object instance backed by a view definition, whose attributes, accessors and list
 * bindings it shows.
 */
public class ViewObjectImpl extends ComponentObjectImpl implements ViewObject {

    private final boolean mShared;

    public ViewObjectImpl(String fullName, ViewDefImpl viewDef, boolean shared) {
        super(fullName, viewDef);
        mShared = shared;
    }

    /** True for an instance shared at application scope. */
    public boolean isShared() {
        return mShared;
    }

    public ViewDefImpl getViewDef() {
        return (ViewDefImpl)getDef();
    }

    public String getDefFullName() {
        return getViewDef().getFullName();
    }

    public AttributeDef[] getAttributeDefs() {
        return getViewDef().getAttributeDefs();
    }

    @Override
    public int getAttributeIndexOf(String name) {
        return getViewDef().getAttributeIndexOf(name);
    }

    @Override
    public AttributeDef getAttributeDef(int index) {
        return getViewDef().getAttributeDef(index);
    }

    public List getViewAccessorDefs() {
        return getViewDef().getViewAccessorDefs();
    }

    /** The list bindings of the definition as an array; null when it has none. */
    public ListBindingDef[] getListBindingDefsInternal() {
        List lbDefs = getViewDef().getListBindingDefs();
        return (lbDefs == null) ? null : (ListBindingDef[])lbDefs.toArray(new ListBindingDef[lbDefs.size()]);
    }

    /** The script operations of this view object's rows. */
    public OperationDefinitionsImpl getRowOperationDefinitions() {
        return getViewDef().getRowOperationDefinitions();
    }
}
