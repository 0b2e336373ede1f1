package oracle.adf.model.binding;

import oracle.jbo.JboException;

/**
 * Names a binding container definition by full name; builds its container on first use. The id
 * is not kept.
 */
public class DCBindingContainerReference {
    private final String mFullName;
    private DCBindingContainer mBindingContainer;

    public DCBindingContainerReference(String id, String fullName) {
        mFullName = fullName;
    }

    public synchronized DCBindingContainer getBindingContainer() {
        if (mBindingContainer == null) {
            DCBindingContainerDef def = DCBindingContainerDef.findSessionDefObject(mFullName);
            if (def == null) {
                throw new JboException("No binding container definition " + mFullName);
            }
            mBindingContainer = new DCBindingContainer(def);
        }
        return mBindingContainer;
    }
}
