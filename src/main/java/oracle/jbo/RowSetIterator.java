package oracle.jbo;

/** A secondary iterator over a row set. */
public interface RowSetIterator extends RowIterator {
    /** Releases this iterator; it must not be used afterwards. */
    void closeRowSetIterator();
}
