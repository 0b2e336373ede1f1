package oracle.jbo.server;

/**
 * A definition that exposes its operation definitions.
 */
public interface OperationDefinitionContainer {
    OperationDefinitionsImpl getOperationDefinitions();
}
