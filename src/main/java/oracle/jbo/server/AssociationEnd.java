package oracle.jbo.server;

/**
 * One end of an association: its name, the definition that owns it and its key attributes.
 */
public class AssociationEnd {

    private final String mName;
    private final DefObject mOwner;
    private final AttributeDefImpl[] mAttributeDefs;

    public AssociationEnd(String name, DefObject owner, AttributeDefImpl[] attrDefs) {
        mName = name;
        mOwner = owner;
        mAttributeDefs = attrDefs;
    }

    public String getName() {
        return mName;
    }

    public DefObject getOwner() {
        return mOwner;
    }

    public AttributeDefImpl[] getAttributeDefImpls() {
        return mAttributeDefs;
    }
}
