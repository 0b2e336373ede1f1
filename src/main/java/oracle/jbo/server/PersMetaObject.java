package oracle.jbo.server;

import oracle.jbo.mom.DefinitionObject;
import oracle.jbo.mom.PersDefBase;

/**
 * The personalization counterpart of MetaObject: an overlay bound to a static definition.
 */
public abstract class PersMetaObject extends PersDefBase {

    public PersMetaObject() {
        super(MetaObjectManager.getSingleton());
    }

    public PersMetaObject(DefinitionObject staticDef) {
        super(MetaObjectManager.getSingleton(), staticDef);
    }
}
