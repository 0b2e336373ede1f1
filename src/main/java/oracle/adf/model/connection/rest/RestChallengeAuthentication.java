package oracle.adf.model.connection.rest;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.client.Client;

import oracle.adf.model.connection.ConnectionException;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Basic or Digest challenge authentication.
 *
 *
 */
public class RestChallengeAuthentication implements ConnectionAuthentication
{
    // The name of the style attribute
    private final static String ATTR_STYLE = "style";
    // The name of the challenge style attribute
    private final static String ATTR_STYLE_CHALLENGE = "challenge";
    // The type element name
    private final static String ELEM_TYPE = "type";
    // The Basic authentication type
    private final static String AUTH_TYPE_BASIC = "basic";
    // The Digest authentication type
    private final static String AUTH_TYPE_DIGEST= "digest";
    // The username credential key
    public static final String USERNAME = "username";
    // The password credential key
    public static final String PASSWORD = "password";
    // true if Digest over Basic authentication
    private boolean mUseDigest = false;
    // The credential username
    private String mUserName = null;
    // The credential password
    private char[] mPassword = null;

    /**
     * Create a basic challenge authentication
     * @param useDigest true if digest is to be used.
     */
    public RestChallengeAuthentication(boolean useDigest)
    {
        // Only the digest choice is set here. Username and password stay null until
        // loadCredentials is called.
        super();
        mUseDigest = useDigest;
    }

    /**
     * Create a basic challenge authentication from a description
     * @param description the description of the challenge
     * @exception ConnectionException if a error occurs
     */
    public RestChallengeAuthentication(Node description)
        throws ConnectionException
    {
        // Any failure while reading the description is rethrown as ConnectionException. One
        // example is a type element with no text child, where getFirstChild returns null.
        try {
            NodeList children = description.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                String nodeName = child.getNodeName();
                // Type element
                if (ELEM_TYPE.equalsIgnoreCase(nodeName)) {
                    String type = child.getFirstChild().getNodeValue().trim();
                    if (AUTH_TYPE_DIGEST.equalsIgnoreCase(type))
                        mUseDigest = true;
                }
            }
        } catch (Exception e) {
            throw new ConnectionException(e);
        }
    }

    /**
     * Load the credentials for this authentication.
     * @param environment environment map of credentials.
     */
    public void loadCredentials(Map environment)
    {
        // A missing username stays null. A missing password key gives an empty array. A password
        // of any type other than String or char[] leaves the earlier password unchanged.
        mUserName = (String)environment.get(USERNAME);
        if (environment.containsKey(PASSWORD)) {
            Object passwordObj = environment.get(PASSWORD);
            if (passwordObj instanceof String)
                mPassword = ((String)passwordObj).toCharArray();
            else if (passwordObj instanceof char[])
                mPassword = (char[])passwordObj;
        } else
            mPassword = new char[0];
    }

    /**
     * Get a map containing credentials.
     * @return a map containing credentials (should be queried using an
     *         implementation specific key).
     */
    public Map getCredentials()
    {
        // The map holds the same char[] reference, not a copy, so changes made through it reach
        // this object.
        HashMap env = new HashMap();
        env.put(USERNAME, mUserName);
        env.put(PASSWORD, mPassword);
        return env;
    }

    /**
     * Is digest authentication required.
     * @return true if digest authentication is required.
     */
    public boolean isDigest()
    {
        return mUseDigest;
    }

    /**
     * Get the description of this authentication.
     * @return an Element containing the description of the
     * authentication credentials (to be persisted).
     */
    public Node describe()
    {
        // The type text written here uses the same names the Node constructor reads back, so a
        // described authentication can be rebuilt from its description.
        final oracle.xml.parser.v2.XMLDocument doc =
            new oracle.xml.parser.v2.XMLDocument();
        Element authElem = doc.createElement(
                    ConnectionAuthentication.AUTHENTICATION);
        authElem.setAttribute(ATTR_STYLE, ATTR_STYLE_CHALLENGE);
        // Add the authentication type
        Element typeElem = doc.createElement(ELEM_TYPE);
        if (mUseDigest)
            typeElem.appendChild(doc.createTextNode(AUTH_TYPE_DIGEST));
        else
            typeElem.appendChild(doc.createTextNode(AUTH_TYPE_BASIC));
        authElem.appendChild(typeElem);
        return authElem;
    }

    /**
     * Authenticate this client.
     * @param client the Jersey client that is executing the request.
     */
    public void authenticate(Client client)
            throws ConnectionException
    {
        // Each call registers one more feature on the client. The password array becomes a String
        // because the Jersey factory takes one.
        if (mUseDigest)
            client.register(HttpAuthenticationFeature.digest(mUserName, new String(mPassword)));
        else
            client.register(HttpAuthenticationFeature.basic(mUserName, new String(mPassword)));

    }
}
