package oracle.jbo.server;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jbo.AttributeDef;
import oracle.jbo.StructureDef;

/**
 * The store of one entity definition's rows within one transaction. It shows the definition's
 * structure and holds the per-transaction copies of personalized code sources.
 */
public class EntityCache implements StructureDef {

    private final EntityDefImpl mEntityDef;
    private final DBTransactionImpl mTransaction;
    private Map<String, CodeSourceImpl> mCodeSources = null;

    EntityCache(EntityDefImpl entityDef, DBTransactionImpl transaction) {
        mEntityDef = entityDef;
        mTransaction = transaction;
    }

    public EntityDefImpl getEntityDef() {
        return mEntityDef;
    }

    public DBTransactionImpl getDBTransactionImpl() {
        return mTransaction;
    }

    @Override
    public String getName() {
        return mEntityDef.getName();
    }

    public AttributeDef[] getAttributeDefs() {
        return mEntityDef.getAttributeDefs();
    }

    @Override
    public int getAttributeIndexOf(String name) {
        return mEntityDef.getAttributeIndexOf(name);
    }

    @Override
    public AttributeDef getAttributeDef(int index) {
        return mEntityDef.getAttributeDef(index);
    }

    public List getViewAccessorDefs() {
        return mEntityDef.getViewAccessorDefs();
    }

    /** A source whose name is already held is merged into the held one. */
    void addCodeSource(CodeSourceImpl codeSource) {
        if (mCodeSources == null)
            mCodeSources = new HashMap<String, CodeSourceImpl>();
        CodeSourceImpl existing = mCodeSources.get(codeSource.getName());
        if (existing != null)
            existing.merge(codeSource);
        else
            mCodeSources.put(codeSource.getName(), codeSource);
    }

    CodeSourceImpl getCodeSource(String name) {
        return (mCodeSources == null) ? null : mCodeSources.get(name);
    }
}
