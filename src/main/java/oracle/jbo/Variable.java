package oracle.jbo;

/** A named, typed variable owned by a variable manager. */
public interface Variable {
    String getName();

    /** Returns the manager this variable was added to, or null. */
    VariableManager getVariableManager();

    Class getJavaType();

    int getSQLType();
}
