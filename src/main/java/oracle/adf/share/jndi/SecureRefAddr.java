package oracle.adf.share.jndi;

import javax.naming.RefAddr;

/**
 * Reference address holding one secret (a credential) as a String or char[]; toString hides it.
 */
public class SecureRefAddr extends RefAddr {
    private final Object mValue;

    public SecureRefAddr(String addrType, String value) {
        super(addrType);
        mValue = value;
    }

    public SecureRefAddr(String addrType, char[] value) {
        super(addrType);
        mValue = value != null ? value.clone() : null;
    }

    public Object getContent() {
        return mValue;
    }

    public String toString() {
        return "Type: " + getType() + "\nContent: ******\n";
    }
}
