package oracle.jbo;

/** Common type of UI hints. */
public interface GenericHints {
}
