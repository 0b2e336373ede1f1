package oracle.jbo;

/** An invalid value passed for a method parameter. */
public class InvalidParamException extends JboException {
    static final long serialVersionUID = 1L;

    public InvalidParamException(String methodName, String paramName, Object paramValue, String reason) {
        super(CSMessageBundle.class, CSMessageBundle.EXC_INVALID_PARAM,
              new Object[] { methodName, paramName, paramValue, reason });
    }
}
