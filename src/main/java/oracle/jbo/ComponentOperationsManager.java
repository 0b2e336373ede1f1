package oracle.jbo;

import oracle.jbo.common.OwnerType;

/**
 * This interface defines the operations on BC4J component object
 * on which expressions can be defined.
 */

public interface ComponentOperationsManager {
    /**
     * Get the full name of the component object
     *
     * @return full name
     */
    String getFullName();

    /**
     * Returns the code source for the given path.
     *
     * @param path
     * @return codeSource
     */
    CodeSource ensureCodeSource(String path);

    /**
     * Update the code source after being modified
     *
     * @param cs The codesource being updated
     */
    void updateCodeSource(CodeSource cs);

    /**
     * Lookup an expression within the component instance of the current context.
     *
     * @param hostType    The OwnerType for the expression (entity, vo etc).
     * @param sourceName  The name of the source.
     * @return            The ExprDef
     */
    ExprDef lookupExprDef(OwnerType hostType, String sourceName);
}
