package oracle.jbo;

/** An object with named properties. */
public interface Properties {
    /** Returns the named property, or null if it is not defined. */
    Object getProperty(String name);
}
