package oracle.jbo.common;

/**
 * Says where a definition's translatable messages live: its message bundle class.
 */
public class ResourceBundleDef {
    private final Class mBundleClass;

    public ResourceBundleDef(Class bundleClass) {
        mBundleClass = bundleClass;
    }

    public Class getResourceBundleClass() {
        return mBundleClass;
    }
}
