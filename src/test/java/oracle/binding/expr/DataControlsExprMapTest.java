/*
 * Tests DataControlsExprMap, through which Groovy expressions evaluated by ExprEval reach data
 * controls in the current BindingContext as webServices.<name>. Calls go to a plain bean wrapped
 * in DCDataControl or to an AbstractImpl wrapped in AdapterDCService. For adapted controls, each
 * call records argument names and types on a session binding definition, and failures surface as
 * ServiceInvocationException. The map also resolves names against a container path and opens a
 * data control frame on lookup; releaseResources closes it and restores the frame current before.
 * setUp installs a fresh context and tearDown clears it, since the map reads the current context.
 */
package oracle.binding.expr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.adf.model.BindingContext;
import oracle.adf.model.adapter.AbstractImpl;
import oracle.adf.model.adapter.AdapterDCService;
import oracle.adf.model.adapter.AdapterException;
import oracle.adf.model.binding.DCBindingContainerDef;
import oracle.adf.model.binding.DCDataControl;
import oracle.binding.meta.DefinitionContainer;
import oracle.binding.meta.OperationDefinition;
import oracle.binding.meta.ParameterDefinition;
import oracle.binding.meta.StructureDefinition;
import oracle.jbo.ExprEval;
import oracle.jbo.ExprValueSupplier;
import oracle.jbo.JboException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Data controls called from Groovy expressions as webServices.<DataControl>.<method>(args).
 */
public class DataControlsExprMapTest {
    public static class Orders {
        /**
         * Records the second argument of each join call, so a test can see that a null argument
         * arrived.
         */
        public final List<Object> calls = new ArrayList<Object>();

        public String find(int id) {
            return "order" + id;
        }

        public int count() {
            return 7;
        }

        public String join(String a, Object b) {
            calls.add(b);
            return a + b;
        }
    }

    /** An adapted data control whose structure names the parameters of "lookup". */
    public static class Svc extends AbstractImpl {
        /**
         * Read and written by scripts through the status property.
         */
        private String status = "open";

        public Svc(StructureDefinition structure) {
            // The structure supplies the operation definitions that name method arguments; null
            // supplies none.
            super(() -> structure);
        }

        public String lookup(String region, int id) {
            return region + id;
        }

        public String fail(String why) {
            // Carries a cause and one extra detail exception, both of which the test reads back
            // from the ServiceInvocationException.
            AdapterException ex = new AdapterException(new IllegalStateException(why));
            ex.addToDetails(new IllegalArgumentException("detail"));
            throw ex;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }

    /**
     * A parameter definition that knows only its name.
     */
    private static ParameterDefinition param(String name) {
        return () -> name;
    }

    /**
     * The container knows only the lookup operation, with parameters region and id; any other name
     * gives null.
     */
    private static StructureDefinition structure() {
        Map<String, OperationDefinition> ops = new HashMap<String, OperationDefinition>();
        ops.put("lookup", () -> Arrays.asList(param("region"), param("id")));
        DefinitionContainer container = ops::get;
        return () -> container;
    }

    private BindingContext ctx;
    /**
     * Values the expression supplier returns by key, such as the container path.
     */
    private final Map<String, Object> vals = new HashMap<String, Object>();

    @Before
    public void setUp() {
        ctx = new BindingContext();
        // Made current because the expression map finds data controls through the current context.
        BindingContext.setCurrent(ctx);
    }

    @After
    public void tearDown() {
        BindingContext.setCurrent(null);
    }

    /** The ServiceInvocationException that ExprEval reports as the cause of its JboException. */
    private ServiceInvocationException evalFailure(String expr) {
        try {
            eval(expr);
        } catch (JboException e) {
            // The cause must be a ServiceInvocationException, or the cast fails the test.
            return (ServiceInvocationException)e.getCause();
        }
        throw new AssertionError("no failure");
    }

    private Object eval(String expr) {
        ExprValueSupplier sup = vals::get;
        // Evaluates in Groovy style, with vals answering the supplier's lookups.
        return new ExprEval(expr, ExprEval.EXPR_STYLE_GROOVY).evaluate(sup);
    }

    @Test
    public void scriptCallsDataControlMethods() {
        Orders orders = new Orders();
        ctx.registerDataControl("Orders", new DCDataControl("Orders", orders));
        assertEquals("order42", eval("webServices.Orders.find(42)"));
        // A primitive result comes back boxed, here the Integer 7.
        assertEquals(7, eval("webServices.Orders.count()"));
        assertEquals("ab", eval("webServices.Orders.join('a', 'b')"));
        // a null argument reaches the method
        assertEquals("anull", eval("webServices.Orders.join('a', null)"));
        assertEquals(Arrays.asList("b", null), orders.calls);
        // no matching method: the control does not handle the call
        assertNull(eval("webServices.Orders.find('x')"));
        assertNull(eval("webServices.Orders.missing()"));
        // a failing method fails the script
        ctx.registerDataControl("Broken", new DCDataControl("Broken", new Orders() {
            @Override
            public int count() {
                throw new ArithmeticException("boom");
            }
        }));
        try {
            eval("webServices.Broken.count()");
            fail();
        } catch (JboException e) {
            // The script failure surfaces as a JboException whose cause is the method's own
            // exception.
            assertEquals(ArithmeticException.class, e.getCause().getClass());
        }
    }

    @Test
    public void adapterOperationCarriesArgNamesAndSurfacesErrors() {
        ctx.registerDataControl("Svc", new AdapterDCService("Svc", new Svc(structure())));
        assertEquals("west3", eval("webServices.Svc.lookup('west', 3)"));
        // Calling an adapted operation leaves a session definition named
        // internaldc.<control>.<method>; its first control definition holds the structure's
        // argument names and the argument types, with int reported as java.lang.Integer.
        DCBindingContainerDef def = DCBindingContainerDef.findSessionDefObject("internaldc.Svc.lookup");
        assertArrayEquals(new String[] { "region", "id" }, (String[])def.getControlDefs().get(0).getProperty("ArgNames"));
        assertArrayEquals(new String[] { "java.lang.String", "java.lang.Integer" },
                          (String[])def.getControlDefs().get(0).getProperty("ArgTypes"));
        // The ServiceInvocationException keeps the adapter exception's cause and its detail
        // exceptions.
        ServiceInvocationException e = evalFailure("webServices.Svc.fail('down')");
        assertEquals(IllegalStateException.class, e.getCause().getClass());
        assertEquals("down", e.getCause().getMessage());
        assertEquals("detail", e.getExceptions()[0].getMessage());
        // an operation the structure does not declare gets no names
        eval("webServices.Svc.getStatus()");
        assertNull(DCBindingContainerDef.findSessionDefObject("internaldc.Svc.getStatus")
                   .getControlDefs().get(0).getProperty("ArgNames"));
        // any failure of an adapted object is an adapter error
        ctx.registerDataControl("Plain", new AdapterDCService("Plain", new Orders() {
            @Override
            public int count() {
                throw new ArithmeticException("boom");
            }
        }));
        // The cause here is the ArithmeticException itself.
        assertEquals(ArithmeticException.class, evalFailure("webServices.Plain.count()").getCause().getClass());
    }

    @Test
    public void scriptReadsAndSetsAdaptedProperties() {
        // Built with no structure.
        Svc svc = new Svc(null);
        ctx.registerDataControl("Svc", new AdapterDCService("Svc", svc));
        assertEquals("open", eval("webServices.Svc.status"));
        // An assignment in the script calls setStatus on the adapted object.
        eval("webServices.Svc.status = 'closed'");
        assertEquals("closed", svc.getStatus());
        // without a structure no names are looked up
        assertEquals("east1", eval("webServices.Svc.lookup('east', 1)"));
        try {
            eval("webServices.Svc.nothing");
            fail();
        } catch (JboException e) {
            // Reading an unknown property fails with a message naming the property and the adapted
            // class.
            assertEquals("No readable property nothing in " + Svc.class.getName(), e.getMessage());
        }
        // a plain data control exposes its own bean properties
        ctx.registerDataControl("Orders", new DCDataControl("Orders", new Orders()));
        assertEquals("Orders", eval("webServices.Orders.name"));
    }

    @Test
    public void containerPathFindsByAppDefName() {
        // Registered under a container-qualified name, while the control itself is named Orders.
        ctx.registerDataControl("app/svc/Orders", new DCDataControl("Orders", new Orders()));
        // With the container path among the supplier values, webServices.Orders resolves to
        // app/svc/Orders.
        vals.put(ExprEval.RESERVED_EXPR_KEY_SERVICERESOURCECONTAINERPATH, "app/svc");
        assertEquals("order1", eval("webServices.Orders.find(1)"));
        DataControlsExprMap map = new DataControlsExprMap("app/svc");
        assertNotNull(map.get("Orders"));
        assertNull(map.get("Other"));
        // A different container path, or none, finds nothing under the qualified name.
        assertNull(new DataControlsExprMap("other").get("Orders"));
        assertNull(new DataControlsExprMap().get("Orders"));
        map.releaseResources();
        // no binding context
        BindingContext.setCurrent(null);
        // Without a current context the lookup returns null.
        assertNull(map.get("Orders"));
    }

    @Test
    public void releaseRestoresTheFrameCurrentBefore() {
        ctx.registerDataControl("Orders", new DCDataControl("Orders", new Orders()));
        DataControlsExprMap first = new DataControlsExprMap();
        assertNotNull(first.get("Orders"));
        // The first lookup made the outer map's frame current.
        String firstFrame = ctx.getCurrentDataControlFrame();
        DataControlsExprMap nested = new DataControlsExprMap();
        nested.get("Orders");
        // The nested map opens its own frame on lookup.
        assertNotEquals(firstFrame, ctx.getCurrentDataControlFrame());
        nested.releaseResources();
        assertEquals(firstFrame, ctx.getCurrentDataControlFrame());
        first.releaseResources();
        // Releasing the outer map removes its frame and leaves no frame current.
        assertNull(ctx.findDataControlFrame(firstFrame));
        assertNull(ctx.getCurrentDataControlFrame());
        // the next evaluations start afresh
        assertEquals("order5", eval("webServices.Orders.find(5)"));
        // Each evaluation releases its frame, so none stays current afterwards.
        assertNull(ctx.getCurrentDataControlFrame());
        assertEquals("order6", eval("webServices.Orders.find(6)"));
    }
}
