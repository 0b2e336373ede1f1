package oracle.jbo.uicli.binding;

import oracle.adf.model.binding.DCDefBase;
import oracle.adf.model.binding.DCDefFactory;
import oracle.adf.model.binding.DCIteratorBindingDef;

/**
 * The default control definition factory. Subtypes: "DCPanel" (binding container), "DCAction"
 * (action), "DCTextField" (attribute), "DCTree" (tree), "DCTreeNode" (node type of a tree),
 * "DCIterator" (iterator).
 */
public class JUBindingDefFactoryImpl implements DCDefFactory {
    public JUBindingDefFactoryImpl() {
    }

    public DCDefBase createControlDef(String subType) {
        if ("DCPanel".equals(subType)) {
            return new JUFormDef();
        } else if ("DCAction".equals(subType)) {
            return new JUCtrlActionDef();
        } else if ("DCTextField".equals(subType)) {
            return new DCDefBase();
        } else if ("DCTree".equals(subType)) {
            return createTreeBindingDef();
        } else if ("DCTreeNode".equals(subType)) {
            return new JUCtrlHierTypeBinding();
        } else if ("DCIterator".equals(subType)) {
            return new DCIteratorBindingDef();
        }
        return null;
    }

    protected JUCtrlHierDef createTreeBindingDef() {
        return new JUCtrlHierDef();
    }
}
