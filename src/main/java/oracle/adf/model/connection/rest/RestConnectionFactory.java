/*
 * Rebuilds a connection from a JNDI Reference. getObjectInstance accepts only references whose
 * factory is RestConnection.RESTCONN_FACTORY. It takes the connection name and description from
 * the XmlRefAddr, puts each non-null SecureRefAddr secret into a copy of the environment, and then
 * calls the (String, DocumentFragment, Hashtable) constructor of the class the Reference names.
 */
package oracle.adf.model.connection.rest;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import oracle.adf.share.jndi.SecureRefAddr;
import oracle.adf.share.jndi.XmlRefAddr;
import oracle.wsm.policy.util.ResourcePattern;

import org.w3c.dom.DocumentFragment;

/**
 * JNDI object factory that rebuilds a RestConnection (or the subclass the Reference names) from the
 * Reference written by RestConnection.getReference(): the XmlRefAddr holds the name and description,
 * each SecureRefAddr one credential, which is handed to the authentication scheme through the environment.
 */
public class RestConnectionFactory implements ObjectFactory {
    public RestConnectionFactory() {
    }

    public Object getObjectInstance(Object obj, Name name, Context nameCtx,
                                    Hashtable<?, ?> environment) throws Exception {
        // Returning null follows the ObjectFactory contract and lets the naming service try other
        // factories.
        if (!(obj instanceof Reference) ||
            !RestConnection.RESTCONN_FACTORY.equals(((Reference)obj).getFactoryClassName())) {
            return null;
        }
        Reference ref = (Reference)obj;
        String connName = null;
        DocumentFragment description = null;
        // The secrets go into a copy, so the caller's environment table is left unchanged.
        Hashtable env = environment != null ? new Hashtable(environment) : new Hashtable();
        for (Enumeration<RefAddr> addrs = ref.getAll(); addrs.hasMoreElements(); ) {
            RefAddr addr = addrs.nextElement();
            // When several XmlRefAddr entries occur, the last one sets the name and description.
            if (addr instanceof XmlRefAddr) {
                connName = addr.getType();
                description = (DocumentFragment)addr.getContent();
            } else if (addr instanceof SecureRefAddr && addr.getContent() != null) {
                // Null contents are skipped above because Hashtable rejects null values.
                env.put(addr.getType(), addr.getContent());
            }
        }
        // asSubclass throws ClassCastException when the named class is not a RestConnection, and
        // the three-argument constructor must be declared; setAccessible lets it be non-public.
        Constructor<? extends RestConnection> ctor =
            Class.forName(ref.getClassName()).asSubclass(RestConnection.class)
                 .getDeclaredConstructor(String.class, DocumentFragment.class, Hashtable.class);
        ctor.setAccessible(true);
        try {
            return ctor.newInstance(connName, description, env);
        } catch (InvocationTargetException e) {
            // An Exception thrown by the constructor is rethrown as is; an Error cause leaves the
            // InvocationTargetException to be thrown.
            throw e.getCause() instanceof Exception ? (Exception)e.getCause() : e;
        }
    }

    public static ResourcePattern createResourcePattern(String connName, String url) {
        return new ResourcePattern(connName, url);
    }
}
