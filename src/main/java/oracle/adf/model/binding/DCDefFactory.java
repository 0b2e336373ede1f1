package oracle.adf.model.binding;

/**
 * Creates control and container definitions by subtype name.
 */
public interface DCDefFactory {
    /** A new, uninitialised definition for the subtype, or null for an unknown or null subtype. */
    DCDefBase createControlDef(String subType);
}
