/*
 * Tests the script operations of an entity definition. Plain operations and row operations go into
 * two separate maps. lookupOperationDefinition returns null when nothing matches, while
 * findOperationDefinition throws NoDefException. ExprEval runs the operations against given
 * arguments. writeXMLContents saves the operations and code sources as a document named after the
 * definition plus "Operations". Reload tests drop that cached document with
 * MetaObjectManager.removeMetaObject so that a new definition of the same name must read it back.
 */
package oracle.jbo.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.LinkedHashMap;

import oracle.jbo.ExprEval;
import oracle.jbo.NoDefException;
import oracle.jbo.common.ExpressionDef;
import oracle.jbo.common.OwnerType;

import org.junit.Test;

public class RemotableCompDefTest {

    private static LinkedHashMap<String, String> params(String name, String type) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put(name, type);
        return params;
    }

    @Test
    public void scriptOperationsAreAddedFoundAndRemoved() {
        EntityDefImpl def = new EntityDefImpl("model.OpsEmp");
        def.resolveDefObject();
        OperationDefinitionImpl twice = def.addScriptOperation("twice", "twice", "java.lang.Integer",
                                                               params("n", "java.lang.Integer"), "n * 2");
        OperationDefinitionImpl raise = def.addScriptRowOperation("raise", "raise", null, null, "Sal = Sal + 1");

        assertSame(twice, def.lookupOperationDefinition("twice"));
        assertSame(raise, def.findOperationDefinition("raise"));
        assertTrue(def.getOperationDefinitions().getOperations().containsKey("twice"));
        assertFalse(def.getOperationDefinitions().getOperations().containsKey("raise"));
        assertTrue(def.getRowOperationDefinitions().getOperations().containsKey("raise"));

        // Removal here takes the operation object, not its id.
        def.removeOperation(twice);
        assertNull(def.lookupOperationDefinition("twice"));
        try {
            def.findOperationDefinition("twice");
            fail();
        } catch (NoDefException e) {
            // expected: no such operation
        }
    }

    @Test
    public void sameOperationIdOnTwoDefinitionsRunsItsOwnBody() {
        // Parameter types are left null, and the arguments 1000 and 10 bind to sal and pct in that
        // order.
        LinkedHashMap<String, String> params = params("sal", null);
        params.put("pct", null);
        Object[] args = {1000, 10};
        EntityDefImpl emp = new EntityDefImpl("hr.EmpView");
        EntityDefImpl dept = new EntityDefImpl("hr.DeptView");
        OperationDefinitionImpl empRaise = emp.addScriptOperation("raise", "raise", null, params, "sal + sal * pct / 100");
        OperationDefinitionImpl deptRaise = dept.addScriptOperation("raise", "raise", null, params, "sal * 2");
        // The employee body gives 1000 + 1000 * 10 / 100 = 1100 and the department body gives 1000
        // * 2 = 2000. Both bodies use only parameters, so a null row is enough.
        assertEquals(1100, ((Number)new ExprEval(empRaise).invokeMethodForRow(null, "raise", args)).intValue());
        assertEquals(2000, ((Number)new ExprEval(deptRaise).invokeMethodForRow(null, "raise", args)).intValue());
    }

    @Test(expected = NoDefException.class)
    public void findOperationWithoutAnyOperationsThrows() {
        // No operation was ever added, so there is no operations map at all, and the lookup must
        // still throw rather than fail some other way.
        EntityDefImpl def = new EntityDefImpl("model.NoOps");
        def.resolveDefObject();
        def.findOperationDefinition("missing");
    }

    @Test
    public void writeChildrenSavesOperationsAndCodeSourcesAsTheirOwnDocument() {
        EntityDefImpl def = new EntityDefImpl("model.SavedEmp");
        def.resolveDefObject();
        def.addScriptOperation("twice", "twice", "java.lang.Integer", params("n", "java.lang.Integer"), "n * 2");
        def.addScriptRowOperation("raise", "raise", null, null, "Sal = Sal + 1");
        new ExpressionDef(def, "Sal * 12", "AnnualSal", null, null, OwnerType.Unknown);

        def.writeXMLContents();
        // drop the cached instance so that the document itself is read back
        MetaObjectManager.removeMetaObject("model.SavedEmpOperations");

        // A new instance with the same name, after the cache drop, reads the operations back from
        // the written document.
        EntityDefImpl reloaded = new EntityDefImpl("model.SavedEmp");
        reloaded.resolveDefObject();
        OperationDefinitionImpl twice = reloaded.getOperationDefinitions().getOperations().get("twice");
        assertEquals("twice", twice.getMethodName());
        assertEquals("java.lang.Integer", twice.getReturnType());
        // The declared type name "java.lang.Integer" comes back as the Class Integer.
        assertArrayEquals(new Class[] {Integer.class}, twice.getParameterTypes());
        assertTrue(reloaded.getRowOperationDefinitions().getOperations().containsKey("raise"));
        assertFalse(reloaded.getOperationDefinitions().getOperations().containsKey("raise"));
        assertTrue(reloaded.ensureCodeSource(null).getCode().contains("Sal * 12"));
    }

    @Test
    public void operationsAddedAfterReloadAreSavedWithTheLoadedOnes() {
        // Each pass builds a fresh definition, adds one plain and one row operation, then writes
        // and drops the cache. The second pass therefore loads a first and saves a and b together,
        // which gives the key order [a, b].
        for (String id : new String[] {"a", "b"}) {
            EntityDefImpl def = new EntityDefImpl("model.ResaveEmp");
            def.resolveDefObject();
            def.addScriptOperation(id, id, null, null, "1");
            def.addScriptRowOperation("row" + id, "row" + id, null, null, "1");
            def.writeXMLContents();
            MetaObjectManager.removeMetaObject("model.ResaveEmpOperations");
        }
        EntityDefImpl def = new EntityDefImpl("model.ResaveEmp");
        def.resolveDefObject();
        assertEquals("[a, b]", def.getOperationDefinitions().getOperations().keySet().toString());
        assertEquals("[rowa, rowb]", def.getRowOperationDefinitions().getOperations().keySet().toString());
    }
}
