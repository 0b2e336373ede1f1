package oracle.jbo.common;

/**
 * The definition of a list binding (a list of values for an attribute), known by its name.
 */
public class ListBindingDef {

    private final String mName;

    public ListBindingDef(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
