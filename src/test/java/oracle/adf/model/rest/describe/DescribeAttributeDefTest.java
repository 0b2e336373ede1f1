/*
 * Tests how DescribeAttributeDef turns a JSON attribute description into attribute properties. The
 * properties are computed on first access and cached, drawing on top-level keys, a nested
 * properties object, an override map and a PropertiesMapper callback. A second test checks the
 * list-of-values binding map built from an lov description.
 */
package oracle.adf.model.rest.describe;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.jbo.format.DefaultDateFormatter;

import org.junit.Test;

import static org.junit.Assert.*;

public class DescribeAttributeDefTest {
    /**
     * Lets tests write JSON with single quotes; every apostrophe becomes a double quote, so values
     * cannot contain one.
     */
    private static ObjectNode json(String text) throws Exception {
        return (ObjectNode)new ObjectMapper().readTree(text.replace('\'', '"'));
    }

    @Test
    public void testDateAttributeLoadsOnceOnFirstUse() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // Counts its calls and supplies "custom" only for the CATEGORY hint, null for every other
        // hint.
        PropertiesMapper mapper = (hint, values, node) -> {
            calls.incrementAndGet();
            return "CATEGORY".equals(hint) ? "custom" : null;
        };
        DescribeAttributeDef def = new DescribeAttributeDef("HireDate", null, "java.sql.Timestamp", false, false,
            json("{'controlType':'date','label':'Hired','autoSubmit':true,'displayWidth':10,'tooltip':'t'," +
                 "'properties':{'LABEL':'Hire date','DISPLAYHEIGHT':3}}"),
            Collections.singletonMap("TOOLTIP", "from map"), mapper);
        // The constructor computes nothing yet.
        assertEquals(0, calls.get());
        assertEquals("Hire date", def.getProperty("LABEL"));
        // The call count after the first lookup; getProperties must not raise it, which shows the
        // properties load only once.
        int loaded = calls.get();
        Hashtable props = def.getProperties();
        assertEquals(loaded, calls.get());
        assertEquals("LeafElement_no_attribute", props.get("LeafElement_hint"));
        assertEquals("date", props.get("CONTROLTYPE"));
        assertEquals(Boolean.TRUE, props.get("AUTOSUBMIT"));
        assertEquals(10, props.get("DISPLAYWIDTH"));
        // The override map beats the JSON tooltip "t".
        assertEquals("from map", props.get("TOOLTIP"));
        assertEquals("custom", props.get("CATEGORY"));
        // DISPLAYHEIGHT from the nested properties is absent, while LABEL from the same object was
        // kept above.
        assertFalse(props.containsKey("DISPLAYHEIGHT"));
        assertFalse(props.containsKey("LABEL_PLURAL"));
        // A date control without its own format gets a default timestamp pattern and the default
        // date formatter.
        assertEquals("yyyy-MM-dd HH:mm:ss.SSS", props.get("FMT_FORMAT"));
        assertEquals(DefaultDateFormatter.class.getName(), props.get("FMT_FORMATTER"));
        assertNull(props.get("__LOV_NAME__"));

        DescribeAttributeDef own = new DescribeAttributeDef("Born", null, "java.sql.Date", false, false,
            json("{'controlType':'date','properties':{'FMT_FORMAT':'dd.MM.yyyy'}}"), null, null);
        // A format given in the description is kept, and then no formatter is added.
        assertEquals("dd.MM.yyyy", own.getProperty("FMT_FORMAT"));
        assertNull(own.getProperty("FMT_FORMATTER"));
    }

    @Test
    public void testLovAttribute() throws Exception {
        DescribeAttributeDef def = new DescribeAttributeDef("MgrDept", null, "java.lang.Integer", false, true,
            json("{'lov':{'childRef':'DeptVO','attributeMap':[{'source':'DeptId','target':'DeptId'}," +
                 "{'source':'DeptId','target':'MgrDept'}],'displayAttributes':['DeptId','Name']," +
                 "'dependencies':['LocId'],'delimeter':';'}}"), null, null);
        // The LOV name is "Lov_" followed by the attribute name.
        assertEquals("Lov_MgrDept", def.getProperty("__LOV_NAME__"));
        assertNull(def.getProperty("FMT_FORMAT"));
        Map lov = (Map)def.getProperties().get("LOV_BINDING_MAP");
        assertEquals("DeptVO", lov.get("ListVOName"));
        assertEquals("Lov_MgrDept", lov.get("Name"));
        // Each attributeMap pair is split: targets form AttrNames and sources form ListAttrNames,
        // in the same order.
        assertArrayEquals(new String[] { "DeptId", "MgrDept" }, (String[])lov.get("AttrNames"));
        assertArrayEquals(new String[] { "DeptId", "DeptId" }, (String[])lov.get("ListAttrNames"));
        assertArrayEquals(new String[] { "DeptId", "Name" }, (String[])lov.get("ListDisplayAttrNames"));
        assertArrayEquals(new String[] { "LocId" }, (String[])lov.get("Dependencies"));
        // The display attributes are also joined with commas; the JSON key "delimeter" supplies
        // the Delimiter entry.
        assertEquals("DeptId,Name", lov.get("LOV_FIELD_NAMES"));
        assertEquals(";", lov.get("Delimiter"));
    }
}
