package oracle.jbo;

/** A view definition. */
public interface ViewDef {
}
