/*
 * Tests the map of bound parameters that ties an owner's variables to Groovy expressions. It
 * resolves the map against an entity definition, writes it to XML as a ParameterMap and reads it
 * back from its PIMap children. It also merges an edited copy into the original through a diff and
 * reads single PIMap elements. Resolution takes each parameter's Java and SQL type from the
 * owner's variable manager and puts its expression into the owner's code source as a method. A
 * parameter with no expression stays unmapped. The tests call setOwner before resolve, and the
 * expression definition exists only after resolve.
 */
package oracle.jbo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.adf.share.ADFContext;
import oracle.jbo.VariableValueManager;
import oracle.jbo.common.ExpressionDef;
import oracle.jbo.common.VariableImpl;
import oracle.jbo.mom.DefinitionObject;
import oracle.jbo.mom.DifferDetails;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.XMLOutputStream;

import org.junit.Test;

import org.w3c.dom.Document;

import org.xml.sax.InputSource;

public class BoundParametersTest {

    @Test
    public void parameterMapResolvesIntoOwnersCodeSourceAndRoundTrips() throws Exception {
        EntityDefImpl owner = new EntityDefImpl("model.ParamEmp");
        owner.resolveDefObject();
        // The variables must be added before resolve, because resolve takes each parameter's types
        // from them.
        VariableValueManager vars = owner.ensureVariableManager();
        vars.addVariable(new VariableImpl("deptId", Integer.class));
        vars.addVariable(new VariableImpl("ename", String.class));

        BoundParameters params = new BoundParameters(DefinitionObject.DEF_SCOPE_SHARED);
        params.setOwner(owner);
        params.addBoundParameter("deptId", "10 + 10");
        // The cast selects the String overload. A null expression leaves ename unmapped.
        params.addBoundParameter("ename", (String)null);
        assertNull(params.getBoundParameters().get(0).getTransientExpressionDef());
        params.resolve(owner);

        List<BoundParameter> list = params.getBoundParameters();
        assertEquals(2, list.size());
        BoundParameter dept = list.get(0);
        BoundParameter ename = list.get(1);
        assertEquals(Integer.class, dept.getJavaType());
        // Integer maps to Types.INTEGER and String to Types.VARCHAR.
        assertEquals(Types.INTEGER, dept.getSQLType());
        assertEquals(String.class, ename.getJavaType());
        assertEquals(Types.VARCHAR, ename.getSQLType());
        assertFalse(dept.isUnmapped());
        assertTrue(ename.isUnmapped());

        ExpressionDef expr = dept.getTransientExpressionDef();
        // The name is the owner's short name "ParamEmp" followed by "BindVariable".
        assertEquals("ParamEmpBindVariable", expr.getName());
        // The expression lives in the same code source object that the owner's ensureCodeSource
        // returns.
        assertSame(owner.ensureCodeSource(null), expr.getCodeSource());
        // The method name joins the variable name, the definition name and "BoundParameter". The
        // annotation records the accessor name and the variable name.
        assertTrue(expr.getCodeSource().getCode().contains(
            "@AccessorParameterExpression(accessorName='ParamEmp', name='deptId') def deptId_ParamEmpBindVariable_BoundParameter() {10 + 10"));

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        new XMLOutputStream(doc).writeRoot(params);
        DefElement root = new DefElement(doc.getDocumentElement());
        assertEquals("ParameterMap", root.getElementName());
        BoundParameters loaded = new BoundParameters(DefinitionObject.DEF_SCOPE_SHARED);
        loaded.setOwner(owner);
        // Each PIMap child adds one parameter, in document order.
        for (Object elem : root.getSimilarChildrenList("PIMap")) {
            loaded.addBoundParameter((DefElement)elem);
        }
        // The loaded copy keeps both names, the expression text and the unmapped state of ename.
        loaded.resolve(owner);
        assertEquals(2, loaded.size());
        assertEquals("deptId", loaded.getBoundParameters().get(0).getName());
        assertEquals("10 + 10", loaded.getBoundParameters().get(0).getTransientExpression());
        assertEquals("ename", loaded.getBoundParameters().get(1).getName());
        assertTrue(loaded.getBoundParameters().get(1).isUnmapped());
        // The resolver answers null for every name; 10 + 10 needs none and gives 20.
        assertEquals(20, expr.getEvaluator().evaluate(name -> null));
    }

    @Test
    public void addedParameterIsMergedIntoTheOriginal() {
        BoundParameters orig = new BoundParameters(DefinitionObject.DEF_SCOPE_SHARED);
        orig.addBoundParameter("deptId", "10");
        BoundParameters edit = new BoundParameters(DefinitionObject.DEF_SCOPE_SHARED);
        edit.addBoundParameter("deptId", "10");
        edit.addBoundParameter("ename", "'king'");
        // The diff records what edit has beyond orig, namely the ename parameter.
        DifferDetails diff = edit.diffObjects(edit, orig, null);
        // a parameter that the original gained meanwhile stays
        orig.addBoundParameter("job", "'clerk'");
        orig.applyDiffChildren(diff, null);
        assertEquals(3, orig.size());
        // Applying the diff keeps job at position 1 and appends ename after it, giving the order
        // deptId, job, ename.
        assertEquals("job", orig.getBoundParameters().get(1).getName());
        assertEquals("ename", orig.getBoundParameters().get(2).getName());
    }

    @Test
    public void loadedParameterWrapsLiteralValuesAndReadsItsHints() throws Exception {
        HashMap values = new HashMap();
        // A literal value is wrapped as an expression that yields the same text: abc becomes
        // ${'abc'}.
        BoundParameter.loadXMLParameterContents(parse("<PIMap Variable='v' value='abc'/>"), values);
        assertEquals("${'abc'}", values.get("value"));
        BoundParameter.loadXMLParameterContents(parse("<PIMap Variable='v' value=\"it's a\\b\"/>"), values);
        // An apostrophe and a backslash survive the wrapping, so evaluating it gives back the
        // original text.
        assertEquals("it's a\\b", ADFContext.getCurrent().getExpressionEvaluator().evaluate((String)values.get("value")));
        values.clear();
        // A value containing a #{...} expression is stored unwrapped.
        BoundParameter.loadXMLParameterContents(parse("<PIMap Variable='v' value='Hello #{name}'/>"), values);
        assertEquals("Hello #{name}", values.get("value"));
        // Other attributes, such as Variable, are copied under their own names.
        assertEquals("v", values.get("Variable"));

        BoundParameter param = new BoundParameter();
        // The REQUIRED custom property sets the required flag, and the missing value leaves the
        // parameter unmapped.
        param.loadXMLContents(parse("<PIMap Variable='v'><Properties><CustomProperties>"
                                    + "<Property Name='REQUIRED' Value='Required'/></CustomProperties></Properties></PIMap>"));
        assertEquals("v", param.getName());
        assertEquals(BoundParameter.PARAM_REQUIRED, param.getRequired());
        assertTrue(param.isUnmapped());
    }

    private static DefElement parse(String xml) throws Exception {
        return new DefElement(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                              .parse(new InputSource(new StringReader(xml))).getDocumentElement());
    }
}
