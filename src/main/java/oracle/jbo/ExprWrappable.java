package oracle.jbo;

/** Marks objects that may be wrapped for script access. */
public interface ExprWrappable {
}
