package oracle.binding.expr;

/**
 * The error a script sees when an operation of an adapter data control fails.
 */
public class ServiceInvocationException extends RuntimeException {
    static final long serialVersionUID = 1L;

    private Exception[] mExceptions = new Exception[0];

    public ServiceInvocationException(Throwable cause) {
        super(cause);
    }

    /** The detail exceptions of the failure. */
    public Exception[] getExceptions() {
        return mExceptions;
    }

    public void setExceptions(Exception[] exceptions) {
        mExceptions = exceptions != null ? exceptions : new Exception[0];
    }
}
