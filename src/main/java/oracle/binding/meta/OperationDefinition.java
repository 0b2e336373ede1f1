package oracle.binding.meta;

import java.util.List;

/**
 * Metadata of one operation.
 */
public interface OperationDefinition {
    /** The ParameterDefinitions in declaration order; empty when there are none. */
    List getOperationParameters();
}
