package oracle.adf.model.adapter;

import oracle.adf.model.BindingContext;
import oracle.adf.model.binding.DCDataControl;
import oracle.jbo.uicli.binding.JUCtrlActionBinding;

/**
 * Base of adapted data control implementations; its public methods are its operations.
 */
public abstract class AbstractImpl {
    private final AdapterDefinition mDefinition;

    protected AbstractImpl(AdapterDefinition definition) {
        mDefinition = definition;
    }

    public AdapterDefinition getDefinition() {
        return mDefinition;
    }

    /** Runs a custom method action on this object; failures reach the action as AdapterExceptions. */
    public boolean invokeOperation(BindingContext ctx, JUCtrlActionBinding action) {
        return DCDataControl.invokeMethodAction(this, action, true);
    }
}
