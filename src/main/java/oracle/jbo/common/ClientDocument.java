package oracle.jbo.common;

import java.io.Serializable;

/** A per-locale styles document passed to and from an application module. */
public class ClientDocument implements Serializable {
    private static final long serialVersionUID = 1L;
}
