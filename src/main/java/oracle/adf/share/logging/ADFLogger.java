package oracle.adf.share.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Logger of the framework: one shared instance per name, registered with the LogManager so the
 * standard logging configuration applies.
 */
public class ADFLogger extends Logger {
    public static final Level ERROR = Level.SEVERE;

    private static final Map<String, ADFLogger> LOGGERS = new ConcurrentHashMap<String, ADFLogger>();

    protected ADFLogger(String name) {
        super(name, null);
    }

    public static ADFLogger createADFLogger(String name) {
        return LOGGERS.computeIfAbsent(name, n -> {
            ADFLogger logger = new ADFLogger(n);
            if (!LogManager.getLogManager().addLogger(logger)) {
                // a plain logger of that name exists already: log through it
                logger.setParent(Logger.getLogger(n));
            }
            return logger;
        });
    }

    public static ADFLogger createADFLogger(Class c) {
        return createADFLogger(c.getName());
    }

    public boolean isFine() {
        return isLoggable(Level.FINE);
    }

    public boolean isFinest() {
        return isLoggable(Level.FINEST);
    }

    public boolean isInfo() {
        return isLoggable(Level.INFO);
    }

    public boolean isWarning() {
        return isLoggable(Level.WARNING);
    }

    public void warning(String msg, Throwable t) {
        log(Level.WARNING, msg, t);
    }
}
