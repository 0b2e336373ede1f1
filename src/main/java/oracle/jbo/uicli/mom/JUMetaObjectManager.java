package oracle.jbo.uicli.mom;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.adf.model.binding.DCBindingContainerDef;
import oracle.adf.model.binding.DCDefFactory;
import oracle.jbo.mom.DefinitionManager;
import oracle.jbo.uicli.binding.JUBindingDefFactoryImpl;

/**
 * The process-wide registry of binding definitions: the control definition factory, the
 * definition factories by namespace, and the session binding container definitions, which are
 * kept per thread.
 */
public class JUMetaObjectManager extends DefinitionManager {
    private static final JUMetaObjectManager sMom = new JUMetaObjectManager();
    private static volatile DCDefFactory sControlDefFactory = new JUBindingDefFactoryImpl();
    private static volatile String sClientOwnedCpxName;

    private final Map<String, DCDefFactory> mDefinitionFactories = new ConcurrentHashMap<String, DCDefFactory>();
    private final ThreadLocal<Map<String, DCBindingContainerDef>> mSessionDefs =
        new ThreadLocal<Map<String, DCBindingContainerDef>>() {
            @Override
            protected Map<String, DCBindingContainerDef> initialValue() {
                return new HashMap<String, DCBindingContainerDef>();
            }
        };

    public static JUMetaObjectManager getJUMom() {
        return sMom;
    }

    /** Files the definition under its full name in the session registry, replacing any earlier one. */
    public void registerDynamicBindingContainerDef(DCBindingContainerDef def) {
        mSessionDefs.get().put(def.getFullName(), def);
    }

    public DCBindingContainerDef findSessionBindingContainerDef(String fullName) {
        return mSessionDefs.get().get(fullName);
    }

    public void removeSessionDefObject(String fullName) {
        mSessionDefs.get().remove(fullName);
    }

    public static DCDefFactory getControlDefFactory() {
        return sControlDefFactory;
    }

    public static void setControlDefFactory(DCDefFactory factory) {
        sControlDefFactory = factory;
    }

    /** The name of the client-owned binding registry. */
    public static String getClientOwnedCpxName() {
        return sClientOwnedCpxName;
    }

    public static void setClientOwnedCpxName(String name) {
        sClientOwnedCpxName = name;
    }

    public void registerDefinitionFactory(String namespaceUri, DCDefFactory factory) {
        mDefinitionFactories.put(namespaceUri, factory);
    }

    public DCDefFactory getDefinitionFactory(String namespaceUri) {
        return mDefinitionFactories.get(namespaceUri);
    }
}
