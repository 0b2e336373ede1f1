/*
 * Checks validation under ExprEval's global type-checked switch. Validation runs against an
 * EvaluateExprCompileContextImpl built on a test entity with the attributes Sal (BigDecimal) and
 * Name (String). With the switch on, an unknown method, name or property is rejected with a
 * "[Static type checking]" message. With it off, the same bad expression passes validation and
 * fails only when evaluated. The switch is static, so the @After method turns it off after every
 * test.
 */
package oracle.jbo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;

import oracle.jbo.ExprDef;
import oracle.jbo.ExprEval;
import oracle.jbo.ExprValueTypeSupplier;
import oracle.jbo.JboException;
import oracle.jbo.Row;
import oracle.jbo.common.ExpressionDef;
import oracle.jbo.common.OwnerType;

import org.junit.After;
import org.junit.Test;

/**
 * Type-checked validation of expressions and the answers of the compile context.
 */
public class TypeCheckedValidationTest {
    /**
     * Numbers the generated expression names, so each validation or run uses a distinct name such
     * as Check0 or Run1.
     */
    private static int sSeq = 0;

    private static EntityDefImpl empDef() {
        EntityDefImpl def = new EntityDefImpl("test.Emp");
        def.addAttributeDef(new AttributeDefImpl("Sal", 0, (byte) 0, BigDecimal.class));
        def.addAttributeDef(new AttributeDefImpl("Name", 1, (byte) 0, String.class));
        return def;
    }

    private static void validate(String expr) {
        validate(new ExpressionDef("Check" + (sSeq++), expr));
    }

    private static void validate(ExpressionDef exprDef) {
        // No value-type supplier and no last argument are given, so only the entity's attributes
        // and built-in names can be resolved.
        new ExprEval(exprDef).validate(new EvaluateExprCompileContextImpl(exprDef, empDef(), null, null));
    }

    @After
    public void typeCheckingOff() {
        ExprEval.setTypeChecked(false);
    }

    @Test
    public void typeCheckedValidation() {
        ExprEval.setTypeChecked(true);
        // This is valid because Sal, Name and currentDate all resolve, and length() and time exist
        // on their types.
        validate("Sal * 12 + Name.length() + currentDate.time");
        for (String bad : new String[] { "Sal.noSuchMethod()", "NoSuchName + 1", "Name.noSuchProperty" }) {
            try {
                validate(bad);
                fail(bad);
            } catch (JboException e) {
                assertTrue(bad + ": " + e.getMessage(), e.getMessage().contains("[Static type checking]"));
            }
        }
        // an expression whose type checked mode is never is not checked
        ExpressionDef never = new ExpressionDef("Never", "Sal.noSuchMethod()");
        // A per-expression mode of never overrides the global switch, so this bad expression
        // validates without an error.
        never.setTypeCheckedMode(ExprEval.TypeCheckedMode.never);
        validate(never);
    }

    @Test
    public void withoutTypeCheckingBadExpressionFailsOnlyWhenRun() {
        ExprEval.setTypeChecked(false);
        validate("Sal.noSuchMethod()");
        // The proxy row answers only getAttributeIndexOf (0 for Sal, -1 otherwise) and
        // getAttribute (always 10); any other method throws UnsupportedOperationException.
        Row row = (Row) Proxy.newProxyInstance(Row.class.getClassLoader(), new Class[] { Row.class }, (p, m, a) -> {
            if (m.getName().equals("getAttributeIndexOf")) {
                return "Sal".equals(a[0]) ? 0 : -1;
            }
            if (m.getName().equals("getAttribute")) {
                return new BigDecimal(10);
            }
            throw new UnsupportedOperationException(m.getName());
        });
        try {
            new ExpressionDef("Run" + (sSeq++), "Sal.noSuchMethod()").getEvaluator().evaluateForRow(row);
            fail();
        } catch (JboException e) {
            // The error now comes from running the expression and names the missing method.
            assertTrue(e.getMessage(), e.getMessage().contains("noSuchMethod"));
        }
    }

    @Test
    public void compileContextAnswersTypes() {
        // The proxy rule answers getOwnerType with ValidationRule and returns null for every other
        // method.
        ExprDef rule = (ExprDef) Proxy.newProxyInstance(ExprDef.class.getClassLoader(), new Class[] { ExprDef.class },
                                                        (p, m, a) -> m.getName().equals("getOwnerType") ? OwnerType.ValidationRule : null);
        // The supplier knows only newValue; any other name gives null, so attribute and built-in
        // lookups must come from elsewhere.
        ExprValueTypeSupplier types = name -> "newValue".equals(name) ? BigDecimal.class : null;
        EvaluateExprCompileContextImpl ctx = new EvaluateExprCompileContextImpl(rule, empDef(), types, null);
        assertEquals("java.sql.Date", ctx.getVariableType("currentDate"));
        assertEquals("java.lang.String", ctx.getVariableType("Name"));
        assertEquals("java.math.BigDecimal", ctx.getVariableType("newValue"));
        // Return types are looked up by class name and method name; an unknown method gives null
        // instead of an error.
        assertEquals(EntityDefImpl.class.getName(), ctx.getMethodReturnType(EntityImpl.class.getName(), "getEntityDef"));
        assertNull(ctx.getVariableType("NoSuchName"));
        assertNull(ctx.getMethodReturnType(EntityImpl.class.getName(), "noSuchMethod"));
    }
}
