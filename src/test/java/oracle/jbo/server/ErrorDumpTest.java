/*
 * Checks the text that ErrorDump logs when an attribute index, an association owner or a list
 * binding goes wrong. Before each test a handler is added to ErrorDump's logger to collect every
 * message and thrown exception. Parent handlers are turned off then and restored after, so the
 * dump stays out of other output. The view, entity and association definitions are built in
 * memory. The assertions compare the dumped lines one by one, including the markers written where
 * a definition, list or end is null.
 */
package oracle.jbo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import oracle.jbo.AttributeDef;
import oracle.jbo.Key;
import oracle.jbo.common.ListBindingDef;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ErrorDumpTest {

    /**
     * One entry per log record, in the order published.
     */
    private final List<String> mLines = new ArrayList<String>();
    private final List<Throwable> mThrown = new ArrayList<Throwable>();
    private final Handler mHandler = new Handler() {
        public void publish(LogRecord record) {
            mLines.add(record.getMessage());
            // Only records that carry an exception add to mThrown.
            if (record.getThrown() != null)
                mThrown.add(record.getThrown());
        }
        public void flush() {
        }
        public void close() {
        }
    };

    @Before
    public void capture() {
        ErrorDump.mErrorDumpLogger.addHandler(mHandler);
        ErrorDump.mErrorDumpLogger.setUseParentHandlers(false);
    }

    @After
    public void release() {
        ErrorDump.mErrorDumpLogger.removeHandler(mHandler);
        ErrorDump.mErrorDumpLogger.setUseParentHandlers(true);
    }

    /**
     * Empno is a persistent attribute. DeptVA is a row-set attribute backed by a view accessor of
     * the same name, and the definition also has one list binding.
     */
    private static ViewDefImpl empViewDef() {
        ViewDefImpl def = new ViewDefImpl("model.EmpView");
        def.addAttributeDef(new ViewAttributeDefImpl("Empno", 0, AttributeDef.ATTR_PERSISTENT, Integer.class, null));
        def.addAttributeDef(new ViewAttributeDefImpl("DeptVA", 1, AttributeDef.ATTR_ROWSET, null, null));
        def.addViewAccessorDef(new ViewAccessorDef("DeptVA", "model.DeptView"));
        def.addListBindingDef(new ListBindingDef("LOV_Deptno"));
        return def;
    }

    @Test
    public void dumpsViewObjectAndDefsForInvalidAttrIndex() {
        ViewDefImpl def = empViewDef();
        ViewObjectImpl vo = new ViewObjectImpl("AppModule.EmpView1", def, false);
        Throwable th = new ArrayIndexOutOfBoundsException(5);

        // No row definition is passed, which the dump reports as "Row def is null".
        ErrorDump.dumpExceptionForInvalidAttrIndex(vo, def, null, th, 5);

        // The same attribute lines appear twice: first for the view object's definition, then for
        // the component definition, which here is the same definition.
        List<String> defLines = Arrays.asList(
            "    (Attr def arr length: 2)",
            "    Attr[0]: Empno, index = 0, kind = 0, isViewAccessor = false",
            "    Attr[1]: DeptVA, index = 1, kind = 7, isViewAccessor = true");
        List<String> expected = new ArrayList<String>(Arrays.asList(
            "#%#% Diagnostic dump for invalid attr index", "  Stacktrace", "", "--", "Attribute index: 5",
            "  ViewObject: EmpView1, fullName = AppModule.EmpView1, isShared = false",
            "  ViewObject def: model.EmpView", "  ViewObject attrDefs"));
        expected.addAll(defLines);
        expected.addAll(Arrays.asList("  ViewObject view accessors", "    (VA def list size: 1)",
            "    ViewAcc[0]: DeptVA", "  ViewObject list bindings", "    (LB def list size: 1)",
            "    ListBinding[0]: LOV_Deptno", "  --", "  Comp def: model.EmpView", "  Comp def attrDefs"));
        expected.addAll(defLines);
        expected.addAll(Arrays.asList("  Comp view accessors", "    (VA def list size: 1)", "    ViewAcc[0]: DeptVA",
            "  Comp def list bindings", "    (LB def list size: 1)", "    ListBinding[0]: LOV_Deptno", "  --",
            "  Row def is null", "  --", "  Comp def's pdef is null"));
        assertEquals(expected, mLines);
        // th is attached to exactly one record.
        assertEquals(Arrays.asList(th), mThrown);
    }

    @Test
    public void rowDefSameAsCompDefAndPersDefAreReported() {
        ViewDefImpl def = empViewDef();
        // Once a PDefRow exists for def, the dump reports it as def's pdef, with the extra list
        // binding added here.
        PDefRow pdef = new PDefRow(def);
        pdef.addListBindingDef(new ListBindingDef("LOV_Pers"));

        // no comp def given: the view object's own def is used
        ErrorDump.dumpStruct(0, true, new ViewObjectImpl("AppModule.EmpView1", def, true), null, def);

        int same = mLines.indexOf("Row def is same as comp def");
        assertTrue(same > 0);
        // These lines come last and are unindented at level 0: the pdef has no attributes and no
        // view accessors, but one list binding.
        assertEquals(Arrays.asList("--", "Comp pdef's attrDefs", "Attr def arr is null", "Comp pdef's view accessors",
                                   "VA def list is null", "Comp pdef's list bindings", "(LB def list size: 1)",
                                   "ListBinding[0]: LOV_Pers"), mLines.subList(same + 1, mLines.size()));
        assertTrue(mLines.contains("Comp def: model.EmpView"));
    }

    @Test
    public void dumpsAssociationEndsForInvalidOwner() {
        EntityDefImpl dept = new EntityDefImpl("model.Dept");
        AttributeDefImpl deptDeptno = new AttributeDefImpl("Deptno", 0, AttributeDef.ATTR_PERSISTENT, Integer.class);
        dept.addAttributeDef(deptDeptno);
        EntityDefImpl emp = new EntityDefImpl("model.Emp");
        AttributeDefImpl empDeptno = new AttributeDefImpl("Deptno", 0, AttributeDef.ATTR_PERSISTENT, Integer.class);
        emp.addAttributeDef(empDeptno);
        // The association joins Dept and Emp, each end keyed on its Deptno attribute.
        Association assoc = new Association("model.EmpDeptFk",
                                            new AssociationEnd("Dept", dept, new AttributeDefImpl[] {deptDeptno}),
                                            new AssociationEnd("Emp", emp, new AttributeDefImpl[] {empDeptno}));
        // The accessor Dept1 sits on Emp, with end name Emp and other end Dept. So the dump prints
        // Emp as the source end and Dept as the destination end.
        AssociationDefImpl accessor =
            new AssociationDefImpl("Dept1", 1, AttributeDef.ATTR_ASSOCIATED_ROW, assoc, "Emp", "Dept");
        emp.addAttributeDef(accessor);
        // An entity with key 7839 in the cache of a new transaction for the emp definition.
        EntityImpl eo = new EntityImpl(new DBTransactionImpl().findEntityCache(emp), new Key(new Object[] {7839}));
        Throwable th = new IllegalStateException("owner");

        ErrorDump.dumpExceptionForInvalidOwner(eo, accessor, th);

        assertEquals(Arrays.asList("#%#% Diagnostic dump for invalid owner", "  Stacktrace", "", "--",
                                   "AssociationDefImpl: Dept1", "  Association: model.EmpDeptFk", "  EndName: Emp",
                                   "  OtherEndName: Dept", "  Source end: Emp", "    Owner: model.Emp",
                                   "    (Attr def size: 1)", "      Attr 0: Deptno", "  Destination end: Dept",
                                   "    Owner: model.Dept", "    (Attr def size: 1)", "      Attr 0: Deptno",
                                   "  EntityImpl: oracle.jbo.server.EntityImpl, key = [7839]",
                                   "  Entity def: model.Emp", "  EntityImpl (cache) attrDefs",
                                   "    (Attr def arr length: 2)"),
                     mLines.subList(0, 20));
        // The entity's row definition is its own entity definition, so the same-as-comp-def line
        // appears.
        assertTrue(mLines.contains("  Row def is same as comp def"));
    }

    @Test
    public void unresolvedEndsAndMissingThrowableAreReported() {
        EntityDefImpl emp = new EntityDefImpl("model.Emp");
        // This end has no key attributes, and there is no destination end.
        Association assoc = new Association("model.EmpDeptFk", new AssociationEnd("Emp", emp, null), null);
        AssociationDefImpl accessor =
            new AssociationDefImpl("Dept1", 0, AttributeDef.ATTR_ASSOCIATED_ROW, assoc, "Emp", "Dept");
        EntityImpl eo = new EntityImpl(new DBTransactionImpl().findEntityCache(emp), null);

        ErrorDump.dumpExceptionForInvalidOwner(eo, accessor, null);

        // A null throwable turns the empty line after the Stacktrace header into "Throwable is
        // null".
        assertEquals("Throwable is null", mLines.get(2));
        assertTrue(mLines.containsAll(Arrays.asList("    Attr defs is null", "  Destination end is null",
                                                    "    LB def list is null")));
    }

    @Test
    public void dumpsListBindingCaughtNoDef() {
        ErrorDump.dumpCatchNDEForListBinding("No def for LOV", new ListBindingDef("LOV_Deptno"),
                                             new ViewAccessorDef("DeptVA", "model.DeptView"));
        // The message is prefixed with "-- ", followed by the names of the list binding and the
        // view accessor.
        assertEquals(Arrays.asList("-- No def for LOV", "List binding: LOV_Deptno", "View accessor: DeptVA"), mLines);
    }
}
