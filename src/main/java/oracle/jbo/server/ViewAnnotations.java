package oracle.jbo.server;

/**
 * The binding annotation descriptor of a component, the document "&lt;component full
 * name&gt;_Annotations"; it carries its loaded properties.
 */
public class ViewAnnotations extends MetaObject {

    static final int DEF_TYPE_ID = 93;

    public ViewAnnotations() {
        super();
    }

    /** Loads the descriptor; throws NoDefException when there is none. */
    static ViewAnnotations findDefObject(String fullName) {
        return (ViewAnnotations)MetaObjectManager.findMetaObject(fullName, DEF_TYPE_ID, ViewAnnotations.class, false);
    }

    @Override
    public String getDefXMLElementTag() {
        return "ViewAnnotations";
    }

    @Override
    public void loadXMLContentsNoResolve(oracle.jbo.mom.xml.DefElement xmlElement, String fullName) {
        loadProperties(xmlElement);
    }
}
