package oracle.jbo.rules;

import oracle.jbo.AttributeDef;
import oracle.jbo.common.NamedObjectImpl;
import oracle.jbo.server.PDefAttribute;

/**
 * Base of the validation rules that own expressions. The owner is the validated object: an
 * attribute for attribute-level rules, else the definition.
 */
public abstract class AbstractValidator extends NamedObjectImpl {
    private final Object mOwner;
    private Object mTriggerType;

    protected AbstractValidator(String name, Object owner) {
        setName(name);
        mOwner = owner;
    }

    public Object getOwner() {
        return mOwner;
    }

    /**
     * The trigger this rule runs on, e.g. BeforeCommit; null when none.
     */
    public Object getTriggerType() {
        return mTriggerType;
    }

    public void setTriggerType(Object triggerType) {
        mTriggerType = triggerType;
    }

    /**
     * The base of this rule's expression identifiers: "[attribute.]rule".
     */
    public String getExprIdentifier() {
        if (mOwner instanceof AttributeDef || mOwner instanceof PDefAttribute) {
            return ((NamedObjectImpl)mOwner).getName() + "." + getName();
        }
        return getName();
    }
}
