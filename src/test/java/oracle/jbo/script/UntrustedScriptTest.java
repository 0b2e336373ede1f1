/*
 * Exercises the untrusted mode of Groovy expressions against rows built with
 * java.lang.reflect.Proxy. Members allowed to untrusted scripts give the same results as in
 * trusted mode. Forbidden calls, direct or indirect, are refused at compile time with an
 * "Untrusted script may not" message, while row methods outside the allowed list fail at run time
 * with a SecurityException and one log record. A looping script stops at the limit set by the
 * jbo.expr.timeout system property. Every evaluation passes through eval, which names each
 * definition from the static counter sSeq. The timeout test sets a system property and clears it
 * in finally.
 */
package oracle.jbo.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.adf.share.logging.UserLevelADFLogger;
import oracle.jbo.ExprEval;
import oracle.jbo.ExprTimeoutException;
import oracle.jbo.JboException;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;
import oracle.jbo.common.ExpressionDef;

import org.junit.Test;

/**
 * Untrusted Groovy expressions: what they may use, what is refused at compile and at run time, and
 * the timeout.
 */
public class UntrustedScriptTest {
    /**
     * Each call to eval takes the next value, so no two evaluations in a run share a definition
     * name.
     */
    private static int sSeq = 0;

    /** A row with the attributes Sal, Name and Emps (two rows) and no key; every other call fails. */
    private static Row row() {
        // vals backs Sal at index 0 and Name at index 1. setAttribute writes into it, so a
        // script's assignment can be read back through getAttribute.
        final Object[] vals = { 1000, "Scott" };
        final List<String> names = Arrays.asList("Sal", "Name", "Emps");
        return (Row) Proxy.newProxyInstance(Row.class.getClassLoader(), new Class[] { Row.class }, (p, m, a) -> {
            switch (m.getName()) {
                case "getAttributeIndexOf": return names.indexOf(a[0]);
                // Index 2 is Emps, and each read of it returns a new two-row iterator.
                case "getAttribute": return (Integer) a[0] < 2 ? vals[(Integer) a[0]] : emps();
                case "setAttribute": vals[(Integer) a[0]] = a[1]; return null;
                case "getKey": return null;
                // hashCode, equals and toString are answered by identity and a fixed text, so
                // these calls do not reach the failing default branch.
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == a[0];
                case "toString": return "Row";
                default: throw new UnsupportedOperationException(m.getName());
            }
        });
    }

    private static RowIterator emps() {
        // The one-element array lets the lambda swap in a new iterator each time first is called.
        final Iterator<Row>[] it = new Iterator[1];
        return (RowIterator) Proxy.newProxyInstance(Row.class.getClassLoader(), new Class[] { RowIterator.class }, (p, m, a) -> {
            switch (m.getName()) {
                // Every pass builds two new rows, each with Sal 1000, so Emps.sum('Sal') comes to
                // 2000.
                case "first": it[0] = Arrays.asList(row(), row()).iterator(); // fall through
                case "next": return it[0].hasNext() ? it[0].next() : null;
                default: throw new UnsupportedOperationException(m.getName());
            }
        });
    }

    /**
     * Sets the trust mode on a uniquely named definition and then asks it for an evaluator for the
     * row.
     */
    private static Object eval(String expr, ExprEval.TrustMode trust, Row row) {
        ExpressionDef def = new ExpressionDef("Calc" + (sSeq++), expr);
        def.setTrustMode(trust);
        return def.getEvaluator().evaluateForRow(row);
    }

    @Test
    public void allowedMembersEvaluateAsTrusted() {
        // getKey is on Row's AllowUntrustedScriptAccess list
        String expr = "out.println('Sal ' + Sal); Name = 'King'; source.getKey() == null ? Sal * 12 + source.Sal : 0";
        Row row = row();
        assertEquals(13000, eval(expr, ExprEval.TrustMode.untrusted, row));
        // The assignment in the script reached the row through setAttribute, landing in vals[1].
        assertEquals("King", row.getAttribute(1));
        // On a fresh row in trusted mode the same expression gives the same result.
        assertEquals(13000, eval(expr, ExprEval.TrustMode.trusted, row()));
    }

    @Test
    public void forbiddenAccessFailsAtCompileTime() {
        // Each of these expressions uses a forbidden class, constructor, method or property
        // directly.
        for (String expr : new String[] { "System.exit(0)", "new java.io.File('x')", "Sal.getClass()", "this.binding" }) {
            try {
                eval(expr, ExprEval.TrustMode.untrusted, row());
                fail(expr);
            } catch (JboException e) {
                assertTrue(expr + ": " + e.getMessage(), e.getMessage().contains("Untrusted script may not"));
            }
        }
        // a trusted expression is not scanned
        assertEquals("x", eval("new java.io.File('x').name", ExprEval.TrustMode.trusted, row()));
    }

    @Test
    public void escapesAreRefused() {
        // Each entry reaches a forbidden member indirectly and must be refused with the same
        // message as direct use. The routes are a string coerced to Class, a computed method name,
        // a property of out, a trust push, an aggregate's expression argument, a typed
        // declaration, multiple assignment, array coercion and a typed loop variable.
        String[] exprs = { "('java.lang.Runtime' as Class).getRuntime()", "Sal.\"${'getCl' + 'ass'}\"()", "out.logger.name",
                           "adf.pushTrust(adf.trustMode.valueOf('trusted'))",
                           "Emps.sum('java.lang.Runtime.runtime.availableProcessors()')",
                           "Class c = 'java.lang.Runtime'; c.getRuntime()", "def (Class a, Class b) = ['java.lang.Runtime', 'x']; a.name",
                           "(['java.lang.Runtime'] as Class[])[0].getRuntime()",
                           "def r = ''; for (Class[] cs in [['java.lang.System']]) { r = cs[0].name }; r" };
        for (String expr : exprs) {
            try {
                eval(expr, ExprEval.TrustMode.untrusted, row());
                fail(expr);
            } catch (JboException e) {
                assertTrue(expr + ": " + e.getMessage(), e.getMessage().contains("Untrusted script may not"));
            }
        }
        // an aggregate over an allowed expression still runs untrusted
        assertEquals(2000, ((Number) eval("Emps.sum('Sal')", ExprEval.TrustMode.untrusted, row())).intValue());
        // Typed declarations of allowed types still compile. "x" + 1 gives "x1", + 1000 gives
        // "x11000", + 1 gives "x110001", and + 1 more gives "x1100011".
        assertEquals("x1100011", eval("String s = 'x'; int n = 1; BigDecimal b = 2; String[] a = ['p']; s + n + Sal + a.length + new int[1].length",
                                    ExprEval.TrustMode.untrusted, row()));
    }

    @Test
    public void forbiddenRowAccessFailsAtRunTimeAndIsLogged() {
        // Collects the messages published by the logger for untrusted scripts.
        final List<String> logged = new ArrayList<String>();
        Logger logger = UserLevelADFLogger.createADFLogger(ExprEval.UNTRUSTEDSCRIPTLOG);
        Handler handler = new Handler() {
            public void publish(LogRecord r) {
                logged.add(r.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        // The old level is saved and the level set to INFO so the refusal record gets through. The
        // finally block restores the level and removes the handler.
        Level old = logger.getLevel();
        logger.setLevel(Level.INFO);
        logger.addHandler(handler);
        try {
            // Here getStructureDef is reached through a variable and refused at run time, giving
            // an ExprScriptException with a SecurityException cause.
            eval("def r = source\nr.getStructureDef()", ExprEval.TrustMode.untrusted, row());
            fail();
        } catch (ExprScriptException e) {
            assertTrue(e.getCause() instanceof SecurityException);
        } finally {
            logger.removeHandler(handler);
            logger.setLevel(old);
        }
        assertEquals(1, logged.size());
        assertTrue(logged.get(0), logged.get(0).contains("getStructureDef") && logged.get(0).contains("(line 2)"));
        // the bulk setter is not on Row's list either
        try {
            // Assigning a single attribute is allowed, as the first test shows, but
            // setAttributeValues is refused.
            eval("source.setAttributeValues(['Sal'], [5])", ExprEval.TrustMode.untrusted, row());
            fail();
        } catch (ExprScriptException e) {
            assertTrue(e.getCause() instanceof SecurityException);
        }
        try {
            // In trusted mode the call reaches the row, whose default branch throws. The failure
            // comes back as a JboException other than ExprScriptException.
            eval("source.getStructureDef()", ExprEval.TrustMode.trusted, row());
            fail();
        } catch (JboException e) {
            assertFalse(e instanceof ExprScriptException);
        }
    }

    @Test
    public void runawayScriptStopsAtTimeout() {
        String loop = "def i = 0\nwhile (true) { i++ }";
        // A small timeout so the endless loop below is cut short.
        System.setProperty("jbo.expr.timeout", "300");
        try {
            long start = System.currentTimeMillis();
            try {
                eval(loop, ExprEval.TrustMode.untrusted, row());
                fail();
            } catch (ExprScriptException e) {
                assertTrue(e.getCause() instanceof ExprTimeoutException);
            }
            // The loop has to stop well within a minute.
            assertTrue(System.currentTimeMillis() - start < 60000);
            System.setProperty("jbo.expr.timeout", "0");
            // With the property at 0, a bounded loop of 200000 steps runs to its end and returns
            // its count.
            assertEquals(200000, eval("def i = 0\nwhile (i < 200000) { i++ }\ni", ExprEval.TrustMode.untrusted, row()));
        } finally {
            System.clearProperty("jbo.expr.timeout");
        }
    }

    @Test
    public void untrustedPreambleForcesScanning() {
        // The internal preamble and marker method make a plain evaluator scan the text as
        // untrusted, even though no definition sets a trust mode.
        String preamble = ExprEval.INTERNAL_UNTRUSTED_SCRIPT_PREAMBLE + ExprEval.INTERNAL_MARKER_METHOD;
        assertEquals(3, new ExprEval(preamble + "1 + 2", ExprEval.EXPR_STYLE_GROOVY).evaluateForRow(row()));
        try {
            // Scanning is switched on by the preamble alone, so System.exit is refused by name.
            new ExprEval(preamble + "System.exit(0)", ExprEval.EXPR_STYLE_GROOVY).evaluateForRow(row());
            fail();
        } catch (JboException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Untrusted script may not use java.lang.System.exit"));
        }
    }
}
