/*
 * Holds an attribute's name, index, kind and Java type, all fixed at construction, plus an SQL
 * type that can be changed later. The kind alone decides isViewAccessorAttribute and isQueriable.
 * The other AttributeDef answers are constants whatever the kind: row storage, no column, no list
 * binding, scale and precision 0, updateable, and neither key nor mandatory.
 */
package oracle.jbo.server;

import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeHints;
import oracle.jbo.ViewObject;
import oracle.jbo.common.ListBindingDef;
import oracle.jbo.common.NamedObjectImpl;

/**
 * An attribute definition of an entity or view definition; its parent is the owning definition.
 */
public class AttributeDefImpl extends NamedObjectImpl implements AttributeDef {

    private final int mIndex;
    private final byte mKind;
    private final Class mJavaType;
    /**
     * Stays java.sql.Types.OTHER until setSQLType is called; getElemSQLType returns OTHER
     * regardless of this value.
     */
    private int mSQLType = java.sql.Types.OTHER;

    public AttributeDefImpl(String name, int index, byte kind, Class javaType) {
        setName(name);
        mIndex = index;
        mKind = kind;
        mJavaType = javaType;
    }

    @Override
    public void setParent(NamedObjectImpl parent) {
        super.setParent(parent);
    }

    /** An attribute that yields the rows of a view accessor is of the row set kind. */
    public boolean isViewAccessorAttribute() {
        return mKind == ATTR_ROWSET;
    }

    @Override
    public byte getAttributeKind() {
        return mKind;
    }

    @Override
    public AttributeStorageEnum getAttributeStorage() {
        return AttributeStorageEnum.row;
    }

    @Override
    public String getColumnName() {
        return null;
    }

    @Override
    public String getColumnNameForQuery() {
        return null;
    }

    @Override
    public int getIndex() {
        return mIndex;
    }

    @Override
    public Class getJavaType() {
        return mJavaType;
    }

    @Override
    public String getLOVName() {
        return null;
    }

    @Override
    public ListBindingDef getListBindingDef() {
        return null;
    }

    @Override
    public int getSQLType() {
        return mSQLType;
    }

    public void setSQLType(int sqlType) {
        mSQLType = sqlType;
    }

    @Override
    public int getScale() {
        return 0;
    }

    @Override
    public int getPrecision() {
        return 0;
    }

    @Override
    public boolean isDiscrColumn() {
        return false;
    }

    /**
     * Every attribute reports itself selected, including row set and transient kinds.
     */
    @Override
    public boolean isSelected() {
        return true;
    }

    @Override
    public boolean isQueriable() {
        // Only persistent and SQL-derived kinds are queriable, so an ATTR_ROWSET accessor or any
        // other kind gives false.
        return mKind == ATTR_PERSISTENT || mKind == ATTR_SQL_DERIVED;
    }

    @Override
    public byte getUpdateableFlag() {
        // Reported as updateable for every kind, accessor attributes included.
        return UPDATEABLE;
    }

    @Override
    public boolean isPrimaryKey() {
        return false;
    }

    @Override
    public boolean isMandatory() {
        return false;
    }

    @Override
    public AttributeHints getUIHelper() {
        return null;
    }

    @Override
    public Class getElemType() {
        return null;
    }

    @Override
    public int getElemSQLType() {
        return java.sql.Types.OTHER;
    }

    /** Only accessor attributes yield a view object; this one does not. */
    @Override
    public ViewObject getAccessorVO(ViewObject srcVO) {
        return null;
    }
}
