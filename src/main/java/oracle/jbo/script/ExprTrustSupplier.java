package oracle.jbo.script;

import oracle.jbo.ExprEval;

/**
 * Answers, for the script being compiled or run, whether expression scanning is on, which
 * security policy applies and the current trust mode.
 */
public interface ExprTrustSupplier {
    boolean isScanningEnabled();

    ExprSecurityPolicy getExprSecurityPolicy();

    ExprEval.TrustMode getTrustMode();
}
