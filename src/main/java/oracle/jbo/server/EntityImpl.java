package oracle.jbo.server;

import java.util.List;

import oracle.jbo.Key;

/**
 * One entity row of a transaction's entity cache, known by its primary key.
 */
public class EntityImpl {

    private final EntityCache mEntityCache;
    private final Key mKey;

    public EntityImpl(EntityCache entityCache, Key key) {
        mEntityCache = entityCache;
        mKey = key;
    }

    public EntityCache getEntityCache() {
        return mEntityCache;
    }

    public EntityDefImpl getEntityDef() {
        return (mEntityCache == null) ? null : mEntityCache.getEntityDef();
    }

    public Key getKey() {
        return mKey;
    }

    /** The list bindings of this entity's definition; null when it has none. */
    public List getListBindings() {
        EntityDefImpl def = getEntityDef();
        return (def == null) ? null : def.getListBindingDefs();
    }
}
