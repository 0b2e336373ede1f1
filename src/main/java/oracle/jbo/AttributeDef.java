package oracle.jbo;

import oracle.adf.share.security.AllowUntrustedScriptAccess;
import oracle.jbo.common.ListBindingDef;

/**
 * Only the methods named in this list are open to untrusted scripts. Names are matched as plain
 * strings, so renaming a listed method, or adding one that scripts need, means updating this list
 * too.
 */
@AllowUntrustedScriptAccess(methodNames=
{
    "getAttributeKind", "getName", "getIndex", "getJavaType", "getPrecision", "getScale", "getUIHelper", "isQueriable", "getProperty", "isMandatory",
    "getUpdateableFlag"
})
public interface AttributeDef extends Properties {
    enum AttributeStorageEnum {
        row,
        collection,
        entityRow
    }

    // ATTR_ values are what getAttributeKind returns. ATTR_VARIABLE is (byte) 0xff, which is -1 as
    // a signed byte, so compare against the constant and never against 255.
    byte ATTR_VARIABLE = (byte) 0xff;
    byte ATTR_PERSISTENT = 0;
    byte ATTR_SQL_DERIVED = 1;
    byte ATTR_ASSOCIATED_ROW = 2;
    byte ATTR_TRANSIENT = 3;
    byte ATTR_DYNAMIC = 4;
    byte ATTR_ENTITY_DERIVED = 5;
    byte ATTR_ASSOCIATED_ROWITERATOR = 6;
    byte ATTR_ROWSET = 7;

    // This kind sits apart from the 0 to 7 run above, so a new kind should not reuse 99.
    byte ATTR_HIDDEN = 99;

    // These are the only three values getUpdateableFlag is documented to return.
    byte READONLY = 0;
    byte UPDATEABLE_WHILE_NEW = 1;
    byte UPDATEABLE = 2;

    /**
     * @return the kind of this attribute, one of the ATTR_ constants.
     */
    byte getAttributeKind();

    AttributeStorageEnum getAttributeStorage();

    /**
     * @return the name of this property as defined in the component.
     */
    String getName();

    /**
     * @return the column name of this property as defined in the database
     * table.  If there is no column name, null will be returned.
     */
    String getColumnName();

    String getColumnNameForQuery();

    /**
     * Get the index of the attribute.
     * @return the index
     */
    int getIndex();

    /**
     * Get the primitive/class type of this property.
     * @return the java class (primitive) type of this property (String, Long,
     * int, Hashtable, etc).
     */
    public Class getJavaType();

    /**
     * Get the name of the list of values associated with this property.
     * @return the name of the list of values, or NULL if none
     */
    public String getLOVName();

    /**
     * Get the list-attribute binding for this attribute's value.
     * @return listBinding - the list-attribute binding represented by this attribute
     */
    ListBindingDef getListBindingDef();

    /**
     * Get the SQL type of this property.
     * @return the SQL type of this property as a java.sql.Types constant.
     */
    public int getSQLType();

    /**
     * Get the scale of this property's column.  The scale is the number of
     * digits-to-the-right.
     * @return the SQL column scale of this property.
     */
    public int getScale();

    /**
     * Get the SQL precision (length) of this property.
     * @return the SQL precision of this property.
     */
    public int getPrecision();

    /**
     * detects if this attribute value is used as discriminator column value
     * @return true if this attribute is used as a discriminator for an
     *         entity collection containing multiple entity row types.
     */
    boolean isDiscrColumn();

    boolean isSelected();

    boolean isQueriable();

    /**
     * @return byte constant indicating the updateability of this attribute:
     * READONLY, UPDATEABLE_WHILE_NEW or UPDATEABLE.
     */
    byte getUpdateableFlag();

    /**
     * @return boolean indicating if this attribute is a primary key or not
     */
    boolean isPrimaryKey();

    /**
     * @return boolean indicating whether this attribute is mandatory.
     */
    boolean isMandatory();

    /**
     * @return hints for the UI presenter.
     */
    AttributeHints getUIHelper();

    /**
     * Get the element type(Class) of this attribute if it is a Collection
     * based attribute.
     * @return Class
     */
    Class getElemType();

    /**
     * Get the element SQL type of this attribute if it is a Collection
     * based attribute.
     * @return int SQLType of the element of this attribute
     */
    int getElemSQLType();

    /**
     * Gets an appropriate viewobject instance for the given source view object
     * @param srcVO
     * @return the accessor view object
     */
    public ViewObject getAccessorVO(ViewObject srcVO);

}
