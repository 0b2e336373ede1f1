package oracle.jbo;

/**
 * An object that owns bind variables: definitions, personalization definitions, row sets.
 */
public interface VariableManagerOwner extends VariableManagerOwnerBase {
    boolean hasVariables();

    /**
     * The current manager, or null.
     */
    VariableValueManager getVariableManager();

    /**
     * Creates the manager on first use and returns it.
     */
    VariableValueManager ensureVariableManager();
}
