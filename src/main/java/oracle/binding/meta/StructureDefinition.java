package oracle.binding.meta;

/**
 * Metadata of a structure: the owner of attribute and operation definitions.
 */
public interface StructureDefinition {
    /**
     * @return the operations of this structure, never null
     */
    DefinitionContainer getOperationDefinitions();
}
