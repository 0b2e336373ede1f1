package oracle.jbo;

/** An operation that is not allowed in the object's current state. */
public class InvalidOperException extends JboException {
    static final long serialVersionUID = 1L;

    public InvalidOperException(Class resBundleClz, String errCode, Object[] params) {
        super(resBundleClz, errCode, params);
    }
}
