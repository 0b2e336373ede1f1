package oracle.jbo;

/** A variable manager that holds a current value per variable. */
public interface VariableValueManager extends VariableManager {
    void setVariableValue(Variable var, Object value);

    /** Returns the named variable's value, falling back to the parents; null if unset. */
    Object getVariableValue(String name);
}
