package oracle.jbo.server;

import java.lang.ref.SoftReference;

import oracle.jbo.mom.DefinitionObject;

/**
 * A soft reference to an object cached for the scope of the given owner definition. The
 * referent lives as long as the owner holds this reference and memory allows.
 */
public class ScopeCachedSoftReference<T> extends SoftReference<T> {

    public ScopeCachedSoftReference(T referent, DefinitionObject owner) {
        super(referent);
    }
}
