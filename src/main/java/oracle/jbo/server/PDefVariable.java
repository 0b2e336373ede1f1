package oracle.jbo.server;

import oracle.jbo.common.NamedObjectImpl;
import oracle.jbo.mom.DefinitionObject;
import oracle.jbo.mom.PersDefBase;
import oracle.jbo.mom.xml.DefElement;

/**
 * The personalized settings (properties) of one bind variable, keyed by the variable name.
 */
public class PDefVariable extends PersDefBase {

    public PDefVariable() {
        super(MetaObjectManager.getSingleton());
    }

    @Override
    public DefinitionObject findStaticDefinitionObject(String name) {
        return null;
    }

    /** Merges this personalization's properties into the variable; a null target is ignored. */
    @Override
    public void applyPersonalization(int applyFlags, Object target) {
        if (target instanceof NamedObjectImpl)
            applyPropertiesPersonalization((NamedObjectImpl)target);
    }

    /** Reads the variable name besides what every personalization reads. */
    @Override
    public void loadXMLContents(DefElement xmlElement, String fullName) {
        super.loadXMLContents(xmlElement, fullName);
        setName(xmlElement.readString("Name"));
    }

    @Override
    public String getDefXMLElementTag() {
        return "PDefVariable";
    }
}
