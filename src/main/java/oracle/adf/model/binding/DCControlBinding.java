package oracle.adf.model.binding;

/**
 * Runtime binding that a control definition creates inside a binding container.
 */
public abstract class DCControlBinding {
    private DCBindingContainer mBindingContainer;
    private DCDefBase mDef;

    public DCBindingContainer getBindingContainer() {
        return mBindingContainer;
    }

    void setBindingContainer(DCBindingContainer bindingContainer) {
        mBindingContainer = bindingContainer;
    }

    public DCDefBase getDef() {
        return mDef;
    }

    void setDef(DCDefBase def) {
        mDef = def;
    }
}
