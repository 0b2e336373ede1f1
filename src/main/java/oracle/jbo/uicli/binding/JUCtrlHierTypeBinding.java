package oracle.jbo.uicli.binding;

import oracle.adf.model.binding.DCDefBase;

/**
 * Definition of one node type of a tree binding.
 */
public class JUCtrlHierTypeBinding extends DCDefBase {
    public JUCtrlHierTypeBinding() {
    }
}
