package oracle.jbo;

/** Base contract of a runtime component. */
public interface ComponentObject {
}
