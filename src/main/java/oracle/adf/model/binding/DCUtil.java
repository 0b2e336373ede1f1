package oracle.adf.model.binding;

/**
 * Data binding helpers.
 */
public final class DCUtil {
    private DCUtil() {
    }

    /**
     * True when the string holds an EL expression: "${" or "#{" followed later by "}".
     */
    public static boolean isElExpr(String str) {
        if (str == null) {
            return false;
        }
        int start = str.indexOf("${");
        int hash = str.indexOf("#{");
        if (start < 0 || (hash >= 0 && hash < start)) {
            start = hash;
        }
        return start >= 0 && str.indexOf('}', start + 2) >= 0;
    }
}
