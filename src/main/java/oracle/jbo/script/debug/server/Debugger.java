package oracle.jbo.script.debug.server;

import groovy.lang.Script;

import oracle.jbo.ExprDef;

/**
 * The script debugger attached to this server, if any. While one is current, ExprEval keeps its
 * compiled scripts in the debugger's own library and hands it every evaluation script.
 */
public class Debugger {
    private static volatile Debugger mCurrent = null;

    private volatile Object mScriptLibrary = null;

    public static Debugger getCurrent() {
        return mCurrent;
    }

    /**
     * Attaches a debugger (null detaches it).
     */
    public static void setCurrent(Debugger debugger) {
        mCurrent = debugger;
    }

    public static boolean isEnabled() {
        return mCurrent != null;
    }

    public Object getScriptLibrary() {
        return mScriptLibrary;
    }

    public void setScriptLibrary(Object library) {
        mScriptLibrary = library;
    }

    /**
     * Called with each script compiled for evaluation and its ExprDef (null for a plain
     * expression); a debugger front end overrides it to map the script to its source.
     */
    public void prepareScript(Script script, ExprDef exprDef) {
    }
}
