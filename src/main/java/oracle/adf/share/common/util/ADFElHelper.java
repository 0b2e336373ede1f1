package oracle.adf.share.common.util;

import java.util.regex.Pattern;

/**
 * EL helpers.
 */
public class ADFElHelper {
    private static final Pattern EL_PATTERN = Pattern.compile("[#$]\\{.*\\}", Pattern.DOTALL);

    /**
     * @return true when the text holds an EL expression (#{...} or ${...})
     */
    public static boolean isElExpression(String expr) {
        return expr != null && EL_PATTERN.matcher(expr).find();
    }
}
