package oracle.adf.model.binding;

import oracle.jbo.uicli.binding.JUIteratorBinding;

/**
 * Definition of an iterator binding, a named cursor over a data collection.
 */
public class DCIteratorBindingDef extends DCDefBase {
    /** How the row set behind the iterator is iterated; null is the default, the whole set. */
    public enum RowSetIterMode {
        /** The iterator works on a partial (paged) range of rows. */
        PARTIAL
    }

    public DCIteratorBindingDef() {
    }

    @Override
    protected DCControlBinding createControlBindingInstance(Object control, DCBindingContainer formBnd) {
        return new JUIteratorBinding();
    }
}
