package oracle.adf.model.binding;

import java.util.ArrayList;
import java.util.List;

import oracle.jbo.uicli.mom.JUMetaObjectManager;

/**
 * Definition of a binding container: a full name and its control definitions, in order.
 */
public class DCBindingContainerDef extends DCDefBase {
    private final List<DCDefBase> mControlDefs = new ArrayList<DCDefBase>();

    public DCBindingContainerDef() {
    }

    /** The definition registered under that full name in the session registry, or null. */
    public static DCBindingContainerDef findSessionDefObject(String fullName) {
        return JUMetaObjectManager.getJUMom().findSessionBindingContainerDef(fullName);
    }

    public void addControlDef(DCDefBase def) {
        mControlDefs.add(def);
    }

    public List<DCDefBase> getControlDefs() {
        return mControlDefs;
    }
}
