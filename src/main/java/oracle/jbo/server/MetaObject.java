package oracle.jbo.server;

import oracle.jbo.common.ResourceBundleDef;
import oracle.jbo.common.ResourceBundleOwner;
import oracle.jbo.mom.DefinitionObject;
import oracle.jbo.mom.PersistableDefObject;
import oracle.jbo.mom.xml.DefElement;

/**
 * A shared definition read from XML that knows its component class and message bundle.
 */
public abstract class MetaObject extends PersistableDefObject implements ResourceBundleOwner {

    /** The custom component class; null means none was set. */
    protected Class mComponentClass;

    private Class mMessageBundleClass;

    private ResourceBundleDef mResourceBundleDef;

    protected MetaObject() {
        this(DEF_SCOPE_SHARED);
    }

    protected MetaObject(int defScope) {
        super(MetaObjectManager.getSingleton(), defScope);
    }

    public Class getComponentClass() {
        return mComponentClass;
    }

    public void setMessageBundleClass(Class bundleClass) {
        mMessageBundleClass = bundleClass;
    }

    public Class getMessageBundleClass() {
        return mMessageBundleClass;
    }

    public void setResourceBundleDef(ResourceBundleDef bundleDef) {
        mResourceBundleDef = bundleDef;
    }

    public ResourceBundleDef getResourceBundleDef() {
        return mResourceBundleDef;
    }

    ResourceBundleDef getMsgBundleDef(DefElement xmlElement) {
        return new ResourceBundleDef(getMessageBundleClass());
    }

    public String getResourcePrefix() {
        return getFullName();
    }

    /**
     * Loads the common contents and the base named by Extends, then the subclass's own through
     * loadXMLContentsNoResolve. Resolution is left to resolveDefObject.
     */
    @Override
    public void loadXMLContents(DefElement xmlElement, String fullName) {
        super.loadXMLContents(xmlElement, fullName);
        String baseName = xmlElement.getAttribute("Extends");
        if (baseName != null)
            setBaseDefObject((DefinitionObject)MetaObjectManager.findMetaObject(baseName, 0, null, false));
        loadXMLContentsNoResolve(xmlElement, fullName);
    }

    public void loadXMLContentsNoResolve(DefElement xmlElement, String fullName) {
    }
}
