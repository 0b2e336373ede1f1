/*
 * Tests code sources, which gather a definition's Groovy expressions into one script of annotated
 * methods. A definition's dynamic code source gains a method for each ExpressionDef created on one
 * of its attributes or rules, and loses it when the definition is removed. Such a source can be
 * written to XML, loaded back, split again into each expression's source, and merged with an
 * edited copy through a diff. Loading refuses a source with neither code nor URI, and keeps code
 * that does not parse until an expression is requested. A static source loaded from a URI throws
 * on any addition.
 */
package oracle.jbo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.jbo.AttributeDef;
import oracle.jbo.CodeSource;
import oracle.jbo.JboException;
import oracle.jbo.common.ExpressionDef;
import oracle.jbo.common.OwnerType;
import oracle.jbo.mom.DifferDetails;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.XMLOutputStream;
import oracle.jbo.rules.JboExpressionValidator;

import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.junit.Test;

import org.w3c.dom.Document;

import org.xml.sax.InputSource;

public class CodeSourceImplTest {

    /**
     * Matches the META annotation that precedes each method, plus its trailing space, so the
     * assertions compare only the method text. [^)]* stops at the first closing parenthesis.
     */
    private static final String META = "@oracle\\.jbo\\.ExprDef\\.META\\([^)]*\\) ";

    private static AttributeDefImpl attr(EntityDefImpl def, String name) {
        // Adds a transient Integer attribute to def, so that expressions created on it land in
        // def's code source.
        AttributeDefImpl attr = new AttributeDefImpl(name, 0, AttributeDef.ATTR_TRANSIENT, Integer.class);
        def.addAttributeDef(attr);
        return attr;
    }

    private static DefElement parse(String xml) throws Exception {
        return new DefElement(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                              .parse(new InputSource(new StringReader(xml))).getDocumentElement());
    }

    private static Document newDocument() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    @Test
    public void codeSourceHoldsOneMethodPerExpression() {
        EntityDefImpl def = new EntityDefImpl("model.CsEmp");
        def.resolveDefObject();
        ExpressionDef total = new ExpressionDef(attr(def, "Total"), "Sal +\n  (Comm ?: 0)", null, null, null, OwnerType.Expression);
        JboExpressionValidator rule = new JboExpressionValidator("Rule0", attr(def, "Sal"));
        ExpressionDef check = new ExpressionDef(rule, ExpressionDef.createValidationExpression("newValue > 0"));
        new ExpressionDef(attr(def, "Comm"), ExpressionDef.createAttributeDefaultExpression("0"));

        CodeSourceImpl cs = (CodeSourceImpl)def.ensureCodeSource(null);
        // The class name is the definition name with dots turned into underscores, followed by
        // "_DynamicCodeSource".
        assertEquals("model_CsEmp_DynamicCodeSource", cs.getClassName());
        String code = cs.getCode();
        // The first method's META annotation carries the owner type, trusted mode and deferred
        // type checking.
        assertTrue(code.startsWith("@oracle.jbo.ExprDef.META(type=oracle.jbo.common.OwnerType.Expression, "
                                   + "trustMode=oracle.jbo.ExprEval.TrustMode.trusted, "
                                   + "typeCheckedMode=oracle.jbo.ExprEval.TypeCheckedMode.defer) "));
        // Method names join the attribute, the rule if any, and the kind of expression. Each body
        // ends with a newline before }, and methods are separated by one blank line.
        assertEquals("@TransientValueExpression(attributeName='Total') def Total_Attribute_Expression() {Sal +\n"
                     + "  (Comm ?: 0)\n}\n\n"
                     + "@ValidatorExpression(attributeName='Sal', name='Rule0') def Sal_Rule0_expression_ValidationRule() {newValue > 0\n}\n\n"
                     + "@DefaultValueExpression(attributeName='Comm') def Comm_Attribute_DefaultValue() {0\n}\n",
                     code.replaceAll(META, ""));
        // newValue is 5, so newValue > 0 evaluates to TRUE.
        assertEquals(Boolean.TRUE, check.getEvaluator().evaluate(name -> "newValue".equals(name) ? 5 : null));

        // the removed method's lines are taken out, the blank line before it stays
        check.removeFromCodeSource();
        assertEquals("@TransientValueExpression(attributeName='Total') def Total_Attribute_Expression() {Sal +\n"
                     + "  (Comm ?: 0)\n}\n\n\n"
                     + "@DefaultValueExpression(attributeName='Comm') def Comm_Attribute_DefaultValue() {0\n}\n",
                     cs.getCode().replaceAll(META, ""));
        // An expression's source is its method body, including the trailing newline.
        assertEquals("Sal +\n  (Comm ?: 0)\n", cs.getExpressionSource(total));

        CodeSourceImpl fixed = new CodeSourceImpl("Fixed", CodeSource.Type.Static);
        // For this directly built static source, both adding and removing report false instead of
        // throwing.
        assertFalse(fixed.addExpression(total));
        assertFalse(fixed.removeExpression(total));
    }

    @Test
    public void writtenCodeSourceLoadsBackAndShredsIntoExpressions() throws Exception {
        EntityDefImpl def = new EntityDefImpl("model.CsSaved");
        def.resolveDefObject();
        ExpressionDef total = new ExpressionDef(attr(def, "Total"), "Sal *\n 12", null, null, null, OwnerType.Expression);
        ExpressionDef bonus = new ExpressionDef(attr(def, "Bonus"), "Sal / 10", null, null, null, OwnerType.Expression);
        CodeSourceImpl cs = (CodeSourceImpl)def.ensureCodeSource(null);

        Document doc = newDocument();
        new XMLOutputStream(doc).writeRoot(cs);
        CodeSourceImpl back = CodeSourceImpl.loadFromXML(new DefElement(doc.getDocumentElement()));
        // The loaded copy takes the original's parent before its methods are split back into
        // expression source.
        back.setParent(cs.getParent());
        // The name comes back as the shared dynamic code source name.
        assertEquals(CodeSource.DYNAMIC_CODE_SOURCE_NAME, back.getName());
        assertEquals(CodeSource.Type.Dynamic, back.getType());
        assertEquals(cs.getCode(), back.getCode());
        assertEquals("Sal *\n 12\n", back.getExpressionSource(total));
        assertEquals("Sal / 10\n", back.getExpressionSource(bonus));

        // an edited copy's changes merge into the loaded source, which keeps its other methods
        CodeSourceImpl edit = new CodeSourceImpl(cs);
        edit.removeExpression(total);
        bonus.setExpression("Sal / 5");
        edit.addExpression(bonus);
        // The diff is taken from edit against back and then applied to back.
        DifferDetails details = edit.diffObjects(edit, back, null);
        back.applyDiffChildren(details, null);
        // After the merge, back's code equals edit's: Total's method is gone and Bonus reads Sal /
        // 5.
        assertEquals(edit.getCode(), back.getCode());
        assertEquals("Sal / 5\n", back.getExpressionSource(bonus));
    }

    @Test
    public void codeSourceWithoutCodeOrUriIsRejected() throws Exception {
        try {
            // The element has neither a Code child nor a URI attribute.
            CodeSourceImpl.loadFromXML(parse("<ExpressionCodeSource Name='Empty' Type='Dynamic'/>"));
            fail();
        } catch (JboException e) {
            assertTrue(e.getMessage().contains("Code or URI must be defined"));
        }
        // code that does not parse is kept as it was
        String broken = "def calc() { 1 }\ndef other( {";
        CodeSourceImpl cs = CodeSourceImpl.loadFromXML(
            parse("<ExpressionCodeSource Name='Broken' Type='Dynamic'><Code>" + broken + "</Code></ExpressionCodeSource>"));
        EntityDefImpl def = new EntityDefImpl("model.CsBroken");
        def.resolveDefObject();
        cs.setParent(((CodeSourceImpl)def.ensureCodeSource(null)).getParent());
        try {
            cs.getExpressionSource(new ExpressionDef("calc", "1"));
            fail();
        } catch (JboException e) {
            // The parse error appears only when expression source is requested, as a
            // MultipleCompilationErrorsException cause. The stored code stays as written.
            assertTrue(e.getCause() instanceof MultipleCompilationErrorsException);
            assertEquals(broken, cs.getCode());
        }
    }

    @Test
    public void uriCodeSourceIsSealed() throws Exception {
        CodeSourceImpl cs = CodeSourceImpl.loadFromXML(
            parse("<ExpressionCodeSource Name='Sealed' Type='Static' URI='oracle/jbo/server/SealedCalc.groovy'/>"));
        // The class name comes from the URI path: slashes become dots and the .groovy ending is
        // dropped.
        assertEquals("oracle.jbo.server.SealedCalc", cs.getClassName());
        ExpressionDef calc = new ExpressionDef("calc", "2");
        // The source comes from the file's calc method, which returns 1, not from the definition's
        // own "2".
        assertEquals("1\n", cs.getExpressionSource(calc));
        try {
            cs.addExpression(calc);
            fail();
        } catch (JboException e) {
            assertTrue(e.getMessage().contains("Cannot add to a static code source:  oracle.jbo.server.SealedCalc"));
        }
    }
}
