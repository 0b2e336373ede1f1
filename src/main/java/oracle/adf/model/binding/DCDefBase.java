package oracle.adf.model.binding;

import java.util.HashMap;

import oracle.jbo.mom.DefinitionObject;

/**
 * Base of the binding definitions. Its values are kept as properties; the "id" value is its name.
 */
public class DCDefBase extends DefinitionObject {
    public DCDefBase() {
    }

    /** Merges the values into the definition: keys not given keep their values. */
    public void init(HashMap initValues) {
        mergePropertyMap(initValues);
        if (initValues.containsKey("id")) {
            setName((String)initValues.get("id"));
        }
    }

    /** The runtime binding of this definition in formBnd, or null for a definition that makes none. */
    protected DCControlBinding createControlBindingInstance(Object control, DCBindingContainer formBnd) {
        return null;
    }
}
