package oracle.adf.model.rest.describe;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

/**
 * Lets the creator of a describe attribute supply hint values of its own.
 */
public interface PropertiesMapper {
    /**
     * @return the value of the hint for the attribute described by attrNode, or null to use the
     * default mapping
     */
    Object getValue(String hint, Map valuesMap, ObjectNode attrNode);
}
