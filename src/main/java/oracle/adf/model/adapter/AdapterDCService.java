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

    /** An AbstractImpl runs the operation itself; any other adapted object is called as a data provider. */
    @Override
    public boolean invokeOperation(BindingContext ctx, JUCtrlActionBinding action) {
        if (getAdaptedDC() instanceof AbstractImpl) {
            return ((AbstractImpl)getAdaptedDC()).invokeOperation(ctx, action);
        }
        return invokeMethodAction(getAdaptedDC(), action, true);
    }
}
