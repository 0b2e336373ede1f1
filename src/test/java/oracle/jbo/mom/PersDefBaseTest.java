/*
 * Tests personalized definitions built on PersDefBase: trimming the persdef prefix from names,
 * tying a definition to its static definition, and saving and reloading through the metadata
 * manager. Also covers read-only loaded copies, a definition state that falls back to the static
 * definition, applying properties to another definition, audit logging, and rewriting a loaded XML
 * document in place. DeptOps answers static look-ups itself with the shared STATIC_DEPT and counts
 * them, so tests can see when a look-up happens.
 */
package oracle.jbo.mom;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.jbo.InvalidParamException;
import oracle.jbo.NoDefException;
import oracle.jbo.ReadOnlyDefObjectException;
import oracle.jbo.mom.xml.DefDocument;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.server.MetaObjectManager;
import oracle.jbo.server.PDefComponentOperations;
import oracle.jbo.server.ViewDefImpl;

import org.junit.Test;

public class PersDefBaseTest
{
  /**
   * Shared static definition; a test that changes it must restore it, as the definition-state test
   * does in its finally block.
   */
  static final DefinitionObjectTest.Def STATIC_DEPT = new DefinitionObjectTest.Def("model.Dept");

  /** Personalized operations whose static definition is model.Dept; counts the look-ups. */
  public static class DeptOps extends PDefComponentOperations
  {
    int lookups;

    public DeptOps()
    {
    }

    @Override
    public DefinitionObject findStaticDefinitionObject(String fullName)
    {
      lookups++;
      // Only model.Dept has a static definition; any other name gets null.
      return "model.Dept".equals(fullName) ? STATIC_DEPT : null;
    }
  }

  @Test
  public void namesMapToTheStaticDefinitionOncePerName()
  {
    // Only 'persdef.' including the dot is cut, so a name without the dot is returned as is.
    assertEquals("Dept", PersDefBase.getTrimmedFullName("persdef.Dept"));
    assertEquals("persdefDept", PersDefBase.getTrimmedFullName("persdefDept"));
    DeptOps ops = new DeptOps();
    ops.setDefScope(3);
    // At scope 3, persdef.user.Dept trims to Dept, but persdef.Dept comes back unchanged.
    assertEquals("Dept", ops.getTrimmedFullNameForDef("persdef.user.Dept"));
    assertEquals("persdef.Dept", ops.getTrimmedFullNameForDef("persdef.Dept"));

    ops.setFullName("model.Dept");
    // Setting the same name twice looks up the static definition once, and the new name below
    // triggers a second look-up.
    ops.setFullName("model.Dept");
    assertEquals(1, ops.lookups);
    assertSame(STATIC_DEPT, ops.getStaticDefWithCheck());
    ops.setFullName("model.Emp");
    assertEquals(2, ops.lookups);
    assertEquals("Emp", ops.getName());
    try
    {
      // model.Emp has no static definition, so the checked getter throws with the short name Emp
      // as its first parameter.
      ops.getStaticDefWithCheck();
      fail("no static definition");
    }
    catch (NoDefException ex)
    {
      assertEquals("25088", ex.getErrorCode());
      assertEquals("Emp", ex.getErrorParameters()[0]);
    }

    // with an edit object, the name goes to the edit copy
    DeptOps edit = new DeptOps();
    // Once an editable object is set, setFullName renames the edit copy and leaves this object's
    // own name as it was.
    ops.setEditableObject(edit);
    ops.setFullName("model.Dept");
    assertEquals("model.Dept", edit.getFullName());
    assertEquals("model.Emp", ops.getFullName());
  }

  @Test
  public void savesAndReloadsAPersonalizedDefinition()
  {
    DeptOps ops = new DeptOps();
    ops.setFullName("model.Dept");
    ops.setProperty("Label", "Departments");
    ops.setProperty("Tip_ResId", "DEPT_TIP");
    ops.setPropertyExpression("Width", "10 * 2");
    // Writing builds the XML and saving stores it, which clears the dirty flag and registers the
    // object under the file name persdef.model.Dept.
    ops.writeXMLContents();
    ops.saveXMLContents();
    assertFalse(ops.isDirty());
    assertEquals("persdef.model.Dept", ops.getFileName());
    MetaObjectManager mom = MetaObjectManager.getSingleton();
    assertSame("registered", ops, mom.findPersDefObject("model.Dept", 291, DeptOps.class, true));

    // Removing the cached object forces the next find to load a new instance from the saved
    // document.
    MetaObjectManager.removePersMetaObject("model.Dept");
    DeptOps loaded = (DeptOps)mom.findPersDefObject("model.Dept", 291, DeptOps.class, true);
    assertNotSame(ops, loaded);
    assertEquals("model.Dept", loaded.getFullName());
    assertTrue(loaded.hasStaticDefElem());
    assertSame(STATIC_DEPT, loaded.getStaticDef());
    assertEquals("Departments", loaded.getProperty("Label"));
    assertEquals("DEPT_TIP", loaded.getProperty("Tip_ResId"));
    assertEquals("10 * 2", loaded.getProperty("Width"));
    // A missing definition gives null when the last flag is true and NoDefException when it is
    // false.
    assertNull(mom.findPersDefObject("model.Missing", 291, DeptOps.class, true));
    try
    {
      mom.findPersDefObject("model.Missing", 291, DeptOps.class, false);
      fail("missing definition");
    }
    catch (NoDefException ex)
    {
      // expected
    }

    // a loaded definition is read-only
    try
    {
      // Each refused change leaves the stored value in place.
      loaded.setProperty("Label", "Other", null);
      fail("read-only definition changed");
    }
    catch (ReadOnlyDefObjectException ex)
    {
      assertEquals("Departments", loaded.getProperty("Label"));
    }
    try
    {
      loaded.removeProperty("Label");
      fail("read-only definition changed");
    }
    catch (ReadOnlyDefObjectException ex)
    {
      assertEquals("Departments", loaded.getProperty("Label"));
    }
  }

  @Test
  public void loadsOverAStaticDefinitionReadFromItsDocument()
  {
    DefinitionManager mom = MetaObjectManager.getSingleton();
    // Both documents are stored before the find, which loads the static definition
    // model.StoredEmpView as a ViewDefImpl beneath the personalized one.
    mom.storeDocument("model.StoredEmpView", "<ViewObject xmlns='http://xmlns.oracle.com/bc4j' Name='StoredEmpView'/>");
    mom.storeDocument("persdef.model.StoredEmpView",
                      "<PDefRow xmlns='http://xmlns.oracle.com/bc4j' Name='StoredEmpView' StaticDef='model.StoredEmpView'>"
                      + "<Properties><CustomProperties><Property Name='Label' Value='Staff'/></CustomProperties>"
                      + "</Properties></PDefRow>");
    PersDefBase pdef = (PersDefBase)mom.findPersDefObject("model.StoredEmpView", 291, null, false);
    assertTrue(pdef.getStaticDef() instanceof ViewDefImpl);
    assertEquals("model.StoredEmpView", pdef.getStaticDef().getFullName());
    assertEquals("Staff", pdef.getProperty("Label"));
  }

  @Test
  public void definitionStateFollowsTheStaticDefinition()
  {
    DeptOps ops = new DeptOps();
    ops.setFullName("model.Dept");
    assertFalse(ops.isDeprecated(null));
    // The state set on the personalized object decides at first; once it is back to Active,
    // Deprecated on the static definition makes it deprecated too.
    ops.setDefinitionState("Deprecated", null);
    assertTrue(ops.isDeprecated(null));
    ops.setDefinitionState("Active", null);
    STATIC_DEPT.setProperty("DEFINITION_STATE", "Deprecated");
    try
    {
      assertTrue(ops.isDeprecated(null));
    }
    finally
    {
      STATIC_DEPT.removeProperty("DEFINITION_STATE");
    }
    try
    {
      // State names are case-sensitive: lowercase deprecated is refused and the state stays
      // Active.
      ops.setDefinitionState("deprecated", null);
      fail("invalid state accepted");
    }
    catch (InvalidParamException ex)
    {
      assertEquals("Active", ops.getDefinitionState(null));
    }
  }

  @Test
  public void appliesItsPropertiesToATarget()
  {
    DeptOps ops = new DeptOps();
    ops.setProperty("Label", "Departments");
    DefinitionObjectTest.Def target = new DefinitionObjectTest.Def("model.Dept");
    target.setProperty("Other", "kept");
    // Only the personalized properties are copied over, and the target's own Other is kept.
    ops.applyPropertiesPersonalization(target);
    assertEquals("Departments", target.getProperty("Label"));
    assertEquals("kept", target.getProperty("Other"));
  }

  @Test
  public void raisesOneAuditRecord()
  {
    final List<LogRecord> records = new ArrayList<LogRecord>();
    Logger logger = Logger.getLogger("oracle.jbo.mom.audit");
    // Collects every record published to the audit logger; it is removed in finally so other tests
    // are not affected.
    Handler h = new Handler()
    {
      public void publish(LogRecord r)
      {
        records.add(r);
      }

      public void flush()
      {
      }

      public void close()
      {
      }
    };
    logger.addHandler(h);
    try
    {
      DeptOps ops = new DeptOps();
      ops.setFullName("model.Dept");
      assertTrue(ops.isAuditEnabled("UPDATE"));
      ops.raiseCustomAuditEvent("CUSTOM", "UPDATE", "changed");
      assertEquals(1, records.size());
      Object[] params = records.get(0).getParameters();
      // Parameter 2 holds the same name as the root element these operations use in XML, and
      // parameter 3 the full name.
      assertEquals("PDefOperationDefinitions", params[2]);
      assertEquals("model.Dept", params[3]);
    }
    finally
    {
      logger.removeHandler(h);
    }
  }

  @Test
  public void writingUpdatesTheLoadedDocumentInPlace()
  {
    DefElement root = DefinitionObjectTest.parse(
      "<PDefOperationDefinitions xmlns='http://xmlns.oracle.com/bc4j' Name='Dept'><Properties><CustomProperties>"
      + "<Property Name='Old' Value='1'/></CustomProperties></Properties><Extra/></PDefOperationDefinitions>");
    PersistableDefObject def = PersistableDefObject.createFromXML(
      2, MetaObjectManager.getSingleton(), "model.Dept", "persdef.model.Dept", root, DeptOps.class);
    def.setEditableFlag(true);
    def.removeProperty("Old");
    def.setProperty("New", "2");
    // Writes into the existing document: the unknown Extra child survives, StaticDef is added, and
    // Old is gone, leaving New as the only custom property.
    def.writeXMLContents();

    // The root's owner document is read again as a DefDocument to check what the write left in it.
    DefElement written = new DefDocument(root.getOwnerDocument()).getRootDefElement();
    assertNotNull("content the definition does not know is kept", written.findChildElement("Extra"));
    assertEquals("Dept", written.getAttribute("Name"));
    assertEquals("model.Dept", written.getAttribute("StaticDef"));
    assertEquals(Collections.singletonMap("New", "2"), DefinitionObject.staticLoadCustomProperties(written, null));
  }
}
