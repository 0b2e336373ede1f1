package oracle.jbo.uicli.binding;

import oracle.adf.model.binding.DCControlBinding;

/**
 * Runtime iterator binding that a DCIteratorBindingDef creates in a binding container.
 */
public class JUIteratorBinding extends DCControlBinding {
    public JUIteratorBinding() {
    }
}
