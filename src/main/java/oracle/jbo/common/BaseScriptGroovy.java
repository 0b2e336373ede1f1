package oracle.jbo.common;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.MissingMethodException;
import groovy.lang.Script;

import java.lang.reflect.Method;

import oracle.jbo.ExprDef;
import oracle.jbo.ExprEval;
import oracle.jbo.script.ScriptHelper;

import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * Base class of every compiled expression script.
 */
public abstract class BaseScriptGroovy extends Script {
    public BaseScriptGroovy() {
    }

    public BaseScriptGroovy(Binding binding) {
        super(binding);
    }

    /**
     * Calls the script method name with args. With applyTrust, a method that declares a trust mode
     * in its ExprDef.META runs with that mode on the binding's trust stack.
     */
    public Object internalInvokeMethod(boolean applyTrust, String name, Object[] args) {
        Object[] argArray = args != null ? args : new Object[0];
        if (getMetaClass().respondsTo(this, name, argArray).isEmpty()) {
            ScriptHelper.throwMissingMethodException(name, this, argArray);
        }
        ExprDef.META meta = applyTrust ? findMeta(name, argArray.length) : null;
        Binding binding = getBinding();
        if (meta == null || !(binding instanceof ExprEval.GlobalGroovyBinding)) {
            return InvokerHelper.invokeMethod(this, name, argArray);
        }
        ExprEval.GlobalGroovyBinding ggb = (ExprEval.GlobalGroovyBinding) binding;
        ggb.pushTrust(meta.trustMode());
        try {
            return InvokerHelper.invokeMethod(this, name, argArray);
        } finally {
            ggb.popTrust();
        }
    }

    private ExprDef.META findMeta(String name, int argCount) {
        for (Class c = getClass(); c != null && c != BaseScriptGroovy.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == argCount) {
                    ExprDef.META meta = m.getAnnotation(ExprDef.META.class);
                    if (meta != null) {
                        return meta;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A method the script does not have is a closure bound under its name, else a method of the
     * expression's source row.
     */
    @Override
    public Object invokeMethod(String name, Object args) {
        try {
            return getMetaClass().invokeMethod(this, name, args);
        } catch (MissingMethodException mme) {
            if (!name.equals(mme.getMethod()) || mme.getType() != getClass()) {
                throw mme;
            }
            Object closure = variable(name);
            if (closure instanceof Closure) {
                return ((Closure) closure).call(InvokerHelper.asArray(args));
            }
            Object source = variable(ExprEval.EXPR_KEY_ADFSOURCE);
            if (source == null) {
                throw mme;
            }
            return InvokerHelper.invokeMethod(source, name, args);
        }
    }

    /**
     * The binding's value of name, or null when it has none.
     */
    private Object variable(String name) {
        try {
            return getBinding().getVariable(name);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
