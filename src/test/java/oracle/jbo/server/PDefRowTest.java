/*
 * Tests personalizations (PDefRow) laid over a static entity definition: personalized and added
 * bind variables, and script operations plus expression code sources kept in a separate operations
 * overlay. Tests save and reload through MetaObjectManager, and they merge overlays into shared
 * operations, an entity cache or another overlay. The MetaObjectManager state outlives each test,
 * so every test uses its own definition name. After writing, a test removes the cached object so
 * that the next lookup must read the saved document. The overlay document's name is the definition
 * name with "Operations" appended.
 */
package oracle.jbo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import oracle.jbo.CodeSource;
import oracle.jbo.NoDefException;
import oracle.jbo.Variable;
import oracle.jbo.common.ExpressionDef;
import oracle.jbo.common.OwnerType;
import oracle.jbo.common.VariableImpl;
import oracle.jbo.mom.DifferDetails;

import org.junit.Test;

public class PDefRowTest {

    /** A static entity definition with one bind variable. */
    private static EntityDefImpl staticDef(String name) {
        // Deptno is added before resolveDefObject, so the resolved definition already declares the
        // variable that the personalization tests then personalize.
        EntityDefImpl def = new EntityDefImpl(name);
        def.ensureVariableManager().addVariable(new VariableImpl("Deptno", Integer.class));
        def.resolveDefObject();
        return def;
    }

    @Test
    public void variablesArePersonalizedAndApplied() {
        EntityDefImpl def = staticDef("model.VarDept");
        PDefRow pdef = new PDefRow(def);
        PDefVariable pVar = pdef.personalizeVariable("Deptno");
        pVar.setProperty("LABEL", "Department");
        assertSame(pVar, pdef.personalizeVariable("Deptno"));
        // Loc exists only in the personalization's own variable manager, so applyVariables is
        // checked for copying added variables as well as personalized ones.
        pdef.ensureVariableManager().addVariable(new VariableImpl("Loc", String.class));

        EntityDefImpl target = new EntityDefImpl("model.VarTarget");
        // The target starts with no variables; afterwards it must hold Deptno with the
        // personalized LABEL and also Loc.
        pdef.applyVariables(target);

        Variable deptno = target.getVariableManager().lookupVariable("Deptno");
        assertEquals("Department", ((VariableImpl)deptno).getProperty("LABEL"));
        assertNotNull(target.getVariableManager().lookupVariable("Loc"));
        // the static definition keeps its own variable as it was
        VariableImpl own = (VariableImpl)def.getVariableManager().lookupVariable("Deptno");
        assertNull(own.getProperty("LABEL"));
        // The static variable still points to its definition's manager, so applying did not move
        // it into the target.
        assertSame(def.getVariableManager(), own.getVariableManager());

        pdef.removePersonalizedVariable("Deptno");
        assertNull(pdef.lookupPersonalizedVariable("Deptno"));
        // A second removal of the same name must throw NoDefException rather than do nothing.
        try {
            pdef.removePersonalizedVariable("Deptno");
            fail();
        } catch (NoDefException e) {
            // expected: nothing personalized under that name any more
        }
        // the declared variable is merged into a personalization that has no variable manager yet
        PDefRow other = new PDefRow(def);
        // pdef is diffed against a fresh PDefRow of the same definition, so the details hold what
        // pdef added on top of it. other.ensureDifferDetails(null) gives the details object that
        // the diff is recorded into.
        other.applyDiffChildren(pdef.diffObjects(pdef, new PDefRow(def), other.ensureDifferDetails(null)), null);
        assertNotNull(other.getVariableManager().lookupVariable("Loc"));
    }

    @Test
    public void savedPersonalizationReloadsWithItsVariables() {
        EntityDefImpl def = staticDef("hr.PDept");
        // This is the only test here that registers the definition, and the only one that reloads
        // the row personalization itself by name.
        def.registerDefObject();
        PDefRow pdef = new PDefRow(def);
        pdef.personalizeVariable("Deptno").setProperty("LABEL", "Department");
        pdef.ensureVariableManager().addVariable(new VariableImpl("Loc", String.class));
        pdef.writeXMLContents();
        pdef.saveXMLContents();
        // Without dropping the cached object, findPersDefObject could return the in-memory
        // instance and the saved document would go unchecked.
        MetaObjectManager.removePersMetaObject("hr.PDept");

        PDefRow loaded = (PDefRow)MetaObjectManager.getSingleton().findPersDefObject("hr.PDept", 0, PDefRow.class, true);
        assertEquals("Department", loaded.lookupPersonalizedVariable("Deptno").getProperty("LABEL"));
        assertNotNull(loaded.getVariableManager().lookupVariable("Loc"));
    }

    @Test
    public void operationsOverlayIsSavedAndLoadedBack() {
        EntityDefImpl def = staticDef("model.OpsDept");
        PDefRow pdef = new PDefRow(def);
        // The arguments are id, method name, return type, parameter map and script body, as the
        // getMethodName and getReturnType checks below confirm.
        OperationDefinitionImpl greet = pdef.addScriptOperation("greet", "greet", "java.lang.String", null, "'hi'");
        pdef.addScriptOperation("gone", "gone", null, null, "null");
        pdef.removeOperation("gone");
        assertSame(greet, pdef.lookupOperationDefinition("greet"));
        assertNull(pdef.lookupOperationDefinition("gone"));

        new ExpressionDef(pdef, "Deptno + 10", "Shifted", null, null, OwnerType.Unknown);
        CodeSource cs = pdef.ensureCodeSource(null);
        assertEquals("PersonalizationCodeSource", cs.getName());
        assertSame(cs, pdef.ensureCodeSource(null));

        pdef.writeXMLContents();
        // Only writeXMLContents runs here, with no saveXMLContents, yet the reload below still
        // finds the overlay under the definition name plus "Operations".
        MetaObjectManager.removePersMetaObject("model.OpsDeptOperations");

        PDefComponentOperations loaded = (PDefComponentOperations)MetaObjectManager.getSingleton()
            .findPersDefObject("model.OpsDeptOperations", 291, PDefComponentOperations.class, true);
        assertEquals("greet", loaded.lookupOperationDefinition("greet").getMethodName());
        assertNull(loaded.lookupOperationDefinition("gone"));
        assertTrue(loaded.getCodeSource("PersonalizationCodeSource").getCode().contains("Deptno + 10"));

        // a new personalization of the same definition finds the saved overlay
        assertEquals("java.lang.String", new PDefRow(def).lookupOperationDefinition("greet").getReturnType());
    }

    @Test
    public void overlayIsMergedIntoSharedOperationsAndEntityCache() {
        EntityDefImpl def = staticDef("model.MergeDept");
        // base is added to the static definition's shared operations, so after the merge the
        // shared object must hold both its own and the overlay's operations.
        def.addScriptOperation("base", "base", null, null, "1");
        ComponentOperations shared = def.getComponentOperations();
        PDefRow pdef = new PDefRow(def);
        pdef.addScriptOperation("extra", "extra", null, null, "2");
        new ExpressionDef(pdef, "Deptno * 2", "Doubled", null, null, OwnerType.Unknown);

        pdef.personalizeOperations(shared);

        assertNotNull(shared.lookupOperationDefinition("base"));
        assertNotNull(shared.lookupOperationDefinition("extra"));
        CodeSourceImpl own = pdef.getComponentOperations().getCodeSource("PersonalizationCodeSource");
        CodeSourceImpl copy = shared.getCodeSource("PersonalizationCodeSource");
        assertNotSame(own, copy);
        assertTrue(copy.getCode().contains("Deptno * 2"));

        EntityCache cache = new DBTransactionImpl().findEntityCache(def);
        // The entity cache also receives its own copy of the code source, distinct from the
        // overlay's.
        pdef.getComponentOperations().personalizeEntityCache(cache);
        CodeSourceImpl cacheCopy = cache.getCodeSource("PersonalizationCodeSource");
        assertNotSame(own, cacheCopy);
        assertTrue(cacheCopy.getCode().contains("Deptno * 2"));
    }

    @Test
    public void operationAddedAfterReloadIsSavedWithTheLoadedOnes() {
        EntityDefImpl def = staticDef("model.ResaveDept");
        PDefRow first = new PDefRow(def);
        first.addScriptOperation("a", "a", null, null, "1");
        first.writeXMLContents();
        MetaObjectManager.removePersMetaObject("model.ResaveDeptOperations");
        // second starts after the cache was dropped, so it loads a from the saved overlay and
        // writes a and b together; third then sees both.
        PDefRow second = new PDefRow(def);
        second.addScriptOperation("b", "b", null, null, "2");
        second.writeXMLContents();
        MetaObjectManager.removePersMetaObject("model.ResaveDeptOperations");

        PDefRow third = new PDefRow(def);
        assertNotNull(third.lookupOperationDefinition("a"));
        assertNotNull(third.lookupOperationDefinition("b"));
    }

    /**
     * The edited copy adds operation b and changes the Calc text. Both copies use the name Calc,
     * so the diff is a change of one expression rather than an add and a remove.
     */
    private static PDefComponentOperations overlay(EntityDefImpl def, boolean edited) {
        PDefRow pdef = new PDefRow(def);
        pdef.addScriptOperation("a", "a", null, null, "1");
        if (edited)
            pdef.addScriptOperation("b", "b", null, null, "2");
        new ExpressionDef(pdef, edited ? "Deptno - 1" : "Deptno", "Calc", null, null, OwnerType.Unknown);
        return pdef.getComponentOperations();
    }

    @Test
    public void diffOfEditedCopyIsAppliedToAnotherCopy() {
        EntityDefImpl def = staticDef("model.DiffDept");
        PDefComponentOperations orig = overlay(def, false);
        PDefComponentOperations edit = overlay(def, true);
        PDefComponentOperations target = overlay(def, false);

        // The diff is taken between edit and orig, and target equals orig. Both apply steps run,
        // and the checks require the new operation b and the changed Calc text to reach target.
        DifferDetails diff = edit.diffObjects(edit, orig, target.ensureDifferDetails(null));
        target.applyDiffContents(diff, null);
        target.applyDiffChildren(diff, null);

        assertNotNull(target.lookupOperationDefinition("b"));
        assertTrue(target.getCodeSource("PersonalizationCodeSource").getCode().contains("Deptno - 1"));
    }

    @Test
    public void overlayWithEditCopyIsWrittenFromTheEditCopyOnly() {
        EntityDefImpl def = staticDef("model.EditDept");
        PDefComponentOperations holder = overlay(def, true);
        // holder holds a and b, while its editable copy holds only a. The reload keeps a and lacks
        // b, so writing used the editable copy.
        holder.setEditableObject(overlay(def, false));

        holder.writeXMLContents();
        holder.saveXMLContents();
        MetaObjectManager.removePersMetaObject("model.EditDeptOperations");

        PDefComponentOperations loaded = (PDefComponentOperations)MetaObjectManager.getSingleton()
            .findPersDefObject("model.EditDeptOperations", 291, PDefComponentOperations.class, true);
        assertNotNull(loaded.lookupOperationDefinition("a"));
        assertNull(loaded.lookupOperationDefinition("b"));
    }
}
