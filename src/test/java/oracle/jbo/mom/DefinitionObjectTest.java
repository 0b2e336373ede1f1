/*
 * Exercises definition objects: loading custom and namespace-based properties and property sets
 * from XML, keeping the Extends chain between definitions, and nesting update-check suppression.
 * Cycles in the chain are refused when set directly, when loading XML and when resolving stored
 * documents. Def is a named definition with no further behavior, and parse turns an XML string
 * into its root element for the loaders.
 */
package oracle.jbo.mom;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import oracle.jbo.InvalidOperException;
import oracle.jbo.mom.xml.DefDocument;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.server.MetaObjectManager;
import oracle.jbo.server.ViewDefImpl;

import org.junit.Test;

public class DefinitionObjectTest
{
  /**
   * Minimal concrete definition that only sets its full name; PersDefBaseTest reuses it.
   */
  static class Def extends DefinitionObject
  {
    Def(String fullName)
    {
      setFullName(fullName);
    }
  }

  static DefElement parse(String xml)
  {
    return DefDocument.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getRootDefElement();
  }

  @Test
  public void loadsCustomSchemaPropertiesAndPropertySets()
  {
    // A factory is registered for urn:test:props only, so x: elements load as properties while y:
    // elements, whose namespace has no factory, are skipped.
    PropertyDefFactoryManager.getInstance().register("urn:test:props", new PropertyDefFactory()
    {
      public PropertyDef createPropertyDef(DefElement propElem)
      {
        return new PropertyDefImpl();
      }
    });
    DefElement root = parse(
      "<Def xmlns='http://xmlns.oracle.com/bc4j' xmlns:x='urn:test:props' xmlns:y='urn:test:other'>"
      + "<Properties><CustomProperties>"
      + "<Property Name='Label' Value='Dept'/>"
      + "<Property Name='Tip' ResId='DEPT_TIP'/>"
      + "<Property Name='Width' Value='5'><TransientExpression><![CDATA[ 10 * 2 ]]></TransientExpression></Property>"
      + "</CustomProperties><SchemaBasedProperties>"
      + "<x:Color Value='red'/><x:Size>  XL </x:Size><y:Skipped Value='no'/>"
      + "</SchemaBasedProperties></Properties>"
      + "<PropertySets><Set Name='Main'/><Set Name='Extra'/><Set Name='Main'/></PropertySets></Def>");
    Def def = new Def("model.Dept");
    def.loadProperties(root);

    assertEquals("Dept", def.getProperty("Label"));
    // A property with only ResId is stored under its name plus the _ResId suffix, and the plain
    // name stays unset.
    assertEquals("DEPT_TIP", def.getProperty("Tip_ResId"));
    assertNull(def.getProperty("Tip"));
    // A TransientExpression child replaces the Value attribute with its trimmed text, and the same
    // text is kept in the expression map under the property name.
    assertEquals("10 * 2", def.getProperty("Width"));
    assertEquals("10 * 2", ((Map)def.getProperty(DefinitionObject.PROPERTY_EXPRMAP)).get("Width"));
    assertEquals("red", def.getProperty("Color"));
    // Element text is trimmed, so '  XL ' becomes 'XL'.
    assertEquals("XL", def.getProperty("Size"));
    assertNull("no factory for that namespace", def.getProperty("Skipped"));
    // Sets are listed as Main, Extra, Main; the repeated Main moves to the end, giving Extra,
    // Main, and the single-name getter returns the first entry.
    assertEquals("a repeated name moves to the end", "Extra", def.getPropertySetName());
    assertEquals(Arrays.asList("Extra", "Main"), def.getPropertySetNames());

    // With no DEFINITION_STATE property the state reads Active; setting the property to Deprecated
    // makes isDeprecated true.
    assertEquals("Active", def.getDefinitionState(null));
    assertFalse(def.isDeprecated(null));
    def.setProperty("DEFINITION_STATE", "Deprecated");
    assertTrue(def.isDeprecated(null));
  }

  @Test
  public void staticLoadCustomPropertiesCreatesMapOnlyWhenFound()
  {
    // Without a CustomProperties element null is returned and no map is made; with one, the given
    // map is filled and returned itself.
    assertNull(DefinitionObject.staticLoadCustomProperties(parse("<Def><Properties/></Def>"), null));
    Map given = new HashMap();
    assertSame(given, DefinitionObject.staticLoadCustomProperties(
      parse("<Def><Properties><CustomProperties><Property Name='A' Value='1'/></CustomProperties></Properties></Def>"),
      given));
    assertEquals("1", given.get("A"));
  }

  @Test
  public void keepsTheExtendsChainAndRefusesCycles()
  {
    Def base = new Def("model.Base");
    Def a = new Def("a.Emp");
    Def b = new Def("b.Emp");
    Def sub = new Def("a.SubEmp");
    a.setBaseDefObject(base);
    b.setBaseDefObject(base);
    sub.setBaseDefObject(a);

    assertSame(base, sub.getRootBaseDefObject());
    assertTrue(sub.isSubtypeOf("model.Base"));
    assertFalse(sub.isSubtypeOf("a.SubEmp"));
    assertTrue(base.isBaseDefFor(sub));
    // Only a and b extend base directly, but the full list also reaches sub through a, in the
    // order a, b, sub.
    assertEquals(Arrays.asList(a, b, sub), base.getAllExtendedDefObjects());

    // a reloaded definition with the same full name replaces the old one
    Def a2 = new Def("a.Emp");
    // a2 has a's full name, so it replaces a in base's list, and the new entry goes after b.
    a2.setBaseDefObject(base);
    assertEquals(Arrays.asList(b, a2), base.getExtendedDefObjects());

    try
    {
      // base would extend sub, which already reaches base through a; the error carries the short
      // names Base and SubEmp.
      base.setBaseDefObject(sub);
      fail("cycle accepted");
    }
    catch (InvalidOperException ex)
    {
      assertEquals("26004", ex.getErrorCode());
      assertEquals(Arrays.asList("Base", "SubEmp"), Arrays.asList(ex.getErrorParameters()));
    }

    // Removing sub detaches it from its base a, which is then left with no extended definitions.
    sub.objectRemoved();
    assertFalse(a.hasExtendedDefObjects());
  }

  @Test
  public void loadingSetsTheBaseNamedByExtends()
  {
    ViewDefImpl base = new ViewDefImpl("base.LoadedEmpView");
    // Registered first so that loading emp can find the definition named in its Extends attribute.
    base.registerDefObject();
    ViewDefImpl emp = new ViewDefImpl("model.LoadedEmpView");
    emp.loadXMLContents(parse("<ViewObject xmlns='http://xmlns.oracle.com/bc4j' Name='LoadedEmpView'"
                              + " Extends='base.LoadedEmpView'/>"), "model.LoadedEmpView");
    assertSame(base, emp.getBaseDefObject());
    emp.registerDefObject();
    try
    {
      // Reloading base to extend emp would close a loop, so it is refused with the same code.
      base.loadXMLContents(parse("<ViewObject xmlns='http://xmlns.oracle.com/bc4j' Name='LoadedEmpView'"
                                 + " Extends='model.LoadedEmpView'/>"), "base.LoadedEmpView");
      fail("cycle accepted");
    }
    catch (InvalidOperException ex)
    {
      assertEquals("26004", ex.getErrorCode());
    }
  }

  @Test
  public void documentsThatExtendEachOtherAreRefused()
  {
    DefinitionManager mgr = MetaObjectManager.getSingleton();
    String vo = "<ViewObject xmlns='http://xmlns.oracle.com/bc4j' Name='%s'%s/>";
    // A and B name each other in Extends, while C extends D, which extends nothing.
    mgr.storeDocument("cyc.A", String.format(vo, "A", " Extends='cyc.B'"));
    mgr.storeDocument("cyc.B", String.format(vo, "B", " Extends='cyc.A'"));
    mgr.storeDocument("cyc.C", String.format(vo, "C", " Extends='cyc.D'"));
    mgr.storeDocument("cyc.D", String.format(vo, "D", ""));
    // Tried twice so that a second lookup of A fails the same way as the first.
    for (int i = 0; i < 2; i++)
    {
      try
      {
        MetaObjectManager.findMetaObject("cyc.A", 0, null, false);
        fail("cycle accepted");
      }
      catch (InvalidOperException ex)
      {
        assertEquals("26004", ex.getErrorCode());
      }
    }
    // The acyclic pair still loads, and C's base is the same object findMetaObject returns for D.
    DefinitionObject c = (DefinitionObject)MetaObjectManager.findMetaObject("cyc.C", 0, null, false);
    assertSame(MetaObjectManager.findMetaObject("cyc.D", 0, null, false), c.getBaseDefObject());
  }

  @Test
  public void updateChecksNest()
  {
    Def def = new Def("model.Dept");
    // Suppression is counted: two suppressions need two enables before checks resume, and an extra
    // enable does not push the count below zero, so one later suppress suppresses again.
    def.suppressUpdateCheck();
    def.suppressUpdateCheck();
    def.enableUpdateCheck();
    assertTrue(def.isSuppressUpdateCheck());
    def.enableUpdateCheck();
    def.enableUpdateCheck();
    assertFalse(def.isSuppressUpdateCheck());
    def.suppressUpdateCheck();
    assertTrue("the counter does not go below zero", def.isSuppressUpdateCheck());
  }
}
