/*
 * Tests three-way merging of personalized operation definitions. PersistableDefObject.mergeChanges
 * takes an edited copy, a tip and the original both came from, applies the tip's changes to the
 * edit, and hands each conflict to a DiffResolver. The helpers ops and load build definitions from
 * property pairs or from XML code sources, and RecordingResolver logs every conflict so tests can
 * check which arose and how the answer was applied. In every case here, mergeChanges returns true
 * exactly when it changed the edit.
 */
package oracle.jbo.mom;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.jbo.mom.xml.DefDocument;
import oracle.jbo.server.MetaObjectManager;
import oracle.jbo.server.PDefComponentOperations;

import org.junit.Test;

public class MergeChangesTest
{
  /**
   * props must come in name, value pairs, read two at a time.
   */
  static PDefComponentOperations ops(String... props)
  {
    PDefComponentOperations def = new PDefComponentOperations();
    def.setFullName("model.DeptOperations");
    for (int i = 0; i < props.length; i += 2)
      def.setProperty(props[i], props[i + 1]);
    return def;
  }

  /** Records each conflict and answers with a fixed resolution. */
  static class RecordingResolver extends DiffResolver
  {
    final int answer;
    final List<String> conflicts = new ArrayList<String>();

    RecordingResolver(int answer)
    {
      this.answer = answer;
    }

    @Override
    public int resolveMergeConflict(int code, DifferBase mergeDiff, Object id, Object valP, Object valC, Object valL)
    {
      // The record lists the values as original/edit/tip, so 14:A:1/2/5 means A was 1 in the
      // original, 2 in the edit and 5 in the tip.
      conflicts.add(code + ":" + id + ":" + valP + "/" + valC + "/" + valL);
      return answer;
    }
  }

  @Test
  public void appliesTheTipsChangesThatDoNotConflict()
  {
    PDefComponentOperations orig = ops("A", "1", "B", "1", "D", "1");
    PDefComponentOperations edit = ops("A", "2", "B", "1", "D", "1");
    PDefComponentOperations tip = ops("A", "1", "B", "3", "C", "new");
    // Cleared so the later isDirty check shows that the merge itself marked the edit dirty.
    edit.setDirty(false);

    // Per property: A changed only in the edit and stays 2, B changed only in the tip and becomes
    // 3, C is new in the tip and is added, and D, dropped by the tip, is removed.
    assertTrue(PersistableDefObject.mergeChanges(edit, tip, orig, null));
    assertEquals("2", edit.getProperty("A"));
    assertEquals("3", edit.getProperty("B"));
    assertEquals("new", edit.getProperty("C"));
    assertNull(edit.getProperty("D"));
    assertTrue(edit.isDirty());

    // The tip now equals the original, so nothing is applied; a null tip also returns false.
    assertFalse("nothing left to apply", PersistableDefObject.mergeChanges(edit, ops("A", "1", "B", "1", "D", "1"), orig, null));
    assertFalse(PersistableDefObject.mergeChanges(edit, null, orig, null));
  }

  @Test
  public void conflictsGoToTheResolverAndKeepTheEditByDefault()
  {
    PDefComponentOperations orig = ops("A", "1", "D", "1");
    RecordingResolver keep = new RecordingResolver(DiffResolver.RESOLVE_NONE);
    PDefComponentOperations edit = ops("A", "2", "D", "2", "E", "edit");
    // A changed on both sides to different values, D changed in the edit but was removed in the
    // tip, and E was added on both sides with different values; each gives one conflict, and
    // RESOLVE_NONE keeps the edit's value.
    assertFalse(PersistableDefObject.mergeChanges(edit, ops("A", "5", "E", "tip"), orig, keep));
    assertEquals(3, keep.conflicts.size());
    assertTrue(keep.conflicts.contains("14:A:1/2/5"));
    assertTrue(keep.conflicts.contains("12:D:1/2/null"));
    assertTrue(keep.conflicts.contains("13:E:null/edit/tip"));
    assertEquals("2", edit.getProperty("A"));
    assertEquals("2", edit.getProperty("D"));
    assertEquals("edit", edit.getProperty("E"));

    RecordingResolver tipWins = new RecordingResolver(DiffResolver.RESOLVE_TIP_WINS);
    edit = ops("A", "2", "D", "2", "E", "edit");
    // With RESOLVE_TIP_WINS every conflict takes the tip's side, including D's removal.
    assertTrue(PersistableDefObject.mergeChanges(edit, ops("A", "5", "E", "tip"), orig, tipWins));
    assertEquals("5", edit.getProperty("A"));
    assertNull(edit.getProperty("D"));
    assertEquals("tip", edit.getProperty("E"));
  }

  @Test
  public void sameChangeOnBothSidesIsNoConflict()
  {
    RecordingResolver r = new RecordingResolver(DiffResolver.RESOLVE_TIP_WINS);
    PDefComponentOperations edit = ops("A", "2");
    // Both sides moved A from 1 to 2, so nothing conflicts and the edit needs no change.
    assertFalse(PersistableDefObject.mergeChanges(edit, ops("A", "2"), ops("A", "1"), r));
    assertTrue(r.conflicts.isEmpty());
  }

  @Test
  public void expressionPropertiesAreMergedOneByOne()
  {
    RecordingResolver r = new RecordingResolver(DiffResolver.RESOLVE_NONE);
    PDefComponentOperations edit = ops("A", "1", "B", "1");
    edit.setPropertyExpression("X", "a + 1");
    PDefComponentOperations tip = ops("A", "1", "B", "1");
    tip.setPropertyExpression("Y", "b + 1");
    // X (edit only) and Y (tip only) are separate entries in the expression map, so adding Y
    // leaves X alone and raises no conflict.
    assertTrue(PersistableDefObject.mergeChanges(edit, tip, ops("A", "1", "B", "1"), r));
    assertTrue(r.conflicts.toString(), r.conflicts.isEmpty());
    assertEquals("b + 1", edit.getProperty("Y"));
    assertEquals(Map.of("X", "a + 1", "Y", "b + 1"), edit.getProperty(DefinitionObject.PROPERTY_EXPRMAP));

    // The clone gets its own expression map, so adding Z to the copy leaves the edit's map
    // unchanged.
    PDefComponentOperations copy = (PDefComponentOperations)edit.clone();
    copy.setPropertyExpression("Z", "c + 1");
    assertEquals(Map.of("X", "a + 1", "Y", "b + 1"), edit.getProperty(DefinitionObject.PROPERTY_EXPRMAP));

    // The tip now adds X with another expression, and the original has none, so the conflict
    // covers the single entry X and RESOLVE_NONE keeps a + 1.
    tip.setPropertyExpression("X", "a + 2");
    PersistableDefObject.mergeChanges(edit, tip, ops("A", "1", "B", "1"), r);
    assertTrue(r.conflicts.toString(), r.conflicts.contains("13:X:null/a + 1/a + 2"));
    assertEquals("a + 1", edit.getProperty("X"));
  }

  @Test
  public void aResolverCanVetoSingleChanges()
  {
    // An empty insertChild drops every insert, so the tip's new C is not added while its change to
    // A still goes through.
    DiffResolver noInserts = new DiffResolver()
    {
      @Override
      public void insertChild(DifferChildren differ, DiffChildrenMerge dm, Object key, Object value)
      {
      }
    };
    PDefComponentOperations edit = ops("A", "1");
    PersistableDefObject.mergeChanges(edit, ops("A", "3", "C", "new"), ops("A", "1"), noInserts);
    assertEquals("3", edit.getProperty("A"));
    assertNull(edit.getProperty("C"));
  }

  /** Operations loaded from XML, one Dynamic code source per name=code pair. */
  static PDefComponentOperations load(String... sources)
  {
    StringBuilder sb = new StringBuilder("<PDefOperationDefinitions xmlns='http://xmlns.oracle.com/bc4j'>");
    for (int i = 0; i < sources.length; i += 2)
      sb.append("<ExpressionCodeSource Name='").append(sources[i]).append("' Type='Dynamic'><Code>")
        .append(sources[i + 1]).append("</Code></ExpressionCodeSource>");
    sb.append("</PDefOperationDefinitions>");
    PersistableDefObject def = PersistableDefObject.createFromXML(
      2, MetaObjectManager.getSingleton(), "model.DeptOperations", "persdef.model.DeptOperations",
      DefDocument.parse(new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8))).getRootDefElement(),
      PDefComponentOperations.class);
    // Marked editable so that merges may change the loaded definition.
    def.setEditableFlag(true);
    return (PDefComponentOperations)def;
  }

  @Test
  public void childChangedOnOneSideAndRemovedOnTheOther()
  {
    String m1 = "def m1() { 1 }\n";
    // The original has sources p and q, and the edit has neither. The tip changes p by adding m2
    // and rewrites q's m1, so each source removed on one side and changed on the other gives one
    // conflict, p before q.
    PDefComponentOperations orig = load("p", m1, "q", m1);
    RecordingResolver r = new RecordingResolver(DiffResolver.RESOLVE_NONE);
    PDefComponentOperations edit = load();
    assertFalse(PersistableDefObject.mergeChanges(edit, load("p", m1 + "def m2() { 2 }\n", "q", "def m1() { 3 }\n"),
                                                  orig, r));
    assertEquals(2, r.conflicts.size());
    assertTrue(r.conflicts.get(0), r.conflicts.get(0).startsWith("11:p:"));
    assertTrue(r.conflicts.get(1), r.conflicts.get(1).startsWith("12:q:"));
  }

  @Test(expected = oracle.jbo.EmptyDocException.class)
  public void anEmptyDocumentHoldsNoDefinition()
  {
    // A null root element is an empty document, which createFromXML rejects.
    PersistableDefObject.createFromXML(2, MetaObjectManager.getSingleton(), "model.X", "persdef.model.X", null, null);
  }
}
