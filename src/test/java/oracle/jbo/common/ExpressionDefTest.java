/*
 * Tests ExpressionDef. An expression owned by an entity attribute evaluates in that entity
 * definition's code source, while one without a parent uses a temporary source. Trust mode,
 * type-check mode, hasReturn and code source name must survive an XML write and load. A diff taken
 * from an edited copy, when applied, brings the edits back to the original.
 */
package oracle.jbo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.jbo.AttributeDef;
import oracle.jbo.CodeSource;
import oracle.jbo.ExprEval.TrustMode;
import oracle.jbo.ExprEval.TypeCheckedMode;
import oracle.jbo.ExprValueSupplier;
import oracle.jbo.mom.DifferDetails;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.XMLOutputStream;
import oracle.jbo.server.AttributeDefImpl;
import oracle.jbo.server.EntityDefImpl;

import org.junit.Test;

import org.w3c.dom.Document;

public class ExpressionDefTest {

    /**
     * Returns a supplier over the alternating name-value pairs. A name not in the pairs yields
     * null.
     */
    static ExprValueSupplier values(Object... pairs) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String)pairs[i], pairs[i + 1]);
        }
        return map::get;
    }

    /**
     * A transient Integer attribute whose parent is the given entity definition, so an expression
     * attached to it can find that definition's code source.
     */
    private static AttributeDefImpl attr(EntityDefImpl def, String name) {
        AttributeDefImpl attr = new AttributeDefImpl(name, 0, AttributeDef.ATTR_TRANSIENT, Integer.class);
        attr.setParent(def);
        return attr;
    }

    @Test
    public void expressionOnComponentDefinitionEvaluatesInItsCodeSource() {
        EntityDefImpl def = new EntityDefImpl("model.EvalEmp");
        def.resolveDefObject();
        ExpressionDef total = new ExpressionDef(attr(def, "Total"), "Sal * 12", null, null, null, OwnerType.Expression);
        ExpressionDef check = new ExpressionDef(attr(def, "Sal"), "Sal > 0", "Check", null, Boolean.FALSE, OwnerType.Unknown);

        // Both expressions share the code source the entity definition creates.
        CodeSource cs = def.ensureCodeSource(null);
        assertSame(cs, total.getCodeSource());
        assertSame(cs, check.getCodeSource());
        // 2000 * 12 = 24000.
        assertEquals(24000, total.getEvaluator().evaluate(values("Sal", 2000)));
        assertEquals(Boolean.TRUE, check.getEvaluator().evaluate(values("Sal", -1)));
    }

    @Test
    public void parentlessFactoryExpressionEvaluatesInTemporarySource() {
        // Without a parent the code source is of type Temporary. Evaluation still works there: 1 +
        // 2 = 3.
        ExpressionDef def = ExpressionDef.createAttributeTransientExpression("a + b");
        assertEquals(CodeSource.Type.Temporary, def.getCodeSource().getType());
        assertEquals(3, def.getEvaluator().evaluate(values("a", 1, "b", 2)));
    }

    @Test
    public void writtenAndLoadedExpressionKeepsItsSettings() throws Exception {
        // The line break inside the expression must survive the XML round trip.
        ExpressionDef def = ExpressionDef.createVariableExpression("a +\n b");
        def.setTrustMode(TrustMode.untrusted);
        def.setTypeCheckedMode(TypeCheckedMode.always);
        def.setHasReturn(false);
        def.setCodeSourceName("Calc");
        VariableImpl holder = new VariableImpl("v", Integer.class);
        holder.setTransientExpressionDef(def);

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // Writes the holder variable into a fresh DOM document, then loads the expression back
        // from the root element under the TransientExpression tag.
        new XMLOutputStream(doc).writeRoot(holder);
        DefElement root = new DefElement(doc.getDocumentElement());
        ExpressionDef back = ExpressionDef.loadExpressionDef(null, root, "TransientExpression", OwnerType.Variable);

        // Loaded with owner type Variable, the expression def is named "Variable".
        assertEquals("Variable", back.getName());
        assertEquals("a +\n b", back.getExpression());
        assertEquals(TrustMode.untrusted, back.getTrustMode());
        assertEquals(TypeCheckedMode.always, back.getTypeCheckedMode());
        assertEquals(false, back.hasReturn());
        assertEquals("Calc", back.getCodeSourceName());
        // without an owner type the def is Unknown and writes under the default tag
        assertEquals("TransientExpression", ExpressionDef.loadExpressionDef(null, root, "TransientExpression").getDefXMLElementTag());
    }

    @Test
    public void diffOfEditedCopyAppliesToOriginal() {
        ExpressionDef orig = new ExpressionDef("calc", "1 + 1");
        // An edited copy of the original with no parent. Four settings change below.
        ExpressionDef edit = new ExpressionDef(null, orig);
        edit.setExpression("2 + 2");
        edit.setTrustMode(TrustMode.untrusted);
        edit.setTypeCheckedMode(TypeCheckedMode.never);
        edit.setHasReturn(false);

        // The diff is taken from the edit against the original, so applying it to the original
        // carries over all four changed settings.
        DifferDetails details = edit.diffObjects(edit, orig, null);
        orig.applyDiffContents(details, null);
        assertEquals("2 + 2", orig.getExpression());
        assertEquals(TrustMode.untrusted, orig.getTrustMode());
        assertEquals(TypeCheckedMode.never, orig.getTypeCheckedMode());
        assertEquals(false, orig.hasReturn());
    }
}
