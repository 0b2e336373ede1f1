package oracle.jbo.script.debug.common;

/**
 * Read-only description of an expression for a debugger and for mapping script line numbers.
 */
public interface DebugExprDef {
    String getDebugComponentName();

    String getDebugAttrName();

    String getDebugTriggerName();

    String getDebugExpressionSource();

    /**
     * Lines added before the expression in the compiled script.
     */
    int getDebugOffset();
}
