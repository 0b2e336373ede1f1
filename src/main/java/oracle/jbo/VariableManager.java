package oracle.jbo;

/** An ordered, name-keyed set of variables with optional parent managers. */
public interface VariableManager {
    VariableManagerOwnerBase getVarMgrOwnerBase();

    /** All visible variables: own ones, then the parents'. */
    Variable[] getVariables();

    /** Own variables only. */
    Variable[] getDeclaredVariables();

    void addVariables(Variable[] vars);

    /** Adds or replaces by name, and makes this the variable's manager. */
    void addVariable(Variable var);

    void removeVariable(String name);

    /** Like lookupVariable, but throws NoDefException when there is none. */
    Variable findVariable(String name);

    /** Returns the named variable, searching the parents too, or null. */
    Variable lookupVariable(String name);
}
