package oracle.jbo.server;

import java.util.ArrayList;
import java.util.List;

import oracle.jbo.AttributeDef;
import oracle.jbo.Row;
import oracle.jbo.StructureDef;
import oracle.jbo.common.ListBindingDef;
import oracle.jbo.mom.PersDefBase;

/**
 * A definition whose instances are rows: ordered attributes, view accessors, list bindings, the
 * row class and the personalization bound to it.
 */
public abstract class RowDef extends DefObject implements StructureDef {

    private final ArrayList<AttributeDefImpl> mAttributeDefs = new ArrayList<AttributeDefImpl>();
    private ArrayList<ViewAccessorDef> mViewAccessorDefs = null;
    private ArrayList<ListBindingDef> mListBindingDefs = null;
    private Class mRowClass = Row.class;
    private PersDefBase mPersDef = null;

    RowDef(int defScope) {
        super(defScope);
    }

    public AttributeDef[] getAttributeDefs() {
        return mAttributeDefs.toArray(new AttributeDef[mAttributeDefs.size()]);
    }

    /** Adds the attribute as the last one and makes this definition its parent. */
    public void addAttributeDef(AttributeDefImpl attrDef) {
        attrDef.setParent(this);
        mAttributeDefs.add(attrDef);
    }

    @Override
    public int getAttributeIndexOf(String name) {
        for (int i = 0; i < mAttributeDefs.size(); i++)
            if (mAttributeDefs.get(i).getName().equals(name))
                return i;
        return -1;
    }

    @Override
    public AttributeDef getAttributeDef(int index) {
        return mAttributeDefs.get(index);
    }

    public List getViewAccessorDefs() {
        return mViewAccessorDefs;
    }

    public void addViewAccessorDef(ViewAccessorDef vaDef) {
        if (mViewAccessorDefs == null)
            mViewAccessorDefs = new ArrayList<ViewAccessorDef>();
        mViewAccessorDefs.add(vaDef);
    }

    public List getListBindingDefs() {
        return mListBindingDefs;
    }

    public void addListBindingDef(ListBindingDef lbDef) {
        if (mListBindingDefs == null)
            mListBindingDefs = new ArrayList<ListBindingDef>();
        mListBindingDefs.add(lbDef);
    }

    /** The Java class of this definition's rows. */
    public Class getRowClass() {
        return mRowClass;
    }

    void setRowClass(Class rowClass) {
        mRowClass = rowClass;
    }

    /** The personalization bound to this definition, or null. */
    public PersDefBase getPersDef() {
        return mPersDef;
    }

    public void setPersDef(PersDefBase persDef) {
        mPersDef = persDef;
    }
}
