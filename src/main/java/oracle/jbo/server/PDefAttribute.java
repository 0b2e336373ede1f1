package oracle.jbo.server;

import oracle.jbo.mom.PersDefBase;

/**
 * The personalization overlay of one attribute; expressions and validators only test for it.
 */
public abstract class PDefAttribute extends PersDefBase {

    protected PDefAttribute() {
        super(MetaObjectManager.getSingleton());
    }
}
