/*
 * Tests the plug-in that merges personalized definition documents in the metadata repository. Each
 * test builds three metadata objects, the base, the version to merge in and the target, runs the
 * plug-in through init, mergeDocument, postMerge and dispose, and then reads the target's
 * document. mo builds a document of named code-source operations, or an object with no document
 * when given null; moOf wraps any child XML in the DeptOperations root.
 */
package oracle.jbo.mom.mdsmerge;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.jbo.mom.xml.DefDocument;
import oracle.jbo.mom.xml.DefElement;
import oracle.mds.core.MOReference;
import oracle.mds.core.MetadataObject;
import oracle.mds.merge.AutoMergePluginContext;
import oracle.mds.merge.MergeContext;

import org.junit.Test;
import org.w3c.dom.Document;

/** Plays the metadata repository: builds the three versions and runs the plug-in. */
public class DefAutoMergePluginTest
{
  /**
   * Every object shares this reference, from which the plug-in's definition gets the full name
   * model.DeptOperations.
   */
  static final String REF = "/persdef/model/DeptOperations.xml";

  static MetadataObject mo(String... operations)
  {
    // Only a null array gives an object with no document; an empty array still gives a root
    // without children.
    if (operations == null)
      return new MetadataObject(new MOReference(REF), null, null);
    StringBuilder sb = new StringBuilder();
    for (String op : operations)
      sb.append("<ExpressionCodeSource Name='").append(op).append("' Type='Dynamic'><Code>def ").append(op)
        .append("() { 1 }</Code></ExpressionCodeSource>");
    return moOf(sb.toString());
  }

  static MetadataObject moOf(String children)
  {
    String xml = "<PDefOperationDefinitions xmlns='http://xmlns.oracle.com/bc4j' Name='DeptOperations'>" + children
                 + "</PDefOperationDefinitions>";
    Document doc = DefDocument.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                              .getRootDefElement().getOwnerDocument();
    return new MetadataObject(new MOReference(REF), doc, null);
  }

  static List<String> operations(MetadataObject mo)
  {
    List<String> names = new ArrayList<String>();
    DefElement root = new DefDocument(mo.getDocument()).getRootDefElement();
    for (Object o : root.getChildrenList("ExpressionCodeSource"))
      names.add(((DefElement)o).getAttribute("Name"));
    return names;
  }

  static void merge(MetadataObject init, MetadataObject toMerge, MetadataObject target) throws Exception
  {
    DefAutoMergePlugin plugin = new DefAutoMergePlugin(new AutoMergePluginContext());
    MergeContext ctx = new MergeContext(init, toMerge, target, new MOReference(REF));
    // Each merge runs the plug-in calls in this order, with dispose last.
    plugin.init(ctx);
    plugin.mergeDocument(ctx);
    plugin.postMerge(ctx);
    plugin.dispose();
  }

  @Test
  public void mergesTheOtherSidesOperationsIntoTheTarget() throws Exception
  {
    MetadataObject target = mo("a", "b");
    // The base has a, the other side adds c and the target adds b; both additions are kept, giving
    // a, b, c, and the root's Name attribute survives.
    merge(mo("a"), mo("a", "c"), target);
    assertEquals(Arrays.asList("a", "b", "c"), operations(target));
    DefElement root = new DefDocument(target.getDocument()).getRootDefElement();
    assertEquals("DeptOperations", root.getAttribute("Name"));
  }

  @Test
  public void anUnnamedOperationSetIsWrittenBackInPlace() throws Exception
  {
    String m1 = "<Method Name='m1' MethodName='m1'><Body>1</Body></Method>";
    // ScriptMethods has no Name attribute, yet the merge finds the one set and adds m3 to it
    // instead of adding a second set.
    MetadataObject target = moOf("<ScriptMethods>" + m1 + "</ScriptMethods>");
    merge(moOf("<ScriptMethods>" + m1 + "</ScriptMethods>"),
          moOf("<ScriptMethods>" + m1 + "<Method Name='m3' MethodName='m3'><Body>3</Body></Method></ScriptMethods>"),
          target);
    List sets = new DefDocument(target.getDocument()).getRootDefElement().getChildrenList("ScriptMethods");
    assertEquals(1, sets.size());
    List<String> methods = new ArrayList<String>();
    for (Object o : ((DefElement)sets.get(0)).getChildrenList("Method"))
      methods.add(((DefElement)o).getAttribute("Name"));
    assertEquals(Arrays.asList("m1", "m3"), methods);
  }

  @Test
  public void leavesTheTargetAloneWhenNothingIsToMerge() throws Exception
  {
    MetadataObject target = mo("a", "b");
    Document before = target.getDocument();
    String text = new DefDocument(before).toXMLString();
    merge(mo("a"), mo("a"), target);
    // With no change on the other side, the target keeps the same Document object and the same
    // text.
    assertSame(before, target.getDocument());
    assertEquals(text, new DefDocument(target.getDocument()).toXMLString());

    MetadataObject empty = mo((String[])null);
    // With both documents missing, the target stays without a document.
    merge(null, mo((String[])null), empty);
    assertNull(empty.getDocument());
    // one side empty: nothing is merged
    merge(mo("a"), mo("a", "c"), empty);
    // A target without a document gains none, even though the other side adds c.
    assertNull(empty.getDocument());
    // A missing document on the other side likewise leaves the target's a and b untouched.
    merge(mo("a"), mo((String[])null), target);
    assertEquals(Arrays.asList("a", "b"), operations(target));
  }

  @Test
  public void namesTheDefinitionAfterTheReference()
  {
    DefAutoMergePlugin plugin = new DefAutoMergePlugin(new AutoMergePluginContext());
    // The reference yields the full name model.DeptOperations at scope 2, and an object with no
    // document gives no definition.
    assertEquals("model.DeptOperations", plugin.loadDefObject(mo("a")).getFullName());
    assertEquals(2, plugin.loadDefObject(mo("a")).getDefScope());
    assertNull(plugin.loadDefObject(mo((String[])null)));
  }
}
