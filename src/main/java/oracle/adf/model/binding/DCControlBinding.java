package oracle.adf.model.binding;

/**
 * Runtime binding that a control definition creates inside a binding container.
 */
public abstract class DCControlBinding {
    private DCBindingContainer mBindingContainer;
    private String mName;
    private DCDefBase mDef;

    public DCBindingContainer getBindingContainer() {
        return mBindingContainer;
    }

    void setBindingContainer(DCBindingContainer bindingContainer) {
        mBindingContainer = bindingContainer;
    }

    public String getName() {
        return mName;
    }

    void setName(String name) {
        mName = name;
    }

    public DCDefBase getDef() {
        return mDef;
    }

    void setDef(DCDefBase def) {
        mDef = def;
    }

    /** Detaches the binding from its container. */
    void release() {
        mBindingContainer = null;
    }
}
