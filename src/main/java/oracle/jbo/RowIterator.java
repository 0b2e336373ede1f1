package oracle.jbo;

/** A cursor over rows. */
public interface RowIterator {
    /** Moves to and returns the first row, or null when there is none. */
    Row first();

    /** Moves to and returns the last row, or null when there is none. */
    Row last();

    /** Advances and returns the next row, or null past the end. */
    Row next();
}
