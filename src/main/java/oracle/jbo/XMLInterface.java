package oracle.jbo;

/** Objects that can be rendered as XML. */
public interface XMLInterface {
}
