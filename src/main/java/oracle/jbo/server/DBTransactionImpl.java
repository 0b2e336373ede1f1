package oracle.jbo.server;

import java.util.HashMap;
import java.util.Map;

/**
 * A transaction: it keeps one entity cache per entity definition.
 */
public class DBTransactionImpl {

    private final Map<EntityDefImpl, EntityCache> mEntityCaches = new HashMap<EntityDefImpl, EntityCache>();

    /** This transaction's cache for the definition, created on first use. */
    public synchronized EntityCache findEntityCache(EntityDefImpl def) {
        EntityCache cache = mEntityCaches.get(def);
        if (cache == null) {
            cache = new EntityCache(def, this);
            mEntityCaches.put(def, cache);
        }
        return cache;
    }
}
