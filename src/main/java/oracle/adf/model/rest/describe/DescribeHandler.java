package oracle.adf.model.rest.describe;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

/**
 * Obtains the hint values of attributes from a REST describe payload.
 */
public class DescribeHandler {
    /**
     * The value of a hint comes from the custom mapper when it gives one, else from the values map
     * when it holds the hint, else from the attribute node's field for that hint (text, boolean or
     * number). Otherwise it is null.
     */
    public static Object obtainValue(PropertiesMapper mapper, Map valuesMap, String hint, ObjectNode attrNode) {
        if (mapper != null) {
            Object value = mapper.getValue(hint, valuesMap, attrNode);
            if (value != null) {
                return value;
            }
        }
        if (valuesMap != null && valuesMap.containsKey(hint)) {
            return valuesMap.get(hint);
        }
        for (HintAttrPropertyMapper property : HintAttrPropertyMapper.values()) {
            if (property.getHintName().equals(hint)) {
                JsonNode field = attrNode != null ? attrNode.get(property.getAttrPropertyName()) : null;
                if (field == null) {
                    return null;
                }
                if (field.isBoolean()) {
                    return field.booleanValue();
                }
                return field.isNumber() ? field.numberValue() : field.textValue();
            }
        }
        return null;
    }
}
