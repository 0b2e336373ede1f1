package oracle.jbo;

/** A link between two view objects. */
public interface ViewLink {
}
