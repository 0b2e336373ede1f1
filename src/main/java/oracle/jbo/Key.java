/*
 * Row key compared, hashed and printed element by element over its stored values.
 */
package oracle.jbo;

import java.io.Serializable;
import java.util.Arrays;

/** Immutable key of a row: the values of its key attributes. */
public class Key implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Object[] mValues;

    public Key(Object[] values) {
        // Cloning shields the key from later edits to the caller's array; null gives an empty key.
        mValues = values == null ? new Object[0] : values.clone();
    }

    public boolean equals(Object other) {
        return other instanceof Key && Arrays.equals(mValues, ((Key)other).mValues);
    }

    public int hashCode() {
        return Arrays.hashCode(mValues);
    }

    public String toString() {
        return Arrays.toString(mValues);
    }
}
