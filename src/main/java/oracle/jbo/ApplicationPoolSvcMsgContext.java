package oracle.jbo;

import java.io.Serializable;

/** A message context exchanged between an application module and its pool service. */
public class ApplicationPoolSvcMsgContext implements Serializable {
    private static final long serialVersionUID = 1L;
}
