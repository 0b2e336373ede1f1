package oracle.jbo;

/** The handler to which a module delegates exception handling. */
public interface JboExceptionHandler {
}
