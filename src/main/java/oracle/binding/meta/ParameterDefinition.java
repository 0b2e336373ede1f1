package oracle.binding.meta;

/**
 * Metadata of one operation parameter.
 */
public interface ParameterDefinition {
    String getName();
}
