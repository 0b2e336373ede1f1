/*
 * Checks two behaviors of the variable manager. Lookups, declared and all-variable counts, and
 * values fall through to parent managers. A variable written to an XML element and loaded into an
 * entity definition's manager keeps its type and transient expression, and that expression's code
 * then sits in the owner's code source.
 */
package oracle.jbo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.jbo.NoDefException;
import oracle.jbo.VariableManager;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.XMLOutputStream;
import oracle.jbo.server.EntityDefImpl;

import org.junit.Test;

import org.w3c.dom.Document;

public class VariableValueManagerImplTest {

    @Test
    public void lookupsAndValuesFallBackToParents() {
        VariableValueManagerImpl parent = new VariableValueManagerImpl(null, new VariableManager[0]);
        VariableImpl limit = new VariableImpl("limit", Integer.class);
        parent.addVariable(limit);
        parent.setVariableValue(limit, 5);
        // The parent array holds a null entry before the real parent, and the assertions below
        // still reach the parent, so the null slot does not stop the lookup.
        VariableValueManagerImpl child = new VariableValueManagerImpl(null, new VariableManager[] { null, parent });
        child.addVariable(new VariableImpl("name", String.class));

        assertSame(child, child.lookupVariable("name").getVariableManager());
        assertSame(limit, child.lookupVariable("limit"));
        // Only the child's own 'name' is declared, while getVariables adds the parent's 'limit',
        // giving 2.
        assertEquals(1, child.getDeclaredVariables().length);
        assertEquals(2, child.getVariables().length);
        // The child never sets 'limit', so the value 5 comes from the parent's setVariableValue.
        assertEquals(5, child.getVariableValue("limit"));
        assertNull(child.lookupVariable("missing"));
        try {
            child.findVariable("missing");
            fail();
        } catch (NoDefException e) {
            // find throws where lookup gives null
        }
    }

    @Test
    public void variablesWrittenAsElementsLoadBack() throws Exception {
        VariableImpl var = new VariableImpl("limit", Integer.class);
        var.setTransientExpression("40 + 2");
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        new XMLOutputStream(doc).writeRoot(var);

        EntityDefImpl def = new EntityDefImpl("model.VarEmp");
        def.resolveDefObject();
        VariableValueManagerImpl mgr = (VariableValueManagerImpl)def.ensureVariableManager();
        mgr.loadFromXML(new DefElement[] { new DefElement(doc.getDocumentElement()) });
        VariableImpl back = (VariableImpl)mgr.findVariable("limit");
        assertEquals(Integer.class, back.getJavaType());
        assertEquals("40 + 2", back.getTransientExpression());
        // once in the owner's manager, the expression lives in the owner's code source
        ExpressionDef expr = back.getTransientExpressionDef();
        assertSame(def.ensureCodeSource(null), expr.getCodeSource());
        // The generated code marks the expression with the variable's path, which here is just its
        // name.
        assertTrue(expr.getCodeSource().getCode().contains("@VariableExpression(path='limit')"));
        // The name resolver returns null for every name, and the constant expression 40 + 2 needs
        // none, so it evaluates to 42.
        assertEquals(42, expr.getEvaluator().evaluate(name -> null));
    }
}
