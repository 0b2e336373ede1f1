package oracle.jbo.common;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

/**
 * Read-only map whose values are computed on each lookup by internalGet. Its keys cannot be
 * listed, so it shows as empty; equality is identity.
 */
public abstract class JboAbstractMap extends AbstractMap<String, Object> {
    /** What internalGet returns for a key that is present with a null value. */
    public static final Object MAP_NULL_VALUE = new Object();

    protected JboAbstractMap() {
    }

    /** The value of key, MAP_NULL_VALUE for a null value, or null when there is no such key. */
    protected abstract Object internalGet(String key);

    @Override
    public Object get(Object key) {
        Object value = internalGet(key == null ? null : key.toString());
        return value == MAP_NULL_VALUE ? null : value;
    }

    @Override
    public boolean containsKey(Object key) {
        return internalGet(key == null ? null : key.toString()) != null;
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return Collections.emptySet();
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
