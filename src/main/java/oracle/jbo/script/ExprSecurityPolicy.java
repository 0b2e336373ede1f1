package oracle.jbo.script;

/**
 * Security policy of untrusted scripts: how long one evaluation may run.
 */
public class ExprSecurityPolicy {
    private final Long mTimeout;

    public ExprSecurityPolicy(Long timeoutMillis) {
        mTimeout = timeoutMillis;
    }

    /**
     * Timeout in milliseconds, null when not configured; zero or negative disables the check.
     */
    public Long getTimeout() {
        return mTimeout;
    }
}
