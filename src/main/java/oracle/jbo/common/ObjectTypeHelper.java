package oracle.jbo.common;

import java.util.HashMap;
import java.util.Map;

/** Display names of the numeric object type ids. */
public class ObjectTypeHelper {
    private static final Map<Integer, String> sTypeNames = new HashMap<Integer, String>();
    static {
        sTypeNames.put(81, "Operation");
        sTypeNames.put(291, "Component operations");
        sTypeNames.put(332, "Variable");
    }

    /** Returns the type's display name, or "Object" for an unknown id. */
    public static String getTypeNameFromId(int typeId) {
        String name = sTypeNames.get(typeId);
        return name != null ? name : "Object";
    }
}
