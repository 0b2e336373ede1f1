package oracle.jbo.common;

/** Framework tracing to System.out, on while the system property jbo.diagnostic is "true". */
public class Diagnostic {
    public static final String PROPERTY = "jbo.diagnostic";

    public static boolean isOn() {
        return Boolean.getBoolean(PROPERTY);
    }

    public static void println(String msg) {
        if (isOn()) {
            System.out.println(msg);
        }
    }

    public static void printStackTrace(Throwable t) {
        if (isOn()) {
            t.printStackTrace(System.out);
        }
    }
}
