package oracle.jbo;

import java.util.ArrayList;
import java.util.List;

import oracle.jbo.common.ResourceBundleDef;

/** The framework's error: a JboWarning of error severity. */
public class JboException extends JboWarning {
    static final long serialVersionUID = 1L;

    public JboException(String msgBaseText) {
        super(msgBaseText);
    }

    /** Wraps a lower-level failure; its message becomes this exception's text. */
    public JboException(Throwable cause) {
        super(cause == null ? null : (cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName()));
        initCause(cause);
    }

    public JboException(Class resBundleClz, String errCode, Object[] errParams) {
        super(resBundleClz, errCode, errParams);
    }

    public JboException(ResourceBundleDef resBundleDef, String errCode, Object[] errParams) {
        super(resBundleDef, errCode, errParams);
    }

    /** Returns the details that are exceptions, in order. */
    public Exception[] getExceptions() {
        List<Exception> list = new ArrayList<Exception>();
        for (Object detail : getDetails()) {
            if (detail instanceof Exception) {
                list.add((Exception)detail);
            }
        }
        return list.toArray(new Exception[list.size()]);
    }
}
