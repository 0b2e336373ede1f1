package oracle.jbo.common;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Environment and diagnostic helpers.
 */
public final class JboEnvUtil {
    private JboEnvUtil() {
    }

    /**
     * Returns the message, a newline and the stack trace of t; without t, the current call stack.
     */
    public static String buildExceptionStack(Throwable t, String message) {
        if (t == null) {
            t = new Throwable(message);
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println(message);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
