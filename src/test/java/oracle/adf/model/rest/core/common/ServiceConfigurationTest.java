/*
 * Checks that ServiceConfiguration.setup installs a RESTDefFactoryImpl as the process-wide control
 * definition factory, registers it for the uimodel namespace, and sets the client-owned cpx name,
 * ".rpx" by default or the name given to the constructor.
 */
package oracle.adf.model.rest.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import oracle.adf.model.binding.DCDefFactory;
import oracle.adf.model.rest.core.binding.RESTDefFactoryImpl;
import oracle.jbo.uicli.mom.JUMetaObjectManager;

import org.junit.Test;

/**
 * The process-wide REST binding setup.
 */
public class ServiceConfigurationTest {
    @Test
    public void setupRegistersTheRestFactory() {
        new ServiceConfiguration().setup();
        DCDefFactory factory = JUMetaObjectManager.getControlDefFactory();
        assertTrue(factory instanceof RESTDefFactoryImpl);
        assertSame(factory, JUMetaObjectManager.getJUMom().getDefinitionFactory("http://xmlns.oracle.com/adfm/uimodel"));
        assertEquals(".rpx", JUMetaObjectManager.getClientOwnedCpxName());

        // A second setup with a name replaces the cpx name, and the namespace still maps to the
        // current factory.
        new ServiceConfiguration("app.cpx").setup();
        assertEquals("app.cpx", JUMetaObjectManager.getClientOwnedCpxName());
        assertSame(JUMetaObjectManager.getControlDefFactory(),
                   JUMetaObjectManager.getJUMom().getDefinitionFactory("http://xmlns.oracle.com/adfm/uimodel"));
    }
}
