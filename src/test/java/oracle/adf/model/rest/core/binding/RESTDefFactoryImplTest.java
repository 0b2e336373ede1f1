package oracle.adf.model.rest.core.binding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
    private final RESTDefFactoryImpl factory = new RESTDefFactoryImpl();
    private final JUBindingDefFactoryImpl parent = new JUBindingDefFactoryImpl();

    private static HashMap<String, Object> values(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String)keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void listControlsBecomeTextFields() {
        Class textField = parent.createControlDef("DCTextField").getClass();
        for (String subType : new String[] { "DCComboBox", "DCButtonGroup", "DCListSingleSel", "DCNavigationList",
                                             "DCButton", "list", "listOfValues" }) {
            assertSame(subType, textField, factory.createControlDef(subType).getClass());
        }
        assertSame(JUCtrlActionDef.class, factory.createControlDef("DCAction").getClass());
        assertNull(factory.createControlDef(null));
        assertNull(factory.createControlDef("DCUnknown"));
        // the parent makes no list definitions of its own
        assertNull(parent.createControlDef("DCComboBox"));
    }

    @Test
    public void iteratorIsPartialAndNodeTypeImplied() {
        DCIteratorBindingDef iter = (DCIteratorBindingDef)factory.createControlDef("DCIterator");
        assertEquals(DCIteratorBindingDef.RowSetIterMode.PARTIAL, iter.getRowSetIterMode());
        // a later init without the key keeps the mode
        iter.init(values("id", "OrdersIter"));
        assertEquals(DCIteratorBindingDef.RowSetIterMode.PARTIAL, iter.getRowSetIterMode());
        assertEquals("OrdersIter", iter.getName());
        assertNull(((DCIteratorBindingDef)parent.createControlDef("DCIterator")).getRowSetIterMode());

        JUCtrlHierTypeBinding node = (JUCtrlHierTypeBinding)factory.createControlDef("DCTreeNode");
        assertEquals("implied", node.getActionType());
        node.init(values("id", "OrderNode"));
        assertEquals("implied", node.getActionType());
        assertNull(((JUCtrlHierTypeBinding)parent.createControlDef("DCTreeNode")).getActionType());
    }

    private static JUCtrlHierBinding treeBinding(JUBindingDefFactoryImpl f, JUCtrlHierTypeBinding[] types,
                                                 JUCtrlHierDef tree) {
        DCDefBase iter = f.createControlDef("DCIterator");
        iter.init(values("id", "OrdersIter"));
        JUFormDef form = (JUFormDef)f.createControlDef("DCPanel");
        form.addControlDef(iter);
        form.addControlDef(tree);
        DCBindingContainer bc = new DCBindingContainer("bc", form);
        JUCtrlHierBinding binding = (JUCtrlHierBinding)bc.findCtrlBinding("tree");
        assertSame(bc.findIteratorBinding("OrdersIter"), binding.getIteratorBinding());
        assertSame(types, binding.getTypeBindings());
        assertArrayEquals(new String[] { "Id" }, binding.getAttrNames());
        return binding;
    }

    @Test
    public void treeCascadesRangeSizeAndGeneratesLovTypes() {
        JUCtrlHierTypeBinding[] types = { new JUCtrlHierTypeBinding() };
        HashMap<String, Object> init = values("id", "tree", "IterBinding", "OrdersIter", "AttrNames",
                                              new String[] { "Id" }, "TypeBindings", types,
                                              "CascadeRangeSize", Boolean.FALSE);
        JUCtrlHierDef tree = (JUCtrlHierDef)factory.createControlDef("DCTree");
        tree.init(init);
        assertTrue(tree.isCasacadeRangeSize());
        assertTrue(treeBinding(factory, types, tree).isDynamicallyGeneratingLOVTypes());

        JUCtrlHierDef plain = (JUCtrlHierDef)parent.createControlDef("DCTree");
        plain.init(init);
        assertFalse(plain.isCasacadeRangeSize());
        assertFalse(treeBinding(parent, types, plain).isDynamicallyGeneratingLOVTypes());
    }
}
