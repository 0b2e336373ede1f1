package oracle.jbo.uicli.binding;

import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.model.binding.DCDefBase;

/**
 * Definition of a tree binding. Its values: "IterBinding" (name of the iterator binding),
 * "AttrNames" (String[]), "TypeBindings" (JUCtrlHierTypeBinding[]), "CascadeRangeSize" (whether
 * child levels use the parent's range size).
 */
public class JUCtrlHierDef extends DCDefBase {
    public JUCtrlHierDef() {
    }

    protected void setCasacadeRangeSize(boolean cascade) {
        setProperty("CascadeRangeSize", Boolean.valueOf(cascade));
    }

    /** The iterator binding of formBnd this tree is over, or null. */
    public JUIteratorBinding getIterBinding(DCBindingContainer formBnd) {
        String name = (String)getProperty("IterBinding");
        return name != null ? formBnd.findIteratorBinding(name) : null;
    }

    public String[] getAttrNames() {
        String[] names = (String[])getProperty("AttrNames");
        return names != null ? names : new String[0];
    }

    public JUCtrlHierTypeBinding[] getTypeBindings() {
        JUCtrlHierTypeBinding[] types = (JUCtrlHierTypeBinding[])getProperty("TypeBindings");
        return types != null ? types : new JUCtrlHierTypeBinding[0];
    }
}
