package oracle.jbo.script;

/**
 * Counts the nesting depth of privileged sections (Java calls made for a script) of an evaluation.
 */
public interface ExprPrivCounter {
    int pushPriv();

    int popPriv();
}
