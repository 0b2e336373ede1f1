package oracle.jbo.rules;

import oracle.jbo.AttributeDef;
import oracle.jbo.common.NamedObjectImpl;
import oracle.jbo.server.PDefAttribute;

/**
 * A validator whose rule is a Groovy expression.
 */
public class JboExpressionValidator extends AbstractValidator {
    public JboExpressionValidator(String name, Object owner) {
        super(name, owner);
    }

    /**
     * The owner definition's full name, with ".attribute" for an attribute owner.
     */
    public String getOwnerName() {
        Object owner = getOwner();
        if (!(owner instanceof NamedObjectImpl)) {
            return null;
        }
        NamedObjectImpl named = (NamedObjectImpl)owner;
        if ((owner instanceof AttributeDef || owner instanceof PDefAttribute) && named.getParent() != null) {
            return named.getParent().getFullName() + "." + named.getName();
        }
        return named.getFullName();
    }
}
