package oracle.jbo.server;

import oracle.jbo.ComponentObject;
import oracle.jbo.common.NamedObjectImpl;

/**
 * Base of runtime component instances; each holds the definition it was created from.
 */
public abstract class ComponentObjectImpl extends NamedObjectImpl implements ComponentObject {

    private final DefObject mDef;

    protected ComponentObjectImpl(String fullName, DefObject def) {
        setFullName(fullName);
        mDef = def;
    }

    public DefObject getDef() {
        return mDef;
    }
}
