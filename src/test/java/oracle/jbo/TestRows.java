/*
 * Builds rows, structure definitions and row sets as java.lang.reflect.Proxy objects for the
 * expression tests. Each proxy's handler answers a fixed set of method names and throws
 * UnsupportedOperationException for any other, so a test fails if the code under test calls
 * anything else. Row values, bind values and the effective date mode live in arrays and lists
 * captured by the handlers. Writes made through the proxies are therefore seen by later reads on
 * the same object.
 */
package oracle.jbo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import oracle.jbo.common.VariableValueManagerImpl;

/**
 * Minimal caller-side rows and row sets for the expression tests, built as dynamic proxies.
 */
class TestRows {
  /** A row with the given names and values; extra interfaces are answered like the row. */
  static Row row(StructureDef def, Object... namesAndValues) {
    // Delegates with no extra interfaces.
    return row(def, new Class[0], namesAndValues);
  }

  static Row row(final StructureDef def, Class[] extra, Object... namesAndValues) {
    // Arguments alternate name, value, so an odd count throws ArrayIndexOutOfBoundsException.
    final List<Object> names = new ArrayList<Object>();
    final List<Object> values = new ArrayList<Object>();
    for (int i = 0; i < namesAndValues.length; i += 2) {
      names.add(namesAndValues[i]);
      values.add(namesAndValues[i + 1]);
    }
    // A one-element array lets the handler change the effective date mode, which starts at 0.
    final int[] dateMode = { 0 };
    // Row comes first and the extra interfaces follow. Calls on any of them go through the same
    // switch by method name.
    Class[] ifaces = new Class[extra.length + 1];
    ifaces[0] = Row.class;
    System.arraycopy(extra, 0, ifaces, 1, extra.length);
    return (Row) Proxy.newProxyInstance(TestRows.class.getClassLoader(), ifaces, (p, m, a) -> {
      switch (m.getName()) {
        case "getAttributeIndexOf":
          // An unknown name gives -1, and getAttribute with that index throws.
          return names.indexOf(a[0]);
        case "getAttribute":
          return values.get((Integer) a[0]);
        case "setAttribute":
          values.set((Integer) a[0], a[1]);
          return null;
        case "getExprVarVal":
          // Delegates to ExprEval.getRowVal with the proxy itself, so names resolve by the same
          // rules the tests check.
          return ExprEval.getRowVal((Row) p, (String) a[0]);
        case "getStructureDef":
          return def;
        case "getEffectiveDateMode":
          return dateMode[0];
        case "setEffectiveDateMode":
          dateMode[0] = (Integer) a[0];
          return null;
        case "hashCode":
          // Identity-based hash and equality keep assertSame and map lookups working on proxies.
          return System.identityHashCode(p);
        case "equals":
          return p == a[0];
        case "toString":
          return "Row" + values;
        default:
          throw new UnsupportedOperationException(m.getName());
      }
    });
  }

  /** A structure definition that supplies the given row-match bind values. */
  static StructureDef bindDef(final Object... namesAndValues) {
    return (StructureDef) Proxy.newProxyInstance(TestRows.class.getClassLoader(),
      new Class[] { StructureDef.class, RowMatchBindValueSupplier.class }, (p, m, a) -> {
        if (m.getName().equals("getRowMatchBindValue")) {
          // The bind name is the second argument. A name not in the list yields null.
          int i = Arrays.asList(namesAndValues).indexOf(a[1]);
          return i < 0 ? null : namesAndValues[i + 1];
        }
        if (m.getName().equals("setRowMatchBindValue")) {
          // Replaces the value after the matching name in the captured varargs array, so later
          // getRowMatchBindValue calls return it.
          namesAndValues[Arrays.asList(namesAndValues).indexOf(a[1]) + 1] = a[2];
          return null;
        }
        if (m.getName().equals("toString")) {
          return "BindDef";
        }
        throw new UnsupportedOperationException(m.getName());
      });
  }

  /** A row set over the rows, with its own variable manager. */
  static RowSet rowSet(final Row... rows) {
    // The variable manager is created on the first ensureVariableManager call and then reused, so
    // aggregate results can be read back.
    final VariableValueManager[] mgr = { null };
    return (RowSet) Proxy.newProxyInstance(TestRows.class.getClassLoader(), new Class[] { RowSet.class }, (p, m, a) -> {
      switch (m.getName()) {
        case "createRowSetIterator":
          // Each createRowSetIterator starts a fresh pass over the rows, and next returns null
          // once they run out.
          final Iterator<Row> it = Arrays.asList(rows).iterator();
          return Proxy.newProxyInstance(TestRows.class.getClassLoader(), new Class[] { RowSetIterator.class },
                                        (p2, m2, a2) -> {
              if (m2.getName().equals("next")) {
                return it.hasNext() ? it.next() : null;
              }
              if (m2.getName().equals("closeRowSetIterator")) {
                return null;
              }
              throw new UnsupportedOperationException(m2.getName());
            });
        case "ensureVariableManager":
          if (mgr[0] == null) {
            mgr[0] = new VariableValueManagerImpl(null, null);
          }
          return mgr[0];
        case "toString":
          return "RowSet";
        default:
          throw new UnsupportedOperationException(m.getName());
      }
    });
  }
}
