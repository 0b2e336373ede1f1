package oracle.adf.model.adapter.dataformat;

import java.util.Hashtable;

import oracle.binding.meta.StructureDefinition;

/**
 * Definition of an attribute of a data control structure, with a property table that is
 * created on demand.
 */
public class AttributeDef {
    private final String mName;
    private final StructureDefinition mParent;
    private final String mJavaType;
    private final boolean mReadOnly;
    private final boolean mKey;
    private Hashtable mProperties = null;

    public AttributeDef(String name, StructureDefinition parent, String javaType, boolean isReadOnly,
                        boolean isKey) {
        mName = name;
        mParent = parent;
        mJavaType = javaType;
        mReadOnly = isReadOnly;
        mKey = isKey;
    }

    public String getName() {
        return mName;
    }

    /**
     * @return the property table, null until it is created
     */
    public Hashtable getProperties() {
        return mProperties;
    }

    public Object getProperty(String name) {
        return mProperties != null ? mProperties.get(name) : null;
    }

    protected boolean isPropertyMapNull() {
        return mProperties == null;
    }

    protected void initPropertyMap() {
        mProperties = new Hashtable();
    }

    /**
     * Stores a property; a null value removes it.
     */
    protected void putProperty(String name, Object value) {
        if (value == null) {
            mProperties.remove(name);
        } else {
            mProperties.put(name, value);
        }
    }
}
