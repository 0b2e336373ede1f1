package oracle.adf.model.adapter;

/**
 * Base of adapted data control implementations; its public methods are its operations.
 */
public abstract class AbstractImpl {
    private final AdapterDefinition mDefinition;

    protected AbstractImpl(AdapterDefinition definition) {
        mDefinition = definition;
    }

    public AdapterDefinition getDefinition() {
        return mDefinition;
    }
}
