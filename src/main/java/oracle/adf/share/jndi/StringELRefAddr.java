package oracle.adf.share.jndi;

import oracle.adf.share.ADFContext;
import oracle.adf.share.common.util.ADFElHelper;

/**
 * Resolves string reference values that may be EL expressions.
 */
public class StringELRefAddr {
    /**
     * @return the value itself when it is no EL expression, else its value in the current ADFContext
     */
    public static Object checkAndResolveExpression(String value) {
        if (!ADFElHelper.isElExpression(value)) {
            return value;
        }
        return ADFContext.getCurrent().getExpressionEvaluator().evaluate(value);
    }
}
