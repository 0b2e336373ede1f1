package oracle.adf.model.connection;

/**
 * Unchecked exception raised when a connection cannot be built, described or used. It wraps the cause.
 */
public class ConnectionException extends RuntimeException {
    public ConnectionException(Throwable cause) {
        super(cause);
    }
}
