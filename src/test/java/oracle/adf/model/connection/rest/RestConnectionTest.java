/*
 * Exercises RestConnection against JDK HTTP servers bound to loopback ports. setUp starts an echo
 * server for each test. Each test builds a connection from a URL or from an XML description parsed
 * by frag, sends requests through getResponse, and matches substrings of the echoed line, such as
 * " X=null ". Every server that start creates is recorded in servers, including extra ones a test
 * adds as a proxy, and tearDown stops them all. Further tests cover authentication schemes, JNDI
 * Reference round trips, unresolvable URLs and message bundles.
 */
package oracle.adf.model.connection.rest;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.naming.Reference;
import javax.naming.spi.NamingManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientRequestFilter;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.adf.model.connection.ConnectionException;
import oracle.adf.model.connection.rest.resource.RestConnectionBundle;
import oracle.adf.share.ADFContext;

import oracle.ide.util.ArrayResourceBundle;
import oracle.javatools.util.TranslationControl;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static org.junit.Assert.*;

public class RestConnectionTest {
    /**
     * Servers in the order start created them; tearDown stops each with no delay, so a test may
     * start several.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    private String base;

    /** Echoes method, URI, some request headers and the body; "/digest" asks for Digest authentication first. */
    private static void echo(HttpExchange ex) throws IOException {
        Headers h = ex.getRequestHeaders();
        String auth = h.getFirst("Authorization");
        // The challenge is sent only while no Authorization header is present, so the client's
        // retry with credentials falls through to the echo: the first GET /api/digest gets a 401,
        // and the second, carrying a Digest header, is echoed.
        if (ex.getRequestURI().getPath().endsWith("/digest") && auth == null) {
            ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"r\", nonce=\"abc\", qop=\"auth\"");
            // A length of -1 sends no response body.
            ex.sendResponseHeaders(401, -1);
            ex.close();
            return;
        }
        // Missing headers print as null, which lets tests prove a header was not sent by matching
        // text such as " X=null ".
        String text = ex.getRequestMethod() + " " + ex.getRequestURI() + " CT=" + h.getFirst("Content-Type") +
            " X=" + h.getFirst("X-Requested-By") + " A=" + auth + " H=" + h.getFirst("X-H") +
            " T=" + h.getFirst("X-Tenant") + " B=" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Lets the HEAD test check a response header, since a HEAD reply carries no body.
        ex.getResponseHeaders().add("X-Echo", "yes");
        reply(ex, text);
    }

    /**
     * Sends text as a 200 reply encoded in UTF-8; for HEAD only the headers go out, with length
     * -1, because a HEAD response must have no body.
     */
    private static void reply(HttpExchange ex, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(200, head ? -1 : out.length);
        if (!head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    private String start(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, so tests never clash over a fixed port; a
        // backlog of 0 takes the system default.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", handler);
        s.start();
        servers.add(s);
        // The URL is built from the port the server actually bound, read back after start.
        return "http://127.0.0.1:" + s.getAddress().getPort();
    }

    @Before
    public void setUp() throws IOException {
        base = start(RestConnectionTest::echo);
    }

    @After
    public void tearDown() {
        for (HttpServer s : servers) {
            s.stop(0);
        }
    }

    /**
     * Parses xml and moves its root element into a fragment of the same document, the form the
     * description constructor of RestConnection takes; appendChild detaches the root from the
     * document, so the fragment holds that single element.
     */
    static DocumentFragment frag(String xml) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        DocumentFragment f = doc.createDocumentFragment();
        f.appendChild(doc.getDocumentElement());
        return f;
    }

    /**
     * Pairs alternating keys and values, e.g. map("a","1","b","2") gives {a=1, b=2}; an odd count
     * throws ArrayIndexOutOfBoundsException at the last key.
     */
    private static Map<String, Object> map(String... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Sends no query and no headers, a JSON content type and the body as UTF-8 bytes, or no body
     * when body is null; asserts status 200 and returns the response text.
     */
    private static String call(RestConnection c, String method, String path, String body) throws Exception {
        RestResponse r = c.getResponse(method, path, (Map<String, String>)null, null,
                                       body == null ? null : body.getBytes(StandardCharsets.UTF_8), "application/json");
        assertEquals(200, r.getStatusCode());
        return r.getResponseString();
    }

    @Test
    public void testEveryMethodThroughBothQueryForms() throws Exception {
        // Jersey's setMethodWorkaround property lets the HttpURLConnection connector send methods
        // it lacks natively, such as PATCH.
        RestConnection c = new RestConnection("hr", new URL(base + "/api"),
            Collections.singletonMap("jersey.config.client.httpUrlConnection.setMethodWorkaround", true));
        for (String m : new String[] { "GET", "DELETE", "OPTIONS", "TRACE" }) {
            // With the relative path "emp" and a query map, the echoed URI is /emp rather than
            // /api/emp, and the space is form-encoded as '+', so the line reads e.g. "GET
            // /emp?q=a+b ".
            RestResponse r = c.getResponse(m, "emp", Collections.singletonMap("q", "a b"), null, null, null);
            assertEquals("OK", r.getResponsePhrase());
            String text = r.getResponseString();
            assertTrue(text, text.startsWith(m + " /emp?q=a+b "));
        }
        for (String m : new String[] { "POST", "PUT", "PATCH" }) {
            // This overload takes a preencoded query string, which reaches the server unchanged
            // (%20 stays), plus two header maps; the echoed H=user shows the second map wins over
            // the first for the same key.
            RestResponse r = c.getResponse(m, "/api/emp", "q=a%20b&limit=5", map("X-H", "fixed"),
                                           map("X-H", "user"), "{\"a\":1}".getBytes(), "application/json");
            String text = new String(r.getResponseStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(text, text.startsWith(m + " /api/emp?q=a%20b&limit=5 CT=application/json"));
            assertTrue(text, text.endsWith("H=user T=null B={\"a\":1}"));
        }
        // HEAD returns no body, so only the status and the X-Echo header are checked; close then
        // releases the response.
        RestResponse head = c.getResponse("HEAD", "/api/emp", (String)null, map("X-H", "fixed"), null, null);
        assertEquals(200, head.getStatusCode());
        assertEquals("yes", head.getHeaders().getFirst("X-Echo"));
        head.close();
        // no path: the connection URL itself
        assertTrue(call(c, "GET", null, null).startsWith("GET /api "));
    }

    @Test(expected = ConnectionException.class)
    public void testNothingListening() throws Exception {
        int port;
        // Binding a socket to port 0 and closing it at once yields a port that was just free, so
        // nothing listens there and the request must fail with ConnectionException.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        call(new RestConnection("hr", new URL("http://127.0.0.1:" + port + "/api")), "GET", "/x", null);
    }

    @Test
    public void testCsrfHeader() throws Exception {
        RestConnection c = new RestConnection("hr", new URL(base + "/api"));
        // POST carries the connection's fixed X-Requested-By value, while the GET below sends
        // none.
        assertTrue(call(c, "POST", "/api", "{\"a\":1}").contains(" X=ADFRestDC-9f89c740ceb46d7418c924a78ac57941d5e96520 "));
        assertTrue(call(c, "GET", "/api", null).contains(" X=null "));
        // A caller-supplied X-Requested-By reaches the server exactly as given.
        RestResponse own = c.getResponse("DELETE", "/api", (String)null, map("X-Requested-By", "me"), null, null);
        assertTrue(own.getResponseString().contains(" X=me "));
        // supportsCSRFProtection='false' in the description suppresses the header even for POST.
        RestConnection off = new RestConnection("hr",
            frag("<restconnection url='" + base + "/api' supportsCSRFProtection='false'/>"), new Hashtable());
        assertTrue(call(off, "POST", "/api", "{}").contains(" X=null "));
    }

    @Test
    public void testDescriptionHeadersElAndPattern() throws Exception {
        // The URL ends in /DESCRIBE, which getResourcePatternURL drops at the end; header values
        // in the description may be EL expressions read from the application scope.
        RestConnection c = new RestConnection("hr", frag("<restconnection name='hr' url='" + base + "/api/DESCRIBE'>" +
            "<httpHeaders><header key='X-Tenant' value='#{applicationScope.tenant}'/>" +
            "<header key='X-H' value='stored'/></httpHeaders></restconnection>"), new Hashtable());
        c.setTimeout(3000);
        Map<String, Object> scope = ADFContext.getCurrent().getApplicationScope();
        scope.put("tenant", "t1");
        // The stored description header beats the first header map, so X-H stays "stored", and the
        // EL header resolves to the current scope value t1.
        RestResponse r = c.getResponse("GET", "/api/e", (String)null, map("X-H", "fixed"), null, null);
        assertTrue(r.getResponseString().contains(" H=stored T=t1 "));
        scope.put("tenant", "t2");
        // Changing the scope between calls turns X-Tenant into t2, so the expression is evaluated
        // on each request; the second header map overrides the stored X-H.
        r = c.getResponse("GET", "/api/e", (String)null, map("X-H", "fixed"), map("X-H", "user"), null, null);
        assertTrue(r.getResponseString().contains(" H=user T=t2 "));
        // Removed so later code sharing this ADF context does not see the tenant.
        scope.remove("tenant");
        assertEquals(3000, c.getTimeout());
        assertEquals(new URL(base + "/api"), c.getResourcePatternURL());
    }

    @Test
    public void testProxy() throws Exception {
        // A second server acts as the HTTP proxy and echoes only the request URI, which for a
        // proxied request is the absolute target URL.
        String proxy = start(ex -> reply(ex, "proxied " + ex.getRequestURI()));
        // The proxy port is the part of the returned URL after its last colon.
        RestConnection c = new RestConnection("hr", frag("<restconnection url='" + base + "/api'><proxy host='127.0.0.1' port='" +
            proxy.substring(proxy.lastIndexOf(':') + 1) + "'/></restconnection>"), new Hashtable());
        assertEquals("proxied " + base + "/api/e", call(c, "GET", "/api/e", null));
    }

    /** A custom authentication scheme, built from its description through the (Node) constructor. */
    public static class TokenAuth implements ConnectionAuthentication {
        /**
         * Read once from the description's token attribute; the cast requires the node to be an
         * Element.
         */
        private final String token;

        /**
         * Receives the authentication element, whose attributes include the provider class name
         * and the token.
         */
        public TokenAuth(Node description) {
            token = ((Element)description).getAttribute("token");
        }

        /**
         * Returns no description of its own.
         */
        public Node describe() {
            return null;
        }

        public void loadCredentials(Map credentials) {
        }

        public Map getCredentials() {
            return Collections.emptyMap();
        }

        public void authenticate(Client client) {
            // Registers a filter that adds "Authorization: Token <token>" to every request this
            // client sends.
            client.register((ClientRequestFilter)rc -> rc.getHeaders().add("Authorization", "Token " + token));
        }
    }

    @Test
    public void testAuthentication() throws Exception {
        // The environment's username and password feed the basic and digest schemes; the custom
        // scheme ignores them.
        Hashtable env = new Hashtable(map("username", "u", "password", "p"));
        String conn = "<restconnection url='" + base + "/api'><authentication><type>";
        RestConnection basic = new RestConnection("hr", frag(conn + "basic</type></authentication></restconnection>"), env);
        // Basic credentials go out on the first request, since the plain /api path never issues a
        // challenge.
        assertTrue(call(basic, "GET", "/api", null).contains(" A=Basic dTpw "));
        RestConnection digest = new RestConnection("hr", frag(conn + "digest</type></authentication></restconnection>"), env);
        // /api/digest first answers 401 with a Digest challenge; the client retries with a header
        // built from realm r and nonce abc, which the echo shows.
        String text = call(digest, "GET", "/api/digest", null);
        assertTrue(text, text.contains(" A=Digest username=\"u\",realm=\"r\",nonce=\"abc\","));
        // The provider attribute names a class that is instantiated with the authentication
        // element; this one adds its token header.
        RestConnection custom = new RestConnection("hr", frag("<restconnection url='" + base + "/api'><authentication provider='" +
            TokenAuth.class.getName() + "' token='xyz'/></restconnection>"), env);
        assertTrue(call(custom, "GET", "/api", null).contains(" A=Token xyz "));
    }

    @Test
    public void testReferenceRoundTrip() throws Exception {
        // the echo server acts as the proxy, so the request line shows the connection's own URL
        RestConnection c = new RestConnection("hr", frag("<restconnection url='http://127.0.0.1:9/api/describe' adfbcMode='false'" +
            " supportsCSRFProtection='false'><proxy host='127.0.0.1' port='" + base.substring(base.lastIndexOf(':') + 1) +
            "'/><authentication><type>basic</type></authentication><httpHeaders><header key='X-H' value='s'/></httpHeaders>" +
            "</restconnection>"), new Hashtable(map("username", "u", "password", "p")));
        // NamingManager rebuilds the connection from the Reference with an empty environment, so
        // the name, URL, proxy, scheme, credentials and headers checked below all have to come
        // from the Reference itself.
        RestConnection back = (RestConnection)NamingManager.getObjectInstance(c.getReference(), null, null, new Hashtable<>());
        assertEquals("hr", back.getName());
        assertEquals(c.getURL(), back.getURL());
        assertFalse(back.isADFBCMode());
        // For this lower-case /describe URL the pattern URL equals the full URL.
        assertEquals(c.getURL(), back.getResourcePatternURL());
        // Basic is restored as a non-digest challenge scheme, and the password comes back as a
        // char array.
        assertFalse(((RestChallengeAuthentication)back.getAuthenticationScheme()).isDigest());
        assertArrayEquals("p".toCharArray(), (char[])back.getAuthenticationScheme().getCredentials().get("password"));
        String text = call(back, "POST", "/api/describe/e", null);
        // CSRF stays off, and the basic credentials and the stored X-H header survive the round
        // trip.
        assertTrue(text, text.startsWith("POST http://127.0.0.1:9/api/describe/e ") && text.contains(" X=null A=Basic dTpw H=s "));
    }

    @Test
    public void testReferenceWithMissingCredential() throws Exception {
        RestConnection c = new RestConnection("hr", frag("<restconnection url='" + base +
            "/api'><authentication><type>basic</type></authentication></restconnection>"), new Hashtable());
        Reference ref = c.getReference();
        // With no credentials in the environment the Reference holds no username entry but an
        // empty password array.
        assertNull(ref.get("username"));
        assertEquals(0, ((char[])ref.get("password").getContent()).length);
    }

    @Test(expected = ConnectionException.class)
    public void testUnresolvedUrl() throws Exception {
        // An EL URL that resolves to nothing makes the constructor throw ConnectionException.
        new RestConnection("hr", frag("<restconnection url='#{applicationScope.noSuchUrl}'/>"), new Hashtable());
    }

    @Test
    public void testBundles() {
        // Loads the bundle through the translation control; the Japanese variant formats the
        // initialization error with the argument x.
        ResourceBundle.Control ctl = TranslationControl.getClassFormatTranslationControl();
        String name = RestConnectionBundle.class.getName();
        ArrayResourceBundle ja = (ArrayResourceBundle)ResourceBundle.getBundle(name, Locale.JAPAN, ctl);
        assertEquals("初期化のエラー: x", ja.formatImpl(RestConnectionBundle.REST_CONNECTION_ERROR_INITIALIZATION, "x"));
        try {
            // A response cannot be built from an arbitrary object; the exception message is the
            // bundle text for REST_RESPONSE_ERROR.
            new RestResponse("not a response");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals(RestConnectionBundle.getString(RestConnectionBundle.REST_RESPONSE_ERROR), e.getMessage());
        }
        // The checks below compare English text, so they are skipped unless the default locale's
        // language is English.
        Assume.assumeTrue("en".equals(Locale.getDefault().getLanguage()));
        assertEquals("RestConnection failed to created a response.", RestConnectionBundle.getString(0));
        assertEquals("Error initialize : x", RestConnectionBundle.format(1, "x"));
    }
}
