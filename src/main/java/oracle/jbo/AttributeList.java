package oracle.jbo;

/** Index-addressed attribute access. */
public interface AttributeList {
    /** Returns the index of the named attribute, or -1 when there is none. */
    int getAttributeIndexOf(String name);

    Object getAttribute(int index);

    void setAttribute(int index, Object value);
}
