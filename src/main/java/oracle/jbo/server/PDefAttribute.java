package oracle.jbo.server;

import oracle.jbo.common.NamedObjectImpl;
import oracle.jbo.mom.DefinitionObject;
import oracle.jbo.mom.PersDefBase;

/**
 * The personalization overlay of one attribute.
 */
public class PDefAttribute extends PersDefBase {

    public PDefAttribute() {
        super(MetaObjectManager.getSingleton());
    }

    @Override
    public DefinitionObject findStaticDefinitionObject(String name) {
        return null;
    }

    @Override
    public void applyPersonalization(int applyFlags, Object target) {
        if (target instanceof NamedObjectImpl)
            applyPropertiesPersonalization((NamedObjectImpl)target);
    }

    @Override
    public String getDefXMLElementTag() {
        return "PDefAttribute";
    }
}
