package oracle.jbo.uicli.binding;

import oracle.adf.model.binding.DCBindingContainerDef;

/**
 * The binding container definition of subtype "DCPanel".
 */
public class JUFormDef extends DCBindingContainerDef {
    public JUFormDef() {
    }
}
