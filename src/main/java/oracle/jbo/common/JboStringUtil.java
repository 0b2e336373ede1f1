package oracle.jbo.common;

/**
 * String helpers.
 */
public final class JboStringUtil {
    private JboStringUtil() {
    }

    /**
     * Concatenates the parts in order, a null part giving "null", like a + b + c.
     */
    public static String concat(String a, String b, String c) {
        return new StringBuilder().append(a).append(b).append(c).toString();
    }
}
