/*
 * Checks Groovy expression support against rows and row sets built with java.lang.reflect.Proxy.
 * The tests cover aggregate calls on a row-set attribute, a missing method reported under the
 * component's type name, per-method trust modes inside one script, lookup of operations by
 * argument type names, and scripts handed to a debugger. The debugger test sets Debugger's current
 * debugger through a static setter and clears it in a finally block, so later tests never see it.
 */
package oracle.jbo.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import groovy.lang.MissingMethodException;
import groovy.lang.Script;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import oracle.jbo.ExprDef;
import oracle.jbo.ExprEval;
import oracle.jbo.JboException;
import oracle.jbo.Row;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.StructureDef;
import oracle.jbo.common.ExpressionDef;
import oracle.jbo.script.debug.server.Debugger;
import oracle.jbo.server.OperationDefinitionImpl;
import oracle.jbo.server.OperationDefinitionsImpl;

import org.junit.Test;

/**
 * Script methods, calls on rows and row sets, and missing-method reports.
 */
public class ScriptSupportTest {
    /** A row of the structure "model.Emp" with the given attributes; getKey answers null. */
    private static Row row(final Object... namesAndValues) {
        // The structure definition answers "model.Emp" to getName and null to every other call.
        final StructureDef def = (StructureDef) Proxy.newProxyInstance(StructureDef.class.getClassLoader(),
            new Class[] { StructureDef.class }, (p, m, a) -> m.getName().equals("getName") ? "model.Emp" : null);
        return (Row) Proxy.newProxyInstance(Row.class.getClassLoader(), new Class[] { Row.class }, (p, m, a) -> {
            // i is the position of the given name in the flat names-and-values array. Only
            // getAttributeIndexOf uses it, because only there is a[0] a name.
            int i = m.getName().startsWith("getAttribute") ? Arrays.asList(namesAndValues).indexOf(a[0]) : -1;
            switch (m.getName()) {
                // Names sit at even positions, so halving gives the attribute index. For
                // row("Emps", emps, "Budget", 1), "Budget" is at position 2 and so at index 1.
                case "getAttributeIndexOf": return i < 0 ? -1 : i / 2;
                // This reverses the mapping: index 1 reads slot 1 * 2 + 1 = 3, which holds the
                // value 1.
                case "getAttribute": return namesAndValues[(Integer) a[0] * 2 + 1];
                case "getStructureDef": return def;
                case "getKey": return null;
                // Any call the row does not list fails, so an unexpected call from the engine
                // shows up as an exception.
                default: throw new UnsupportedOperationException(m.getName());
            }
        });
    }

    private static RowSet rowSet(final Row... rows) {
        return (RowSet) Proxy.newProxyInstance(RowSet.class.getClassLoader(), new Class[] { RowSet.class }, (p, m, a) -> {
            if (!m.getName().equals("createRowSetIterator")) {
                throw new UnsupportedOperationException(m.getName());
            }
            // Each createRowSetIterator call gets its own iterator holder. The one-element array
            // lets the lambda replace the iterator when first is called.
            final List<Row> list = Arrays.asList(rows);
            final Iterator[] it = { null };
            return Proxy.newProxyInstance(RowSet.class.getClassLoader(), new Class[] { RowSetIterator.class }, (p2, m2, a2) -> {
                switch (m2.getName()) {
                    // first starts a fresh pass over the rows and falls through to return the
                    // first of them. next returns null once the rows run out.
                    case "first": it[0] = list.iterator(); // fall through
                    case "next": return it[0].hasNext() ? it[0].next() : null;
                    case "closeRowSetIterator": return null;
                    default: throw new UnsupportedOperationException(m2.getName());
                }
            });
        });
    }

    /**
     * A new evaluator is built and compiled for every call, with the given row as the evaluation
     * context.
     */
    private static Object groovy(String expr, Row row) {
        return new ExprEval(expr, ExprEval.EXPR_STYLE_GROOVY).evaluateForRow(row);
    }

    @Test
    public void callsOnRowsAndRowSets() {
        RowSet emps = rowSet(row("Sal", 100), row("Sal", 300));
        Row dept = row("Emps", emps, "Budget", 1);
        // Sal is 100 and 300, so the sum is 400, the count is 2 and the average is 400 / 2. The
        // average is expected as a BigDecimal, while the sum and count stay Integer.
        assertEquals(Arrays.asList(400, 2, new BigDecimal(200)), groovy("[Emps.sum('Sal'), Emps.count('Sal'), Emps.avg('Sal')]", dept));
        // The unqualified call resolves to the row's own getKey, which the proxy answers with
        // null.
        assertNull(groovy("getKey()", dept));
    }

    @Test
    public void missingMethodNamesTheComponent() {
        try {
            // source is the row itself, and it has no method named noSuchMethod.
            groovy("source.noSuchMethod(1)", row("Sal", 1));
            fail();
        } catch (JboException e) {
            // The Groovy exception arrives as the cause of a JboException. Its type is named after
            // the structure "model.Emp" with the dot turned into an underscore.
            MissingMethodException mme = (MissingMethodException) e.getCause();
            assertEquals("model_Emp", mme.getType().getName());
        }
    }

    @Test
    public void scriptMethodRunsWithItsOwnTrustMode() {
        // The META annotation marks only untrusted() as untrusted. trusted() carries no annotation
        // and may read the structure definition.
        String script = "@oracle.jbo.ExprDef.META(type=oracle.jbo.common.OwnerType.Unknown, trustMode=oracle.jbo.ExprEval.TrustMode.untrusted)\n"
                        + "def untrusted() { source.getStructureDef() }\n"
                        + "def trusted() { source.getStructureDef().getName() }\n";
        ExprEval eval = new ExprEval(script, ExprEval.EXPR_STYLE_GROOVY);
        assertEquals("model.Emp", eval.invokeMethodForRow(row(), "trusted", null));
        try {
            eval.invokeMethodForRow(row(), "untrusted", null);
            fail();
        } catch (JboException e) {
            // In untrusted(), getStructureDef is refused with a SecurityException wrapped in a
            // JboException.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SecurityException);
        }
    }

    @Test
    public void operationLookupByArgumentTypes() {
        OperationDefinitionsImpl ops = new OperationDefinitionsImpl("Ops", "Ops");
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("s", "java.lang.String");
        // The operation is found under the name greet and has one String parameter.
        ops.addOperation(new OperationDefinitionImpl("greet1", "greet", "java.lang.String", params, "'hi ' + s"));
        assertNotNull(ScriptHelper.getOperationDefinitionForName(ops, "greet", "java.lang.String"));
        // A GString argument also fits the String parameter.
        assertNotNull(ScriptHelper.getOperationDefinitionForName(ops, "greet", "groovy.lang.GString"));
        // an argument of unknown type counts as Object and fits no String parameter
        assertNull(ScriptHelper.getOperationDefinitionForName(ops, "greet", "no.such.Type"));
        // Two arguments never match the one-parameter operation.
        assertNull(ScriptHelper.getOperationDefinitionForName(ops, "greet", "java.lang.String", "java.lang.String"));
    }

    @Test
    public void attachedDebuggerGetsScripts() {
        // The array lets the anonymous debugger record the definition it receives.
        final ExprDef[] prepared = { null };
        Debugger debugger = new Debugger() {
            public void prepareScript(Script script, ExprDef exprDef) {
                prepared[0] = exprDef;
            }
        };
        ExpressionDef def = new ExpressionDef("Debugged", "Sal + 1");
        Debugger.setCurrent(debugger);
        try {
            // With Sal at 1 the result is 2, and evaluating passes the script and its definition
            // to the current debugger's prepareScript.
            assertEquals(2, def.getEvaluator().evaluateForRow(row("Sal", 1)));
        } finally {
            Debugger.setCurrent(null);
        }
        assertSame(def, prepared[0]);
        assertNotNull(debugger.getScriptLibrary());
    }
}
