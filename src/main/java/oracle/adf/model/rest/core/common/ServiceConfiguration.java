package oracle.adf.model.rest.core.common;

import oracle.adf.model.rest.core.binding.RESTDefFactoryImpl;
import oracle.jbo.uicli.mom.JUMetaObjectManager;

/**
 * This is the main central configuration class for all the properties and configuration
 * associated with ADF REST integration.
 */
public final class ServiceConfiguration {

    /**
     * Default client owned CPX name, used by the no-argument constructor.
     */
    private static final String REST_OWNED_CPX_NAME = ".rpx";
    private static final String MODEL_NAMESPACE = "http://xmlns.oracle.com/adfm/uimodel";

    private final String cpxName;
    
    public ServiceConfiguration() {
        this.cpxName = REST_OWNED_CPX_NAME;
    }
    
    public ServiceConfiguration(String cpxName) {
        this.cpxName = cpxName;
    }

    /**
     * Registers the client owned CPX name and the REST control definition factory
     */
    public void setup() {
        // These JUMetaObjectManager calls are static, so setup affects all later lookups in the
        // process, not just this instance.
        JUMetaObjectManager.setClientOwnedCpxName(cpxName);

        RESTDefFactoryImpl restDefFactory = new RESTDefFactoryImpl();
        JUMetaObjectManager.setControlDefFactory(restDefFactory);
        // The same factory instance serves as the control definition factory and as the factory
        // for the uimodel namespace.
        JUMetaObjectManager.getJUMom().registerDefinitionFactory(MODEL_NAMESPACE, restDefFactory);
    }
}
