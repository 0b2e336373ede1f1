package oracle.jbo;

/** The public face of a view object. */
public interface ViewObject extends StructureDef {
}
