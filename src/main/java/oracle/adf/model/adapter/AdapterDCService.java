package oracle.adf.model.adapter;

import oracle.adf.model.BindingContext;
import oracle.adf.model.binding.DCDataControl;
import oracle.jbo.uicli.binding.JUCtrlActionBinding;

/**
 * A data control that delegates to an adapted data control object.
 */
public class AdapterDCService extends DCDataControl {
    public AdapterDCService(String name, Object adaptedDC) {
        super(name, adaptedDC);
    }

    public Object getAdaptedDC() {
        return getDataProvider();
    }

    /** Calls the operation on the adapted object; its failures reach the action as AdapterExceptions. */
    @Override
    public boolean invokeOperation(BindingContext ctx, JUCtrlActionBinding action) {
        return invokeMethodAction(getAdaptedDC(), action, true);
    }
}
