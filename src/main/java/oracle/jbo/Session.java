package oracle.jbo;

/** The user session. */
public interface Session {
}
