package oracle.adf.model.connection.rest;

import java.util.Map;

import javax.ws.rs.client.Client;

import oracle.adf.model.connection.ConnectionException;

import org.w3c.dom.Node;

/**
 * An interface for supporting connection authentication.
 *
 *
 */
public interface ConnectionAuthentication
{
    /**
     * Authenticaiton element name.
     */
    public static final String AUTHENTICATION = "authentication"; // NOI18N

    /**
     * Authentication provider element name.
     */
    public static final String ATTR_PROVIDER = "provider"; // NOI18N

    /**
     * Get the description of this authentication.
     * @return an Element containing the description of the
     * authentication credentials (to be persisted).
     */
    public Node describe() throws ConnectionException;

    /**
     * Load the credentials for this authentication.
     * @param credentials map of credentials.
     */
    public void loadCredentials(Map credentials);

    /**
     * Get a map containing credentials.
     * @return a map containing credentials (should be queried using an
     *         implementation specific key).
     */
    public Map getCredentials();

    /**
     * Authenticate this client.
     * @param client the Jersey client that is executing the request.
     */
    public void authenticate(Client client)
            throws ConnectionException;
}
