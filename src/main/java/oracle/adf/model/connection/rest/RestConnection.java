package oracle.adf.model.connection.rest;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import oracle.adf.model.connection.ConnectionException;
import oracle.adf.model.connection.rest.resource.RestConnectionBundle;
import oracle.adf.model.connection.webservice.util.JndiUtil;
import oracle.adf.share.ADFContext;
import oracle.adf.share.common.util.ADFElHelper;
import oracle.adf.share.jndi.SecureRefAddr;
import oracle.adf.share.jndi.StringELRefAddr;
import oracle.adf.share.jndi.XmlRefAddr;
import oracle.adf.share.logging.ADFLogger;
import oracle.jrf.ServerPlatformSupport;
import oracle.jrf.ServerPlatformSupportFactory;
import oracle.wsm.policy.util.ResourcePattern;
import oracle.xml.parser.v2.XMLDocument;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.HttpUrlConnectorProvider;
import org.glassfish.jersey.client.Initializable;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents a connection to a Web Service accessible over a URL.
 *
 * This implements Referenceable so JNDI lookups can resolve it.
 */
public class RestConnection implements Referenceable {
    public static final String ATTR_NAME = "name";
    public static final String ATTR_URL = "url";
    public static final String IS_ADFBC_MODE = "adfbcMode";
    public static final String IS_CSRF_HEADER = "supportsCSRFProtection";
    public static final String HTTP_HEADERS_MAP = "httpHeaders";
    public static final String HEADER = "header";
    public static final String HEADER_KEY = "key";
    public static final String HEADER_VALUE = "value";

    /** Name of the connection */
    private String connName = null;

    /** URL for invoking the Web service */
    private final URL connURL;

    /** URL for creating resource pattern with dms topology */
    private URL resourcePatternURL;
    
    ClientConfig clientConfig = new ClientConfig();

    /** Client for invoking the service */
    private Client client = null;

    /** Options to configure the WebClient connection */
    private Map<String, Object> clientConfigProps = null;

    /** The static HTTP header map associated with this connection */
    private Map<String, Object> connectionStoredHttpHeaders = null;

    /** The ConnectionAuthentication object */
    private ConnectionAuthentication authenticationScheme = null;

    /** Logging */
    private static final ADFLogger restLogger = RestConnectionLogger.getRestConnectionLogger();   
    
    /**
     * Indicates if this connection is for an ADF Business Components REST
     * service. 
     */
    private boolean adfBCMode = true;
    
    /**
     * Indicates if this connection's requests need to have a custom header
     * as protection against CSRF
     */
    private boolean csrfHeader = true;
    private static final String CSRF_HEADER_NAME = "X-Requested-By";
    private static final String CSRF_PREFIX = "ADFRestDC";
    /**
     * Methods that never receive the CSRF header; the set is unmodifiable.
     */
    private static final Set<String> METHODS_TO_IGNORE_BY_CSRF;
    
    static {
        Set<String> methods = new HashSet<>();
        methods.add("GET");
        methods.add("OPTIONS");
        methods.add("HEAD");
        METHODS_TO_IGNORE_BY_CSRF =  Collections.unmodifiableSet(methods);
    }
 
    
    /**
     * Set once at class load. When the factory throws, the failure is only logged and
     * platformHelper stays null, which createRootDMSString tolerates.
     */
    private static ServerPlatformSupport platformHelper = null;    
    static {
        try {
            platformHelper = ServerPlatformSupportFactory.getInstance();
        } catch (Throwable t) {
            if (restLogger.isWarning()){
                restLogger.warning(t.getMessage());
            }
        }        
    }

    /** The string used to identify if the connection is of type ADFBC */    
    private static final String DESCRIBE_PART = "/describe";
    
    /** Constant used to tag the XML element describing the REST connection */
    static final String ELEM_CONNECTION = "restconnection";

    /** Class name of the RestConnection object */
    static final String RESTCONN_CLASS = "oracle.adf.model.connection.rest.RestConnection";

    /** Class name of the REST connection factory */
    static final String RESTCONN_FACTORY =
        "oracle.adf.model.connection.rest.RestConnectionFactory";

    private RestProxy proxy = null;

    private int timeout = -1;

    public RestConnection(String name, URL url,
                          Map<String, Object> clientConfigProperties) {
        connURL = url;
        connName = name;
        clientConfigProps = clientConfigProperties;
        if (restLogger.isFinest()) {
            restLogger.finest("Rest Conn name :" + connName + " url: " + url);
        }
    }

    public RestConnection(String name, URL url) {
        this(name,url,null);
    }

    /**
     * Builds the connection from the XML written by describe(), so attribute and element names
     * must match those used there. With a null description the URL stays null. Any failure
     * surfaces as ConnectionException, with other exceptions wrapped.
     */
    protected RestConnection(String name, DocumentFragment description,
                             Hashtable environment) throws ConnectionException {
        try {
            connName = name;
            ConnectionAuthentication authScheme = null;
            if (description != null) {
                Node restConnNode = description.getFirstChild();
                NamedNodeMap attrs = restConnNode.getAttributes();
                Node attr = attrs.getNamedItem(ATTR_URL);
                String urlAddr = attr.getNodeValue();
                // The url attribute may be an EL expression and is resolved before parsing. A
                // missing attribute or an unresolvable value ends in a ConnectionException.
                Object resolvedUrl = StringELRefAddr.checkAndResolveExpression(urlAddr);
                urlAddr = resolvedUrl!=null?resolvedUrl.toString():null;
                connURL = new URL(urlAddr);
                
                Node adfBCModeAttr = attrs.getNamedItem(IS_ADFBC_MODE);
                if (adfBCModeAttr != null) {
                    String isADFBC = adfBCModeAttr.getNodeValue();
                    // An absent or empty attribute keeps the default of true. Any value other than
                    // "true", ignoring case, turns the mode off.
                    if (isADFBC != null && isADFBC.length() > 0) {                    
                        setADFBCMode(Boolean.parseBoolean(isADFBC));
                    }
                }    
                
                Node csrfHeaderAttr = attrs.getNamedItem(IS_CSRF_HEADER); 
                if ( csrfHeaderAttr != null) { 
                    String isCSRFHeader = csrfHeaderAttr.getNodeValue();
                    if (isCSRFHeader != null && isCSRFHeader.length() > 0) { 
                        setCSRFHeader(Boolean.parseBoolean(isCSRFHeader)); 
                    } 
                } 

                NodeList children = restConnNode.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    Node descNode = children.item(i);
                    // Child element names are matched ignoring case, and a later proxy element
                    // replaces an earlier one. Whitespace text nodes and unknown elements fall
                    // through to the last branch and are only logged.
                    if (descNode.getNodeName().equalsIgnoreCase("proxy")) {
                        setProxy(new RestProxy(descNode));
                    } else if (descNode.getNodeName().equalsIgnoreCase("authentication")) {
                        attrs = descNode.getAttributes();
                        attr = attrs.getNamedItem("provider");
                        if (attr != null) {
                            //Verify if the provider class is found else throw exception 
                            //that appropriate jar file is missing                            
                            Class providerClass =
                                Class.forName(attr.getNodeValue());
                            Constructor constructor = providerClass.getConstructor(Node.class);
                            if (constructor == null) {
                                throw new ConnectionException(new Exception(RestConnectionBundle.format(RestConnectionBundle.REST_CONNECTION_ERROR_INITIALIZATION,attr.getNodeValue())));
                            }
                            authScheme =
                                    (ConnectionAuthentication)constructor.newInstance(descNode);
                        } else {
                            authScheme =
                                    new RestChallengeAuthentication(descNode);
                        }
                        // The scheme is set before its credentials are loaded from the JNDI
                        // environment. Setting it also closes any existing client.
                        setAuthenticationScheme(authScheme);
                        authScheme.loadCredentials(environment);
                    } else if (descNode.getNodeName().equalsIgnoreCase(HTTP_HEADERS_MAP)){
                        NodeList headers = descNode.getChildNodes();
                        Map<String, Object> localHttpHeaders = null;  
                        //the headers node needs to be <header key="Name" value="Value"/>
                        for (int j = 0; j < headers.getLength(); j++) {
                            Node header = headers.item(j);
                            if (header.getNodeName().equalsIgnoreCase(HEADER)) {
                                NamedNodeMap map = header.getAttributes();
                                String headerKey = null;
                                String headerVal = null;
                                if (map != null) {
                                    Node key   = map.getNamedItem(HEADER_KEY);
                                    Node val   = map.getNamedItem(HEADER_VALUE);
                                    // Header elements missing a key or value are skipped, and a
                                    // duplicate key keeps the last value.
                                    if (key != null && val !=null) {
                                        headerKey = key.getNodeValue();
                                        headerVal = val.getNodeValue();
                                        if (headerKey !=null && headerVal !=null) {
                                            if (localHttpHeaders == null) {
                                                localHttpHeaders = new HashMap<String, Object>();
                                            }
                                            localHttpHeaders.put(headerKey, headerVal);                                            
                                        } 
                                    }
                                } 
                            }
                        }                       
                        setHeadersMap(localHttpHeaders);
                    } else if (restLogger.isFinest()){
                        restLogger.finest("Invalid element in RestConnection definition :" + descNode.getNodeName());
                    }
                }
            } else {
                connURL = null;
            }
        } catch (ConnectionException ce) {
            if (restLogger.isFinest()) {
                restLogger.finest(ce.getMessage());
            }
            throw ce;
        } catch (Exception e) {
            if (restLogger.isFinest()) {
                restLogger.finest(e.getMessage());
            }
            throw new ConnectionException(e);
        }
    }

    /**
     * Get the reference of this connection, will be used by JNDI
     * See javax.naming.Referenceable for JNDI to use this object.
     */
    public Reference getReference() throws NamingException {
        Reference connReference = null;
        try {

            XmlRefAddr urlAddr =
                new XmlRefAddr(connName, describe());
            connReference =
                    new Reference(getURLConnectionClassName(), urlAddr, RESTCONN_FACTORY,
                                  null);
            // Each credential becomes a SecureRefAddr under its own key. char[] values are passed
            // as char[], and other non-String values go through toString(); null values are left
            // out. Any failure becomes a NamingException carrying only the message.
            if (authenticationScheme != null) {
                Map credentials =
                    authenticationScheme.getCredentials();
                Iterator iter = credentials.keySet().iterator();
                while (iter.hasNext()) {
                    String key = (String)iter.next();
                    Object value = credentials.get(key);
                    SecureRefAddr secureRef = null;
                    if (value instanceof String) {
                        secureRef =
                                new SecureRefAddr(key, (String)value);
                    } else if (value instanceof char[]) {
                        secureRef =
                                new SecureRefAddr(key, (char[])value);
                    } else if (value != null) {
                        secureRef =
                                new SecureRefAddr(key, value.toString());
                    }
                    if (secureRef != null) {
                        connReference.add(secureRef);
                    }
                }
            }
            return connReference;
        } catch (Exception e) {
            String msg = e.getMessage();
            if (restLogger.isFinest()) {
                restLogger.finest(msg);
            }
            throw new NamingException(msg);
        }
    }

    public ConnectionAuthentication getAuthenticationScheme() {
        return authenticationScheme;
    }

    /**
     * Set the ConnectionAuthentication scheme to use for this connection
     * @link oracle.adf.model.connection.webservice.ConnectionAuthentication
     * @param authScheme The scheme to use
     */
    protected void setAuthenticationScheme(ConnectionAuthentication authScheme) {
        // Dropping the cached client makes the next getClient() build a new one and authenticate
        // it with this scheme.
        authenticationScheme = authScheme;
        // close client so that it is created and authenticated
        // with the correct auth scheme
        close();
    }

    /**
     * Describe this REST connection in XML
     * @return XML document fragment describing REST connection
     * @throws ConnectionException for parsing errors
     */
    protected DocumentFragment describe() throws ConnectionException {
        try {
            XMLDocument doc = new XMLDocument();
            DocumentFragment docFrag = doc.createDocumentFragment();
            Element connElem = doc.createElement(ELEM_CONNECTION);
            connElem.setAttribute(ATTR_NAME, connName);           
            connElem.setAttribute(ATTR_URL, connURL.toString());
            // Flags are written only when false, because both default to true on read. Leaving
            // them out therefore restores true.
            if (!isADFBCMode()) {
                connElem.setAttribute(IS_ADFBC_MODE,Boolean.toString(isADFBCMode()));    
            }
            if (!isCSRFHeader()) {
                connElem.setAttribute(IS_CSRF_HEADER,Boolean.toString(isCSRFHeader()));    
            }
            if (proxy != null) {
                Node proxyElem = proxy.describe();
                connElem.appendChild(doc.adoptNode(proxyElem));
            }
            if (authenticationScheme != null) {
                Node authElem = authenticationScheme.describe();
                connElem.appendChild(doc.adoptNode(authElem));
            }
            
            if (connectionStoredHttpHeaders != null) {
                Element headersMap = doc.createElement(HTTP_HEADERS_MAP);
                for (String key: connectionStoredHttpHeaders.keySet()) {
                    Element header = doc.createElement(HEADER);
                    header.setAttribute(HEADER_KEY,key);
                    Object value = connectionStoredHttpHeaders.get(key);
                    // Values are written through toString(), so a re-read connection holds them as
                    // Strings.
                    header.setAttribute(HEADER_VALUE, value.toString());
                    headersMap.appendChild(doc.adoptNode(header));
                }
                connElem.appendChild(doc.adoptNode(headersMap));
            }
            docFrag.appendChild(connElem);
            return docFrag;
        } catch (Exception e) {
            throw new ConnectionException(e);
        }
    }

    /**
     * Get the connection name.
     * @return The connection name
     */
    public String getName() {
        return connName;
    }

    /**
     * Set the Proxy information for this REST connection
     * @param proxy RestProxy object with proxy information
     */
    public void setProxy(RestProxy proxy) {
        this.proxy = proxy;
    }

    /**
     * Get the proxy for this REST connection
     * @return RestProxy, the proxy information for this connection
     */
    public RestProxy getProxy() {
        return proxy;
    }

    /**
     * Adds a custom X-Requested-By header to implement protection against CSRF. We provide a
     * standard value.
     * @param httpMethod - The Http method for the current request.
     * @param headers - Headers to be modified with X-Requested-By header
     * @param requestBody- Body containing input params.
     */
    private void addCSRFHeader(String httpMethod, Map<String, Object> headers,byte[] requestBody) {
        // A header is added only when CSRF protection is on, the method is not GET, OPTIONS or
        // HEAD (matched exactly as given, so case matters), the merged map exists and lacks
        // X-Requested-By, and the connection's stored headers do not supply it either. A value set
        // by any caller always wins over the computed one.
        if (isCSRFHeader() && !METHODS_TO_IGNORE_BY_CSRF.contains(httpMethod) && headers != null && !headers.containsKey(CSRF_HEADER_NAME) &&
            (connectionStoredHttpHeaders == null || connectionStoredHttpHeaders.get(CSRF_HEADER_NAME) == null)) {
            String csrfString = CSRF_PREFIX;
            final String EMPTYSTR = ""; 
            byte[] payload = requestBody;
            // A missing body is hashed as an empty payload so that bodiless requests still get a
            // digest-based value.
            if (payload == null) {
                payload = EMPTYSTR.getBytes();
            }
            try {
                final char DELIMITER = '-';                
                // If SHA1 is unavailable the header still goes out, carrying only the bare prefix.
                MessageDigest m = MessageDigest.getInstance("SHA1");
                m.update (payload);
                // Signum 1 makes the digest a positive number, and toString(16) drops leading zero
                // nibbles, so the hex part can be shorter than 40 digits. A digest starting with
                // bytes 0x00 0x3f gives a suffix starting "3f".
                BigInteger bigInteger = new BigInteger(1,m.digest());
                // The result has the form "ADFRestDC-<hex SHA-1 of the body>", so the value
                // differs for each distinct payload.
                csrfString = csrfString + DELIMITER + bigInteger.toString(16); 
            } catch (NoSuchAlgorithmException e) {
                if (restLogger.isWarning()) {
                    restLogger.warning("Exception in calculating MessageDigest, using default value for "+CSRF_HEADER_NAME+". Cause: " + e.toString());
                }
            }
            headers.put(CSRF_HEADER_NAME, csrfString);
        }
    }

    /**
     * Invokes jersey API to get Response for given uri path, query string and headers and body.
     * @param httpMethod method used for request
     * @param path path to be set for url
     * @param urlQueryString url query string
     * @param fixedHeaders map of fixed headers to be sent in request
     * @param userProvidedHeaders map of headers to be sent in request provided by the user
     * @param requestBody request body
     * @param contentType request's media type
     */
    @Deprecated
    public RestResponse getResponse(String httpMethod, String path,
                                    String urlQueryString, Map<String, Object> fixedHeaders,Map<String, Object> userProvidedHeaders,
                                    byte[] requestBody, String contentType) {
        Map<String, Object> mergedHeaders = mergeAllHeaders(fixedHeaders, connectionStoredHttpHeaders, userProvidedHeaders, httpMethod,requestBody);        
        return callJerseyResponse(httpMethod, mergedHeaders, requestBody, contentType,  createWebTargetForJerseyResponse(path, urlQueryString));
    }

    @Deprecated
    public RestResponse getResponse(String httpMethod, String path,
                                    String urlQueryString, Map<String, Object> fixedHeaders,
                                    byte[] requestBody, String contentType) {
        Map<String, Object> mergedHeaders = mergeAllHeaders(fixedHeaders, connectionStoredHttpHeaders , null,httpMethod,requestBody);                  
        return callJerseyResponse(httpMethod, mergedHeaders, requestBody, contentType,  createWebTargetForJerseyResponse(path, urlQueryString));
    }

    private RestResponse callJerseyResponse(String httpMethod, Map<String, Object> headers, byte[] requestBody,
                                           String contentType, WebTarget webTarget) {
        try {        
            Entity entity = null;
            // An entity is built only when both body and content type are present; otherwise the
            // request is sent without a body.
            if (requestBody != null && contentType != null) {
                entity = Entity.entity(requestBody, contentType);
            }                
            return getJerseyResponse(webTarget, headers,entity, httpMethod);
        } catch (Exception e) {
            if (restLogger.isWarning()) {
                restLogger.warning("Exception in invoking HTTP method " + httpMethod + " from Rest data control. Cause: " + e.toString());
            }
            throw new ConnectionException(e);
        }          
    }

    /**
     * Precedence runs fixed headers, then the connection's stored headers with EL resolved, then
     * user headers. A later map overwrites an earlier one for the same key, and keys are compared
     * case-sensitively. The CSRF header is added last, so it never replaces one set by any of
     * these maps.
     */
    private Map<String, Object> mergeAllHeaders(Map<String, Object> fixedHeaders, Map<String, Object> connectionHeaders, Map<String, Object> userHeaders,String httpMethod,byte[] requestBody) {
        Map<String, Object> mergedAllheaders = new HashMap<String, Object>();
        if (fixedHeaders != null) {
            mergedAllheaders.putAll(fixedHeaders);                        
        }           
        if (connectionHeaders != null) {
            Map<String, Object> resolvedHeaders = resolveELInMap(connectionHeaders);
            if (resolvedHeaders != null) {
               mergedAllheaders.putAll(resolvedHeaders);
            }
        }
        if (userHeaders != null) {        
            mergedAllheaders.putAll(userHeaders);                     
        }
        addCSRFHeader(httpMethod, mergedAllheaders, requestBody);
        return mergedAllheaders;
    }

    /**
     * Returns null rather than an empty map when there is nothing to copy. Only String values go
     * through EL; other values are copied unchanged, and a String whose evaluation fails is stored
     * as null.
     */
    private Map resolveELInMap(Map<String,Object> headersWithEL) {
        Map<String,Object> headers = null;
        if (headersWithEL != null && !headersWithEL.isEmpty()) {
            headers = new HashMap<String,Object>();
            for (String key: headersWithEL.keySet()) {
                Object val = headersWithEL.get(key);
                if (val instanceof String) {
                    val = getResolvedEL((String)val);
                }
                headers.put(key,val);
            }
            return headers;
        } else {
            return null;
        }
    }

    private WebTarget createWebTargetForJerseyResponse(String path, String urlQueryString) {
        String urlPath = null;
        if (path != null && path.length() > 0 ) {
            if (path.charAt(0) != SLASH_CHAR) {
                path = SLASH_CHAR + path;
            }
            urlPath = path;
            //append query string
            if (urlQueryString != null && urlQueryString.length() > 0) {
                // The query string is appended without any encoding, so it goes out exactly as the
                // caller passed it.
                urlPath = urlPath + '?' + urlQueryString;    
            }
        }                                        
        return getWebTarget(urlPath);
    }

    /**
     * Invokes jersey API to get Response for given uri path, query string and headers and body.
     * @param httpMethod method used for request
     * @param path path to be set for url
     * @param queryParms map of query string parameters
     * @param fixedHeaders map of fixed headers to be sent in request
     * @param requestBody request body
     * @param contentType request's media type
     * @throws URISyntaxException
     * @throws MalformedURLException
     */
    public RestResponse getResponse(String httpMethod, String path,
                                    Map<String,String> queryParms, 
                                    Map<String, Object> fixedHeaders, byte[] requestBody, 
                                    String contentType) throws URISyntaxException, MalformedURLException {
        Map<String, Object> mergedHeaders = mergeAllHeaders(fixedHeaders, connectionStoredHttpHeaders, null,httpMethod,requestBody);            
        URL restConnectionURL = getURL();        
        try {     
            String urlPath = null;
            // Without a path the connection URL is used unchanged, including its own path and
            // query.
            if (path != null && path.length() > 0 ) {
                if (path.charAt(0) != SLASH_CHAR) {
                    path = SLASH_CHAR + path;            
                }
                
                URI uri = new URI(restConnectionURL.getProtocol(),restConnectionURL.getAuthority(),path,null,null);        
                restConnectionURL = uri.toURL();
                urlPath = restConnectionURL.getPath();
            }

            WebTarget webTarget = getWebTarget(urlPath);

            //append query parameters
            if (queryParms != null) {
                for (Map.Entry<String, String> e : queryParms.entrySet()) {
                    webTarget = webTarget.queryParam(e.getKey(), e.getValue());
                }
            }
            
            Entity entity = null;
            if (requestBody != null && contentType != null) {
                entity = Entity.entity(requestBody, contentType);
            }                
            return getJerseyResponse(webTarget, mergedHeaders, entity, httpMethod);
        } catch (Exception e) {
            if (restLogger.isWarning()) {
                restLogger.warning("Exception in invoking HTTP method " + httpMethod + " from Rest data control. Cause: " + e.toString());
            }
            throw new ConnectionException(e);
        }                                            
    }
    
    private static final char SLASH_CHAR = '/';

    /**
     * Maps each standard method to the matching Invocation.Builder call. GET, DELETE, OPTIONS,
     * HEAD and TRACE send no body even when an entity is given. PATCH has no dedicated builder
     * call, so it goes through method().
     */
    private static enum HTTP_METHOD {
    
        GET {
            @Override
            Response invokeHttp(Entity entity,
                                Invocation.Builder invocationBuilder) {
                return invocationBuilder.get(Response.class);
            }
        },
        POST {
            @Override
            Response invokeHttp(Entity entity,
                                Invocation.Builder invocationBuilder) {
                return invocationBuilder.post(entity, Response.class);
            }
        },
        PUT {
            @Override
            Response invokeHttp(Entity entity,
                                Invocation.Builder invocationBuilder) {
                return invocationBuilder.put(entity, Response.class);
            }
        },

        DELETE {
            @Override
            Response invokeHttp(Entity entity,
                                Invocation.Builder invocationBuilder) {
                return invocationBuilder.delete(Response.class);
            }
        },
        
        OPTIONS {
            @Override
            Response invokeHttp(Entity entity,
                                Invocation.Builder invocationBuilder) {
                return invocationBuilder.options(Response.class);
            }
        },

        HEAD {
            @Override
            Response invokeHttp(Entity entity, Invocation.Builder invocationBuilder) {
                return invocationBuilder.head();
            }
        },
        
        TRACE {
            @Override
            Response invokeHttp(Entity entity,
                                Invocation.Builder invocationBuilder) {
                return invocationBuilder.trace(Response.class);
            }
        },

        PATCH {
            @Override
            Response invokeHttp(Entity entity,
                                Invocation.Builder invocationBuilder) {
                return invocationBuilder.method(this.name(), entity);
            }
        };
        
        abstract Response invokeHttp(Entity entity, Invocation.Builder invocationBuilder);
    }
    
    private static RestResponse getJerseyResponse(WebTarget resource, Map<String, Object> headers,Entity entity, 
                                                 String httpMethod) {
        Response resp = null;
        
        Invocation.Builder invocationBuilder = resource.request();
        
        if (headers != null) {
            for (String headerKey : headers.keySet()) {
                Object val = headers.get(headerKey);
                // A List value sends one header under the same name for each element, in list
                // order.
                if (val instanceof List) {
                    for (Object listVal: (List) val) {
                        invocationBuilder = invocationBuilder.header(headerKey, listVal);
                    }
                } else {
                    invocationBuilder = invocationBuilder.header(headerKey, val);                                
                }        
            }
        }            
        // A null method means GET.
        if (httpMethod == null) {
            httpMethod = "GET";
        }
        
        try {
            // The name is upper-cased with the English locale so the enum lookup does not depend
            // on the default locale. An unknown name throws IllegalArgumentException and is then
            // sent as a custom method, keeping the caller's original spelling.
            resp = HTTP_METHOD.valueOf(httpMethod.toUpperCase(Locale.ENGLISH)).invokeHttp(entity, invocationBuilder);
        } catch (IllegalArgumentException th) {

            if (restLogger.isWarning()) {
                restLogger.warning("Http method " + httpMethod + " not handled by rest connection, delegating to rest custom method invocation");
            }
            resp = invocationBuilder.method(httpMethod, entity);
        }

    return new RestResponse(resp);     
    }

    /**
     * Get the WebTarget object for current connection.
     * <p>Only if urlPath is set to something other than null or empty, the resource path
     * is built as {@code <protocol>://<authority><urlPath>}; otherwise the connection URL is used as is.
     * @param urlPath to be set for URL         
     * @return WebTarget
     * @throws ConnectionException for parsing errors
     */
    private WebTarget getWebTarget(String urlPath) throws ConnectionException {
        // Without a path, the full connection URL is the target.
        String resourcePath = connURL.toExternalForm();
        try {
            if (urlPath != null && urlPath.length() > 0 ){
                // The URI built here only checks that the pieces form a valid URI. The target
                // itself is the plain concatenation, so a query string already appended to urlPath
                // reaches the request as given. Any failure is logged as severe and rethrown as
                // ConnectionException.
                URI uri = new URI(connURL.getProtocol(),connURL.getAuthority(),urlPath,null,null);        
                uri.toURL();
                resourcePath = connURL.getProtocol() + "://" + connURL.getAuthority() + urlPath;
            }          
            if (restLogger.isFinest()) {
                restLogger.finest("WebResource path: " + resourcePath);
            }
            return getClient().target(resourcePath);
        }  catch (Exception e) {
            restLogger.severe("Error generating url for webresource : " + e.getMessage());
            throw new ConnectionException(e);
        }
    }

    /** 
     * Return the URL for this connection
     * @return the connection URL
     */
    public URL getURL() {
        return connURL;
    }

    /**
     * Return the timeout value
     *
     * @return timeout value (int).
     */
    public int getTimeout() {
        return this.timeout;
    }

    /**
     * Set the timeout value, applying it to the client if one exists.
     *
     * @param timeout int timeout value.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;  
        if (client != null) {
            // Only the connect timeout property is set here.
            client.property("jersey.config.client.connectTimeout", timeout);
        }
    }

    /**
     * Set whether this REST service is implemented using ADF Business Components
     * @param adfbcMode HTTPUrlConnection is to be associated to ADFBC REST service 
     */
    @Deprecated
     public void setADFBCMode(boolean adfbcMode) {
         this.adfBCMode = adfbcMode;
     }
    
    void setCSRFHeader(boolean csrfHeader) { 
        this.csrfHeader = csrfHeader; 
    } 

    /**
     * Get whether this REST service is implemented using ADF Business Components
     * @return HTTPUrlConnection is associated to ADFBC REST service
     */
    @Deprecated
     public boolean isADFBCMode() {
         return adfBCMode;
     }
    
    boolean isCSRFHeader() { 
        return csrfHeader; 
    } 

    /**
     * Returns the URL for resource pattern. If not in ADFBC mode, the connection URL
     * is used as is; otherwise a trailing describe resource is stripped.
     * 
     * @return resource pattern URL
     */
    public URL getResourcePatternURL() {       
        // Outside ADFBC mode the connection URL is returned each time and nothing is cached.
        if (!isADFBCMode()) {
             return getURL();
        }
        if (resourcePatternURL == null) {            
            String urlString = getURL().toExternalForm();
            if (urlString.toLowerCase().endsWith("/describe")) {
                try {
                    resourcePatternURL = new URL(urlString.substring(0,urlString.lastIndexOf('/')));
                } catch (Exception ex) {
                    // use conn URL as the resource pattern if we can't figure it out
                    return getURL();
                }
            } else {
                resourcePatternURL = getURL();
            }
        }
        return resourcePatternURL;
    }

    /**
     * Close the connection and associated client objects.  In most cases this
     * is not necessary, but if the connection's authentication information is
     * modified, the client must be re-authenticated.
     */
    synchronized void close() {
        if (client != null) {
            client.close();
            client = null;
        }
    } 

    /**
     * Return a WebClient for interacting with this Rest service.
     * <p>The connName and ResourcePattern object are set as client properties
     * so that Web Service Manager policies and filters can read them.
     * @return A new (or existing) WebClient
     */
    private synchronized Client getClient() throws ConnectionException {
        if (client != null) {
            return client;
        }
        try {
            initClientConfig();
            client = ClientBuilder.newClient(clientConfig);
            // setTimeout may have run before any client existed, so the stored value is applied
            // again here. The default -1 leaves the connector's own timeout in place, while 0 and
            // positive values are applied.
            if (timeout > -1){
                setTimeout(timeout);
            }
            if (authenticationScheme != null) {
                authenticationScheme.authenticate(client);
            }
            
            
            // Pre-initialization builds the Jersey client runtime now rather than on the first
            // request.
            if (client instanceof Initializable) {                
                ((Initializable)client).preInitialize();
            }            
           
        } catch (ConnectionException ce) {
            restLogger.severe(ce.getMessage());
            throw ce;
        } catch (Throwable e) {
            restLogger.severe(e.getMessage());
            throw new ConnectionException(e);
        }
        return client;
    }

    /**
     * Get the name of the URLConnection class. Child classes of this class that
     * customize URLConnection should override this method for proper JNDI reference
     * @return URL Connection classname, to be mapped by factory
     */
    protected String getURLConnectionClassName() {
        return RESTCONN_CLASS;
    }

    /**
     * Only the first non-null map is kept and later calls are ignored. When a definition holds
     * several httpHeaders elements, only the first one with at least one complete header survives.
     * The stored map is an unmodifiable view, so later changes to the passed map stay visible
     * through it.
     */
    void setHeadersMap(Map<String, Object> headersMap) {
        if (connectionStoredHttpHeaders==null && headersMap != null) {
            connectionStoredHttpHeaders = Collections.unmodifiableMap(headersMap);              
        }
    }

    /**
     * clientConfig is one instance kept for the life of the connection, so each rebuild after
     * close() writes the same properties onto it again. The ResourcePattern and topology path are
     * recomputed from the current name and resource pattern URL.
     */
    private void initClientConfig() {
        if (clientConfigProps != null){
            for (String key : clientConfigProps.keySet()) {
              clientConfig.property(key, clientConfigProps.get(key));
            }
        }
        ResourcePattern pattern = RestConnectionFactory.createResourcePattern(connName, getResourcePatternURL().toExternalForm());
        clientConfig.property(ResourcePattern.CLASSNAME, pattern);
        String rootDN = createRootDMSString();
        clientConfig.property("agent.topologynode.path", rootDN);
        if (restLogger.isFinest()) {
            restLogger.finest("ResourcePattern set: " + pattern);
        }
        HttpUrlConnectorProvider prov = new HttpUrlConnectorProvider();
        prov.connectionFactory(new HttpURLConnectionFactoryImpl());
        clientConfig.connectorProvider(prov);
    }

    /**
     * Reads the outer proxy field every time a connection is opened, so setProxy takes effect for
     * later requests without rebuilding the client. A null or blank host means a direct
     * connection, and the proxy is always of type HTTP.
     */
    private class HttpURLConnectionFactoryImpl implements HttpUrlConnectorProvider.ConnectionFactory {
        @Override
        public HttpURLConnection getConnection(URL url) throws IOException {
            if (proxy != null) {
                String proxyhost = proxy.getHost();
                int proxyport = proxy.getPort();
                if ((proxyhost != null) && (proxyhost.trim().length() > 0)){
                    Proxy p = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyhost, proxyport));
                    return (HttpURLConnection) url.openConnection(p);
                }
            }
            return (HttpURLConnection) url.openConnection();
        }
    }
    
    private Object getResolvedEL(String expr) {
        try {
            // Strings that are not EL expressions are returned unchanged. A failed evaluation is
            // logged and yields null.
            if (!ADFElHelper.isElExpression(expr)) return expr;            
            return ADFContext.getCurrent().getExpressionEvaluator().evaluate(expr);     
        } catch (Exception e) {
            if (restLogger.isWarning()) {
                restLogger.warning("Exception trying to resolve EL: " + expr + "RestConnection: " + getName() + " ",e);
            }
            return null;
        }
    }
    
    private String createRootDMSString() {
        String domainName = null;
        String serverName = null;
        String appName    = JndiUtil.getApplicationName();
        
        if (platformHelper != null) {
            try {
                domainName = platformHelper.getDomainName();                
                serverName = platformHelper.getServerName();
            } catch (Exception e) {
                // this is not really important
            }        
        } 
        // This is formed by following the existing pattern of Rest data controls rootPath ,example :
        // "/domain/webserver/app/WEBs/connection/RESTCONNECTIONs/resourceName/INTERCEPTORs"
        String dmsString = String.format("/%s/%s/%s/%s/%s/%s/%s/%s", domainName,serverName, appName,"WEBs", connName,
                                         "RESTCONNECTIONs",getResourcePatternURL().toExternalForm(),"INTERCEPTORs");
        if (restLogger.isFine()) {
            restLogger.fine("Using dms topology string : " + dmsString);
        }
        return dmsString;
    }

    
}
