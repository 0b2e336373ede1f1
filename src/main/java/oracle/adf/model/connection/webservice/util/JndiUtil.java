package oracle.adf.model.connection.webservice.util;

import javax.naming.InitialContext;

/**
 * JNDI helpers for connections.
 */
public class JndiUtil {
    /**
     * @return the name of the running application (java:app/AppName), or null where no naming
     * service knows it
     */
    public static String getApplicationName() {
        try {
            Object name = new InitialContext().lookup("java:app/AppName");
            return name instanceof String ? (String)name : null;
        } catch (Throwable t) {
            return null;
        }
    }
}
