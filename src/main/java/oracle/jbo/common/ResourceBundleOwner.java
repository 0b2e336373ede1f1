package oracle.jbo.common;

/**
 * An object that can say which message bundle and key prefix its messages use.
 */
public interface ResourceBundleOwner {
    Class getMessageBundleClass();

    ResourceBundleDef getResourceBundleDef();

    String getResourcePrefix();
}
