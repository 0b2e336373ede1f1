/*
 * Computes the sum, count and average of one expression over all the rows of an iterator, for
 * scripts. Each public method calls aggregate. It builds an evaluator, walks the rows, and returns
 * a two-element array holding the running Number sum and the row count. The callers pick one slot,
 * or divide one by the other.
 */
package oracle.jbo.common;

import oracle.jbo.ExprEval;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;

import org.codehaus.groovy.runtime.typehandling.NumberMath;

/**
 * The aggregates scripts call on a row iterator: sum, count and avg of a Groovy expression
 * evaluated once per row, with the trust of the calling script.
 */
public class RowSetHelper {
    private final RowIterator mIterator;
    private final ExprEval.TrustMode mTrustMode;

    public RowSetHelper(RowIterator iterator, ExprEval.TrustMode trustMode) {
        mIterator = iterator;
        mTrustMode = trustMode;
    }

    /**
     * Null when no row yields a Number.
     */
    public Number sum(String expr) {
        return (Number) aggregate(expr)[0];
    }

    /**
     * Counts every row visited, whether or not the expression gave a Number for it.
     */
    public Integer count(String expr) {
        return (Integer) aggregate(expr)[1];
    }

    /**
     * Null when there are no rows.
     */
    public Number avg(String expr) {
        Object[] agg = aggregate(expr);
        Integer count = (Integer) agg[1];
        // Divides by all rows, including those whose value was not a Number: rows giving 10, null
        // and 20 have sum 30 and count 3, so avg is 10. The division is Groovy number division, as
        // in a script.
        return (agg[0] == null || count == 0) ? null : NumberMath.divide((Number) agg[0], count);
    }

    private Object[] aggregate(String expr) {
        ExprEval eval;
        // An untrusted caller gets its evaluator through an ExpressionDef that carries the trust
        // mode. Any other caller evaluates the expression directly.
        if (ExprEval.TrustMode.untrusted.equals(mTrustMode)) {
            ExpressionDef def = new ExpressionDef("Aggregate", expr);
            def.setTrustMode(mTrustMode);
            eval = def.getEvaluator();
        } else {
            eval = new ExprEval(expr, ExprEval.EXPR_STYLE_GROOVY);
        }
        Number sum = null;
        int count = 0;
        // A RowSet is walked through a new secondary iterator rather than through its own
        // position, and that iterator is closed in finally even if evaluation throws. Any other
        // iterator is walked in place from first().
        RowSetIterator rsi = (mIterator instanceof RowSet) ? ((RowSet) mIterator).createRowSetIterator(null) : null;
        RowIterator iter = rsi != null ? rsi : mIterator;
        try {
            for (Row row = iter.first(); row != null; row = iter.next()) {
                Object val = eval.evaluateForRow(row);
                if (val instanceof Number) {
                    // Non-Number values, null included, add nothing. NumberMath promotes mixed
                    // types as Groovy does, so 1 + 2.5 gives 3.5.
                    sum = (sum == null) ? (Number) val : NumberMath.add(sum, (Number) val);
                }
                count++;
            }
        } finally {
            if (rsi != null) {
                rsi.closeRowSetIterator();
            }
        }
        return new Object[] { sum, count };
    }
}
