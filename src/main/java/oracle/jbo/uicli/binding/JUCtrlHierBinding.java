package oracle.jbo.uicli.binding;

import oracle.adf.model.binding.DCControlBinding;

/**
 * Runtime tree binding over an iterator binding.
 */
public class JUCtrlHierBinding extends DCControlBinding {
    private final Object mControl;
    private final JUIteratorBinding mIterBinding;
    private final String[] mAttrNames;
    private JUCtrlHierTypeBinding[] mTypeBindings;
    private boolean mDynamicallyGeneratingLOVTypes;

    /** The type bindings are stored through setTypeBindings, which subclasses may extend. */
    public JUCtrlHierBinding(Object control, JUIteratorBinding iterBinding, String[] attrNames,
                             JUCtrlHierTypeBinding[] typeBindings) {
        mControl = control;
        mIterBinding = iterBinding;
        mAttrNames = attrNames;
        setTypeBindings(typeBindings);
    }

    public Object getControl() {
        return mControl;
    }

    public JUIteratorBinding getIteratorBinding() {
        return mIterBinding;
    }

    public String[] getAttrNames() {
        return mAttrNames;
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
