package oracle.binding.meta;

/**
 * A set of named definitions, such as the operations of a structure.
 */
public interface DefinitionContainer {
    /** The definition of that name (the first one when several share it), or null. */
    Object find(String name);
}
