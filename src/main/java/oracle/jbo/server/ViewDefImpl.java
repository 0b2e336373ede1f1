package oracle.jbo.server;

/**
 * The static definition of a view object.
 */
public class ViewDefImpl extends RowDef {

    /** For loading from a document, which gives the name. */
    public ViewDefImpl() {
        this(null);
    }

    public ViewDefImpl(String fullName) {
        super(DEF_SCOPE_SHARED);
        setFullName(fullName);
    }

    @Override
    public Class getBaseComponentClass() {
        return ViewObjectImpl.class;
    }

    @Override
    public String getDefXMLElementTag() {
        return "ViewObject";
    }
}
