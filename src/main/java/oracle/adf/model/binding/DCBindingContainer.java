package oracle.adf.model.binding;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.jbo.uicli.binding.JUIteratorBinding;

/**
 * Runtime instance of a binding container definition: the control bindings its control
 * definitions create, by name.
 */
public class DCBindingContainer {
    private final Map<String, DCControlBinding> mBindings = new LinkedHashMap<String, DCControlBinding>();

    /** Creates the control bindings in definition order, so an iterator precedes the controls over it. */
    public DCBindingContainer(DCBindingContainerDef def) {
        for (DCDefBase controlDef : def.getControlDefs()) {
            DCControlBinding binding = controlDef.createControlBindingInstance(null, this);
            if (binding != null) {
                binding.setBindingContainer(this);
                binding.setDef(controlDef);
                mBindings.put(controlDef.getName(), binding);
            }
        }
    }

    public synchronized DCControlBinding findCtrlBinding(String name) {
        return mBindings.get(name);
    }

    public synchronized JUIteratorBinding findIteratorBinding(String name) {
        DCControlBinding binding = mBindings.get(name);
        return binding instanceof JUIteratorBinding ? (JUIteratorBinding)binding : null;
    }

    /** Drops every control binding. */
    public synchronized void release() {
        mBindings.clear();
    }
}
