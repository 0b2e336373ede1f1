package oracle.jrf;

/**
 * Stand-in for the application server platform support factory. Outside a server the domain and
 * server names come from the system properties oracle.jrf.domainName and oracle.jrf.serverName (null when unset).
 */
public class ServerPlatformSupportFactory {
    private static final ServerPlatformSupport INSTANCE = new ServerPlatformSupport() {
        public String getDomainName() {
            return System.getProperty("oracle.jrf.domainName");
        }

        public String getServerName() {
            return System.getProperty("oracle.jrf.serverName");
        }
    };

    public static ServerPlatformSupport getInstance() {
        return INSTANCE;
    }
}
