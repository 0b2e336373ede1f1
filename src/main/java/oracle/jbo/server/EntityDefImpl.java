package oracle.jbo.server;

/**
 * The static definition of an entity.
 */
public class EntityDefImpl extends RowDef {

    /** For loading from a document, which gives the name. */
    public EntityDefImpl() {
        this(null);
    }

    public EntityDefImpl(String fullName) {
        super(DEF_SCOPE_SHARED);
        setRowClass(EntityImpl.class);
        setFullName(fullName);
    }

    @Override
    public Class getBaseComponentClass() {
        return EntityImpl.class;
    }

    @Override
    public String getDefXMLElementTag() {
        return "Entity";
    }
}
