package oracle.adf.model.binding;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import oracle.adf.model.BindingContext;
import oracle.adf.model.adapter.AdapterException;
import oracle.jbo.JboException;
import oracle.jbo.uicli.binding.JUCtrlActionBinding;
import oracle.jbo.uicli.binding.JUCtrlActionDef;

/**
 * A named data control over a data provider, a plain Java object whose public methods are its
 * operations.
 */
public class DCDataControl {
    /** Action code of an action binding that calls a method of the data provider. */
    public static final int ACTION_CUSTOM_METHOD = 999;

    private final String mName;
    private final Object mDataProvider;
    private BindingContext mBindingContext;

    public DCDataControl(String name, Object dataProvider) {
        mName = name;
        mDataProvider = dataProvider;
    }

    public String getName() {
        return mName;
    }

    public Object getDataProvider() {
        return mDataProvider;
    }

    public BindingContext getBindingContext() {
        return mBindingContext;
    }

    public void setBindingContext(BindingContext ctx) {
        mBindingContext = ctx;
    }

    /**
     * Runs a custom method action on the data provider. Returns false when the action is not
     * handled: no action, another action code, or no matching method.
     */
    public boolean invokeOperation(BindingContext ctx, JUCtrlActionBinding action) {
        return invokeMethodAction(getDataProvider(), action, false);
    }

    /**
     * Calls the public method of target that the custom method action names and whose parameters
     * accept the action's values, and stores its result on the action. A failure of the method is
     * stored as the action's error: as is when it is a JboException (an AdapterException when
     * adapterErrors is set), else wrapped.
     */
    protected static boolean invokeMethodAction(Object target, JUCtrlActionBinding action, boolean adapterErrors) {
        if (target == null || action == null || !(action.getDef() instanceof JUCtrlActionDef)) {
            return false;
        }
        JUCtrlActionDef def = (JUCtrlActionDef)action.getDef();
        if (def.getActionId() != ACTION_CUSTOM_METHOD) {
            return false;
        }
        Object[] args = action.getParams().toArray();
        Method method = findMethod(target.getClass(), def.getMethodName(), args);
        if (method == null) {
            return false;
        }
        try {
            // a public method of a class that is not public, such as an anonymous one
            method.trySetAccessible();
            action.setResult(method.invoke(target, args));
        } catch (InvocationTargetException e) {
            action.setError(toError(e.getCause(), adapterErrors));
        } catch (IllegalAccessException e) {
            action.setError(toError(e, adapterErrors));
        }
        return true;
    }

    private static JboException toError(Throwable t, boolean adapterErrors) {
        if (adapterErrors) {
            return t instanceof AdapterException ? (AdapterException)t : new AdapterException(t);
        }
        return t instanceof JboException ? (JboException)t : new JboException(t);
    }

    private static Method findMethod(Class cls, String name, Object[] args) {
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length
                && !Modifier.isStatic(m.getModifiers()) && accepts(m.getParameterTypes(), args)) {
                return m;
            }
        }
        return null;
    }

    private static boolean accepts(Class[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            Class type = types[i].isPrimitive() ? wrapper(types[i]) : types[i];
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class wrapper(Class primitive) {
        return java.lang.invoke.MethodType.methodType(primitive).wrap().returnType();
    }
}
