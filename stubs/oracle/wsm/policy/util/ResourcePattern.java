package oracle.wsm.policy.util;

/**
 * Stand-in for the web service policy manager's resource pattern: names the called resource
 * (connection name and resource URL) for policy interceptors that read it from the client properties.
 */
public class ResourcePattern {
    public static final String CLASSNAME = "oracle.wsm.policy.util.ResourcePattern";

    private final String mName;
    private final String mUrl;

    public ResourcePattern(String name, String url) {
        mName = name;
        mUrl = url;
    }

    public String toString() {
        return mName + " " + mUrl;
    }
}
