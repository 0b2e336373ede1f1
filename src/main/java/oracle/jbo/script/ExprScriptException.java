package oracle.jbo.script;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.jbo.ExprDef;
import oracle.jbo.JboException;
import oracle.jbo.JboWarning;
import oracle.jbo.script.debug.common.DebugExprDef;

import org.codehaus.groovy.runtime.InvokerInvocationException;

/**
 * A failure of an untrusted script, tied to its ExprDef. It keeps the frames of the script itself
 * (line numbers of the expression source) so that the script-level stack can be logged.
 */
public class ExprScriptException extends JboException {
    private final transient ExprDef mExprDef;
    private final List<StackTraceElement> mScriptStack = new ArrayList<StackTraceElement>();
    private final int mOffset;

    private ExprScriptException(Throwable cause, ExprDef exprDef) {
        super(cause);
        mExprDef = exprDef;
        mOffset = (exprDef instanceof DebugExprDef) ? ((DebugExprDef) exprDef).getDebugOffset() : 0;
        String className = exprDef != null ? exprDef.getExpressionClassName() : null;
        if (className != null) {
            for (StackTraceElement el : cause.getStackTrace()) {
                String name = el.getClassName();
                if (name.equals(className) || name.startsWith(className + "$")) {
                    mScriptStack.add(el);
                }
            }
        }
    }

    /**
     * Always throws: the exception itself when it already is an ExprScriptException, else a new
     * one whose cause is the script's exception.
     */
    public static void throwExceptionWithExprDef(Exception e, ExprDef exprDef) {
        if (e instanceof ExprScriptException) {
            throw (ExprScriptException) e;
        }
        Throwable cause = e;
        if (e instanceof InvokerInvocationException && e.getCause() != null) {
            cause = e.getCause();
        }
        throw new ExprScriptException(cause, exprDef);
    }

    /**
     * The expression's identifier and message, then one line per script frame.
     */
    public String getExprStack(Locale locale) {
        Throwable cause = getCause();
        String msg = null;
        if (cause instanceof JboWarning) {
            msg = ((JboWarning) cause).getLocalizedMessage(locale);
        } else if (cause != null) {
            msg = cause.getMessage();
        }
        if (msg == null) {
            msg = cause != null ? cause.getClass().getName() : getMessage();
        }
        StringBuilder sb = new StringBuilder();
        sb.append(mExprDef != null ? mExprDef.getExprIdentifier() : null).append(": ").append(msg);
        for (StackTraceElement el : mScriptStack) {
            sb.append("\n\tat ").append(el.getMethodName()).append(" (line ")
              .append(el.getLineNumber() - mOffset).append(')');
        }
        return sb.toString();
    }
}
