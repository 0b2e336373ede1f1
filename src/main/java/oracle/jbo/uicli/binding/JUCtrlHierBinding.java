package oracle.jbo.uicli.binding;

import oracle.adf.model.binding.DCControlBinding;

/**
 * Runtime tree binding; of its constructor values it keeps the type bindings.
 */
public class JUCtrlHierBinding extends DCControlBinding {
    private JUCtrlHierTypeBinding[] mTypeBindings;
    private boolean mDynamicallyGeneratingLOVTypes;

    /** The type bindings are stored through setTypeBindings, which subclasses may extend. */
    public JUCtrlHierBinding(Object control, JUIteratorBinding iterBinding, String[] attrNames,
                             JUCtrlHierTypeBinding[] typeBindings) {
        setTypeBindings(typeBindings);
    }

    public JUCtrlHierTypeBinding[] getTypeBindings() {
        return mTypeBindings;
    }

    protected void setTypeBindings(JUCtrlHierTypeBinding[] typeBindings) {
        mTypeBindings = typeBindings;
    }

    public boolean isDynamicallyGeneratingLOVTypes() {
        return mDynamicallyGeneratingLOVTypes;
    }

    public void setDynamicallyGeneratingLOVTypes(boolean dynamic) {
        mDynamicallyGeneratingLOVTypes = dynamic;
    }
}
