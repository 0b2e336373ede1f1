/*
 * Holds an XML document fragment as a JNDI reference address; getContent returns the very fragment
 * given to the constructor, so it may be null.
 */
package oracle.adf.share.jndi;

import javax.naming.RefAddr;

import org.w3c.dom.DocumentFragment;

/**
 * Reference address whose content is an XML description.
 */
public class XmlRefAddr extends RefAddr {
    private final DocumentFragment mContent;

    public XmlRefAddr(String addrType, DocumentFragment content) {
        super(addrType);
        mContent = content;
    }

    public Object getContent() {
        return mContent;
    }
}
