package oracle.xml.parser.v2;

import org.apache.xerces.dom.DocumentImpl;

/**
 * Stand-in for the vendor XML parser's DOM document: an empty, writable DOM document built on Apache Xerces.
 */
public class XMLDocument extends DocumentImpl {
    public XMLDocument() {
        super();
    }
}
