package oracle.jbo;

/** Describes the shape of a row. */
public interface StructureDef {
    String getName();

    /** Returns the index of the named attribute, or -1 when there is none. */
    int getAttributeIndexOf(String name);

    AttributeDef getAttributeDef(int index);
}
