package oracle.jbo.server;

/**
 * The accessor attribute that an association adds to an entity: it names this side's end and
 * the other end.
 */
public class AssociationDefImpl extends AttributeDefImpl {

    private final Association mAssociation;
    private final String mEndName;
    private final String mOtherEndName;

    public AssociationDefImpl(String name, int index, byte kind, Association association, String endName,
                              String otherEndName) {
        super(name, index, kind, null);
        mAssociation = association;
        mEndName = endName;
        mOtherEndName = otherEndName;
    }

    public Association resolveAssociation() {
        return mAssociation;
    }

    public String getEndName() {
        return mEndName;
    }

    public String getOtherEndName() {
        return mOtherEndName;
    }

    public AssociationEnd getOtherAssociationEnd() {
        Association assoc = resolveAssociation();
        return (assoc == null) ? null : assoc.findEndByName(getOtherEndName());
    }
}
