/*
 * Holds one process-wide context whose application scope is a concurrent map and whose evaluator
 * resolves EL text against that map. Each evaluation builds a fresh StandardELContext from a
 * lazily created, shared ExpressionFactory and binds the map as the variable applicationScope.
 */
package oracle.adf.share;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.el.ExpressionFactory;
import javax.el.StandardELContext;

/**
 * The context of the running process: its application scope, locale and EL evaluator. One
 * context is shared by all threads.
 */
public class ADFContext {
    /**
     * Evaluates EL expressions (#{...} or ${...}) against the context's scopes.
     */
    public interface ExpressionEvaluator {
        Object evaluate(String expression);
    }

    private static final ADFContext sCurrent = new ADFContext();
    private static ExpressionFactory sFactory;

    private final Map<String, Object> mApplicationScope = new ConcurrentHashMap<String, Object>();

    /**
     * Nothing is kept between calls. For example, after getApplicationScope().put("host", "h"),
     * evaluating "#{applicationScope.host}" reads that map entry and returns "h".
     */
    private final ExpressionEvaluator mEvaluator = new ExpressionEvaluator() {
        public Object evaluate(String expression) {
            ExpressionFactory factory = getExpressionFactory();
            StandardELContext elContext = new StandardELContext(factory);
            elContext.getVariableMapper().setVariable("applicationScope",
                factory.createValueExpression(mApplicationScope, Map.class));
            return factory.createValueExpression(elContext, expression, Object.class).getValue(elContext);
        }
    };

    public static ADFContext getCurrent() {
        return sCurrent;
    }

    public Map<String, Object> getApplicationScope() {
        return mApplicationScope;
    }

    /**
     * This is the JVM default locale, the same for every caller.
     */
    public Locale getLocale() {
        return Locale.getDefault();
    }

    public ExpressionEvaluator getExpressionEvaluator() {
        return mEvaluator;
    }

    /**
     * Synchronized so that concurrent first calls create only one factory.
     */
    private static synchronized ExpressionFactory getExpressionFactory() {
        if (sFactory == null) {
            sFactory = ExpressionFactory.newInstance();
        }
        return sFactory;
    }
}
