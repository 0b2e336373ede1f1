package oracle.jbo.script;

import groovy.lang.GroovyInterceptable;
import groovy.lang.MetaClass;
import groovy.lang.MissingMethodException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import oracle.adf.share.security.AllowUntrustedScriptAccess;
import oracle.jbo.ExprEval;
import oracle.jbo.ExprValueSupplier;
import oracle.jbo.ExprWrappable;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;
import oracle.jbo.common.JboAbstractMap;
import oracle.jbo.common.JboBeanUtils;
import oracle.jbo.common.RowSetHelper;
import oracle.jbo.domain.ObjectWrapper;

import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * What scripts see instead of a value supplier or a row: property reads and writes and method
 * calls go through it, and untrusted scripts are held to what the target's type allows.
 */
public class ExprEvalWrapper implements GroovyInterceptable, ObjectWrapper {
    /** Members no untrusted script may use on a wrapped object. */
    private static final Set<String> DENIED = new HashSet<String>(Arrays.asList(
        "getClass", "class", "getMetaClass", "metaClass", "setMetaClass", "invokeMethod", "getWrapped", "unwrap"));
    /** Object methods an untrusted script may call on any wrapped object. */
    private static final Set<String> OBJECT_METHODS = new HashSet<String>(Arrays.asList("toString", "equals", "hashCode"));
    /** The row iterator aggregates that RowSetHelper answers. */
    private static final Set<String> AGGREGATES = new HashSet<String>(Arrays.asList("sum", "count", "avg"));

    private final Object mWrapped;
    private final ExprEval.GlobalGroovyBinding mBinding;
    private final String mName;
    private transient MetaClass mMetaClass;

    public ExprEvalWrapper(ExprValueSupplier sup, ExprEval.GlobalGroovyBinding binding, ExprEval.GlobalGroovyBinding parent) {
        mWrapped = sup;
        mBinding = binding;
        mName = ExprEval.EXPR_KEY_ADFSELF;
    }

    private ExprEvalWrapper(Object target, ExprEval.GlobalGroovyBinding binding, String name) {
        mWrapped = target;
        mBinding = binding;
        mName = name;
    }

    public static Object wrapInGroovyObject(Object value, ExprEval.GlobalGroovyBinding binding) {
        return wrapInGroovyObject(value, binding, null);
    }

    /**
     * Rows and other ExprWrappable values, and row iterators (for their aggregates), are wrapped;
     * any other value is returned as it is.
     */
    public static Object wrapInGroovyObject(Object value, ExprEval.GlobalGroovyBinding binding, String name) {
        if ((value instanceof ExprWrappable || value instanceof RowIterator) && !(value instanceof ExprEvalWrapper)) {
            return new ExprEvalWrapper(value, binding, name);
        }
        return value;
    }

    public Object getWrapped() {
        return mWrapped;
    }

    /**
     * The object behind this wrapper and any wrappers nested in it.
     */
    public Object unwrap() {
        Object o = mWrapped;
        while (o instanceof ExprEvalWrapper) {
            o = ((ExprEvalWrapper) o).mWrapped;
        }
        return o;
    }

    public Object unwrapObject() {
        return unwrap();
    }

    /**
     * Reads one named value, unwrapped. internal is true when the framework itself asks, false for
     * a script's access, which an untrusted script must be allowed.
     */
    public Object getPropertyInternal(String name, boolean internal) {
        Object target = unwrap();
        if (!internal && isChecked() && !isAttribute(target, name)) {
            checkAccess(target, name, propertyMethods("get", "is", name));
        }
        if (target instanceof ExprValueSupplier) {
            return ((ExprValueSupplier) target).getExprVarVal(name);
        }
        if (target instanceof Row) {
            return ExprEval.getRowVal((Row) target, name);
        }
        return JboBeanUtils.getPropertyInMapOrBean(target, name);
    }

    /**
     * Unless raw, a null marker becomes null and the value is wrapped for Groovy.
     */
    public Object getPropertyInternal(String name, boolean internal, boolean raw) {
        Object val = getPropertyInternal(name, internal);
        if (raw) {
            return val;
        }
        return JboAbstractMap.MAP_NULL_VALUE.equals(val) ? null : wrapInGroovyObject(val, mBinding, name);
    }

    public Object getProperty(String name) {
        return getPropertyInternal(name, false, false);
    }

    /**
     * A script's assignment: a row attribute of the target (or of the supplier's source row), else
     * a map entry or bean property.
     */
    public void setProperty(String name, Object value) {
        Object val = plain(value);
        Object target = unwrap();
        Row row = sourceRow(target);
        if (isChecked() && (row == null || row.getAttributeIndexOf(name) < 0)) {
            checkAccess(row != null ? row : target, name, propertyMethods("set", null, name));
        }
        if (row != null) {
            ExprEval.setRowVal(row, name, val);
        } else {
            JboBeanUtils.setPropertyInMapOrBean(target, name, val);
        }
    }

    public Object invokeMethod(String name, Object args) {
        Object[] argArray = (args instanceof Object[]) ? ((Object[]) args).clone() : new Object[] { args };
        for (int i = 0; i < argArray.length; i++) {
            argArray[i] = plain(argArray[i]);
        }
        Object target = unwrap();
        boolean aggregate = target instanceof RowIterator && AGGREGATES.contains(name) && argArray.length == 1
                            && argArray[0] instanceof CharSequence;
        if (isChecked() && !aggregate && !OBJECT_METHODS.contains(name)) {
            checkAccess(target, name, new String[] { name });
        }
        Object result;
        mBinding.pushPriv();
        try {
            result = ScriptHelper.invokeMethod(target, name, argArray);
        } catch (MissingMethodException mme) {
            if (!name.equals(mme.getMethod()) || mme.getType() == null || !mme.getType().isInstance(target)) {
                throw mme;
            }
            if (!aggregate) {
                ScriptHelper.throwMissingMethodException(name, target, argArray);
            }
            RowSetHelper helper = new RowSetHelper((RowIterator) target, mBinding.getTrustMode());
            result = InvokerHelper.invokeMethod(helper, name, new Object[] { argArray[0].toString() });
        } finally {
            mBinding.popPriv();
        }
        return wrapInGroovyObject(result, mBinding);
    }

    public MetaClass getMetaClass() {
        if (mMetaClass == null) {
            mMetaClass = InvokerHelper.getMetaClass(getClass());
        }
        return mMetaClass;
    }

    public void setMetaClass(MetaClass metaClass) {
        mMetaClass = metaClass;
    }

    /**
     * Untrusted access is checked only while the binding is untrusted and scanning is on.
     */
    private boolean isChecked() {
        return mBinding != null && !mBinding.isTrusted() && mBinding.isScanningEnabled();
    }

    private static boolean isAttribute(Object target, String name) {
        if (ExprEval.getTrustedExprPropertyNames().contains(name)) {
            return true;
        }
        Row row = sourceRow(target);
        return row != null && row.getAttributeIndexOf(name) >= 0;
    }

    /**
     * The target itself when it is a row, else the source row of a supplier target, else null.
     */
    private static Row sourceRow(Object target) {
        if (!(target instanceof Row) && target instanceof ExprValueSupplier) {
            target = plain(((ExprValueSupplier) target).getExprVarVal(ExprEval.EXPR_KEY_ADFSOURCE));
        }
        return (target instanceof Row) ? (Row) target : null;
    }

    private static Object plain(Object o) {
        return (o instanceof ExprEvalWrapper) ? ((ExprEvalWrapper) o).unwrap() : o;
    }

    private static String[] propertyMethods(String prefix, String prefix2, String name) {
        String cap = name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
        return prefix2 == null ? new String[] { prefix + cap } : new String[] { prefix + cap, prefix2 + cap };
    }

    /**
     * Allowed when a type of the target lists one of the methods in its AllowUntrustedScriptAccess;
     * else a SecurityException.
     */
    private void checkAccess(Object target, String member, String[] methods) {
        Class clazz = target != null ? target.getClass() : Object.class;
        if (!DENIED.contains(member)) {
            for (String m : methods) {
                if (!DENIED.contains(m) && isListed(clazz, m, new HashSet<Class>())) {
                    return;
                }
            }
        }
        throw new SecurityException("Untrusted script may not access " + clazz.getName() + "." + member
                                    + (mName != null ? " (through " + mName + ")" : ""));
    }

    private static boolean isListed(Class clazz, String method, Set<Class> seen) {
        if (clazz == null || !seen.add(clazz)) {
            return false;
        }
        AllowUntrustedScriptAccess allow = (AllowUntrustedScriptAccess) clazz.getAnnotation(AllowUntrustedScriptAccess.class);
        if (allow != null && Arrays.asList(allow.methodNames()).contains(method)) {
            return true;
        }
        for (Class intf : clazz.getInterfaces()) {
            if (isListed(intf, method, seen)) {
                return true;
            }
        }
        return isListed(clazz.getSuperclass(), method, seen);
    }

    public boolean equals(Object o) {
        Object other = plain(o);
        Object self = unwrap();
        return self == null ? other == null : self.equals(other);
    }

    public int hashCode() {
        Object self = unwrap();
        return self != null ? self.hashCode() : 0;
    }

    public String toString() {
        return String.valueOf(unwrap());
    }
}
