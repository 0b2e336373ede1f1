package oracle.jrf;

/**
 * Stand-in for the application server platform support: reports the domain and server this process runs in.
 */
public interface ServerPlatformSupport {
    String getDomainName();

    String getServerName();
}
