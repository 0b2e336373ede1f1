package oracle.adf.model.connection.rest;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * HTTP proxy of a REST connection, described as {@code <proxy host="h" port="p"/>}.
 * A missing port means 80; a missing host means a direct connection.
 */
public class RestProxy {
    static final String ELEM_PROXY = "proxy";
    static final String ATTR_HOST = "host";
    static final String ATTR_PORT = "port";

    private String host = null;
    private int port = 80;

    public RestProxy(Node description) {
        NamedNodeMap attrs = description.getAttributes();
        Node hostAttr = attrs.getNamedItem(ATTR_HOST);
        Node portAttr = attrs.getNamedItem(ATTR_PORT);
        if (hostAttr != null) {
            host = hostAttr.getNodeValue();
        }
        if (portAttr != null) {
            port = Integer.parseInt(portAttr.getNodeValue().trim());
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * @return the proxy element the Node constructor reads back
     */
    public Node describe() {
        XMLDocument doc = new XMLDocument();
        Element proxyElem = doc.createElement(ELEM_PROXY);
        if (host != null) {
            proxyElem.setAttribute(ATTR_HOST, host);
        }
        proxyElem.setAttribute(ATTR_PORT, Integer.toString(port));
        return proxyElem;
    }
}
