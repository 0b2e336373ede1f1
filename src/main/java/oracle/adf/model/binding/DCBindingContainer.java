package oracle.adf.model.binding;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.jbo.uicli.binding.JUIteratorBinding;

/**
 * Runtime instance of a binding container definition: the control bindings its control
 * definitions create, by name.
 */
public class DCBindingContainer {
    private final String mName;
    private final Map<String, DCControlBinding> mBindings = new LinkedHashMap<String, DCControlBinding>();

    /** Creates the control bindings in definition order, so an iterator precedes the controls over it. */
    public DCBindingContainer(String id, DCBindingContainerDef def) {
        mName = id;
        for (DCDefBase controlDef : def.getControlDefs()) {
            DCControlBinding binding = controlDef.createControlBindingInstance(null, this);
            if (binding != null) {
                binding.setBindingContainer(this);
                binding.setName(controlDef.getName());
                binding.setDef(controlDef);
                mBindings.put(controlDef.getName(), binding);
            }
        }
    }

    public String getName() {
        return mName;
    }

    public synchronized DCControlBinding findCtrlBinding(String name) {
        return mBindings.get(name);
    }

    public synchronized JUIteratorBinding findIteratorBinding(String name) {
        DCControlBinding binding = mBindings.get(name);
        return binding instanceof JUIteratorBinding ? (JUIteratorBinding)binding : null;
    }

    /** Releases every control binding and empties the container. */
    public synchronized void release() {
        for (DCControlBinding binding : new ArrayList<DCControlBinding>(mBindings.values())) {
            binding.release();
        }
        mBindings.clear();
    }
}
