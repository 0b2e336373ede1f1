package oracle.jbo;

import java.io.Serializable;

/** Session state handed to an application module on activation. */
public class SessionData implements Serializable {
    private static final long serialVersionUID = 1L;
}
