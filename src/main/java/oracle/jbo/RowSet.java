package oracle.jbo;

/** A collection of rows with its own variables. */
public interface RowSet extends RowIterator, VariableManagerOwner {
    String getName();

    ViewObject getViewObject();

    /** Creates an iterator positioned before the first row; name may be null. */
    RowSetIterator createRowSetIterator(String name);

    VariableValueManager ensureVariableManager();
}
