/*
 * Checks how RESTDefFactoryImpl differs from its parent JUBindingDefFactoryImpl when creating
 * control definitions by subtype. List and button controls become text fields, iterators default
 * to the partial row-set mode, tree nodes to the implied action type, and trees force
 * CascadeRangeSize on. Each case compares the REST factory with a plain parent factory given the
 * same input.
 */
package oracle.adf.model.rest.core.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.model.binding.DCDefBase;
import oracle.adf.model.binding.DCIteratorBindingDef;
import oracle.jbo.uicli.binding.JUBindingDefFactoryImpl;
import oracle.jbo.uicli.binding.JUCtrlActionDef;
import oracle.jbo.uicli.binding.JUCtrlHierBinding;
import oracle.jbo.uicli.binding.JUCtrlHierDef;
import oracle.jbo.uicli.binding.JUCtrlHierTypeBinding;
import oracle.jbo.uicli.binding.JUFormDef;

import org.junit.Test;

/**
 * Control definitions created the REST way.
 */
public class RESTDefFactoryImplTest {
    /**
     * The REST factory under test; the parent instance below is the baseline for what it changes.
     */
    private final RESTDefFactoryImpl factory = new RESTDefFactoryImpl();
    private final JUBindingDefFactoryImpl parent = new JUBindingDefFactoryImpl();

    /**
     * Builds a map from alternating keys and values; each key must be a String or the cast fails.
     */
    private static HashMap<String, Object> values(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String)keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void listControlsBecomeTextFields() {
        // The class the parent uses for DCTextField is the class expected for each listed list and
        // button subtype.
        Class textField = parent.createControlDef("DCTextField").getClass();
        for (String subType : new String[] { "DCComboBox", "DCButtonGroup", "DCListSingleSel", "DCNavigationList",
                                             "DCButton", "list", "listOfValues" }) {
            assertSame(subType, textField, factory.createControlDef(subType).getClass());
        }
        assertSame(JUCtrlActionDef.class, factory.createControlDef("DCAction").getClass());
        // A null or unknown subtype yields null rather than an exception.
        assertNull(factory.createControlDef(null));
        assertNull(factory.createControlDef("DCUnknown"));
        // the parent makes no list definitions of its own
        assertNull(parent.createControlDef("DCComboBox"));
    }

    @Test
    public void iteratorIsPartialAndNodeTypeImplied() {
        DCIteratorBindingDef iter = (DCIteratorBindingDef)factory.createControlDef("DCIterator");
        // The mode is set at creation, before any init runs.
        assertEquals(DCIteratorBindingDef.RowSetIterMode.PARTIAL, iter.getProperty("RowSetIterMode"));
        // a later init without the key keeps the mode
        iter.init(values("id", "OrdersIter"));
        assertEquals(DCIteratorBindingDef.RowSetIterMode.PARTIAL, iter.getProperty("RowSetIterMode"));
        assertEquals("OrdersIter", iter.getName());
        assertNull(parent.createControlDef("DCIterator").getProperty("RowSetIterMode"));

        // Tree nodes get ActionType "implied", which also survives an init without that key.
        JUCtrlHierTypeBinding node = (JUCtrlHierTypeBinding)factory.createControlDef("DCTreeNode");
        assertEquals("implied", node.getProperty("ActionType"));
        node.init(values("id", "OrderNode"));
        assertEquals("implied", node.getProperty("ActionType"));
        assertNull(parent.createControlDef("DCTreeNode").getProperty("ActionType"));
    }

    @Test
    public void treeCascadesRangeSizeAndGeneratesLovTypes() {
        // Passed through init; the runtime binding later returns this same array instance.
        JUCtrlHierTypeBinding[] types = { new JUCtrlHierTypeBinding() };
        HashMap<String, Object> init = values("id", "tree", "IterBinding", "OrdersIter", "AttrNames",
                                              new String[] { "Id" }, "TypeBindings", types,
                                              "CascadeRangeSize", Boolean.FALSE);
        JUCtrlHierDef tree = (JUCtrlHierDef)factory.createControlDef("DCTree");
        // The REST tree forces CascadeRangeSize to TRUE although init passed FALSE.
        tree.init(init);
        assertEquals(Boolean.TRUE, tree.getProperty("CascadeRangeSize"));
        DCDefBase iter = factory.createControlDef("DCIterator");
        iter.init(values("id", "OrdersIter"));
        // A panel holding the iterator and the tree lets a binding container be built, so the
        // runtime tree binding can be inspected.
        JUFormDef form = (JUFormDef)factory.createControlDef("DCPanel");
        form.addControlDef(iter);
        form.addControlDef(tree);
        JUCtrlHierBinding binding = (JUCtrlHierBinding)new DCBindingContainer(form).findCtrlBinding("tree");
        assertTrue(binding.isDynamicallyGeneratingLOVTypes());
        assertSame(types, binding.getTypeBindings());

        // The parent keeps the FALSE from init, so the override belongs to the REST factory alone.
        JUCtrlHierDef plain = (JUCtrlHierDef)parent.createControlDef("DCTree");
        plain.init(init);
        assertEquals(Boolean.FALSE, plain.getProperty("CascadeRangeSize"));
    }
}
