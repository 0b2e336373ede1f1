package oracle.jbo;

/**
 * Marks classes that use the reserved expression variable names.
 */
public interface JboReservedVarNames {
}
