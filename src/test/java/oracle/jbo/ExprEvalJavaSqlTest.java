/*
 * Tests Java-style and SQL-style expressions evaluated through ExprEval against TestRows proxies.
 * The Java-style tests cover operator precedence, numeric typing and how null operands behave. The
 * SQL-style tests cover predicates under three-valued logic, where a null result stands for
 * unknown. The file also checks bind values supplied by the row's structure definition, aggregates
 * over a row set, name resolution through getRowVal and setRowVal, and syntax error messages with
 * their line and column. Most SQL cases read the shared EMP row, whose definition supplies :dept =
 * 10.
 */
package oracle.jbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import oracle.jbo.expr.JIEvalException;
import oracle.jbo.expr.JISyntaxError;

import org.junit.Test;

/**
 * Java-style and SQL-style expressions evaluated through ExprEval.
 */
public class ExprEvalJavaSqlTest {
  /**
   * A shared row that is only read. Comm is null so the null rules can be exercised, and the
   * structure definition answers the bind :dept with 10.
   */
  private static final Row EMP = TestRows.row(TestRows.bindDef("dept", 10), "Sal", 1500, "Comm", null,
                                              "DeptNo", 10, "Job", "SALESMAN", "Ename", "Ward");

  private static Object java(String expr, Row row) {
    return new ExprEval(expr, ExprEval.EXPR_STYLE_JAVA).evaluateForRow(row);
  }

  /**
   * Every SQL case is evaluated against EMP.
   */
  private static Object sql(String expr) {
    return new ExprEval(expr, ExprEval.EXPR_STYLE_SQL).evaluateForRow(EMP);
  }

  @Test
  public void javaExpressionForRow() {
    Row row = TestRows.row(null, "Sal", 100, "Comm", null);
    // Comm is null, so the conditional adds 0: 100 * 12 + 0 = 1200.
    assertEquals(1200, java("Sal * 12 + (Comm == null ? 0 : Comm)", row));

    ExprEval bad = new ExprEval("Sal * ", ExprEval.EXPR_STYLE_JAVA);
    JISyntaxError first = null;
    try {
      bad.evaluateForRow(row);
      fail();
    } catch (JISyntaxError e) {
      first = e;
    }
    try {
      bad.evaluateForRow(row);
      fail();
    } catch (JISyntaxError e) {
      // The second evaluation rethrows the very same exception instance, so a syntax failure is
      // kept rather than parsed again.
      assertSame(first, e);
    }
  }

  @Test
  public void sqlPredicateWithBindValue() {
    // The leading WHERE keyword is accepted. For EMP, 1500 > 1000 and DeptNo 10 = :dept 10, so the
    // result is TRUE.
    String where = " WHERE Sal > 1000 AND DeptNo = :dept";
    ExprEval eval = new ExprEval(where, ExprEval.EXPR_STYLE_SQL);
    assertEquals(Boolean.TRUE, eval.evaluateForRow(EMP));
    // With Sal = 900 the first comparison fails, so the result is FALSE.
    assertEquals(Boolean.FALSE, eval.evaluateForRow(TestRows.row(TestRows.bindDef("dept", 10), "Sal", 900, "DeptNo", 10)));
    try {
      // This row has no structure definition to supply :dept. Evaluation fails with error code
      // 25077, and the message names the bind.
      eval.evaluateForRow(TestRows.row(null, "Sal", 1500, "DeptNo", 10));
      fail();
    } catch (JIEvalException e) {
      assertEquals("25077", e.getErrorCode());
      assertTrue(e.getMessage(), e.getMessage().contains(":dept"));
    }
  }

  @Test
  public void aggregatesOverRowSet() {
    // Three rows with Sal 100, 200 and 300.
    RowSet emps = TestRows.rowSet(TestRows.row(null, "Sal", 100), TestRows.row(null, "Sal", 200),
                                  TestRows.row(null, "Sal", 300));
    Row dept = TestRows.row(null, "Emps", emps);
    // Sum is 600 and count is 3. The average comes back as a double, 200.0.
    assertEquals(600, java("Emps.sum(Sal)", dept));
    assertEquals(3, java("Emps.count(Sal)", dept));
    assertEquals(200.0, java("Emps.avg(Sal)", dept));
    // Each aggregate also leaves its result in the row set's variable manager under _aggval_
    // followed by its name. The proxy returns the same manager on every call, so these values can
    // be read back here.
    VariableValueManager vars = emps.ensureVariableManager();
    assertEquals(600, vars.getVariableValue("_aggval_sum"));
    assertEquals(3, vars.getVariableValue("_aggval_count"));
    assertEquals(200.0, vars.getVariableValue("_aggval_avg"));
    try {
      // The aggregate methods take exactly one argument, and a second one is reported as a syntax
      // error.
      java("Emps.sum(Sal, Sal)", dept);
      fail();
    } catch (JISyntaxError e) {
      assertEquals("Number of parameter for method sum on a RowSet is not 1", e.getMessage());
    }
  }

  @Test
  public void rowValuesByName() {
    StructureDef def = TestRows.bindDef("dept", 20);
    Row row = TestRows.row(def, "Sal", 100);
    // getRowVal resolves an attribute name, the reserved names struct, source and
    // effectiveDateMode, and a name starting with a colon as a bind value from the structure
    // definition.
    assertEquals(100, ExprEval.getRowVal(row, "Sal"));
    assertSame(def, ExprEval.getRowVal(row, "struct"));
    assertSame(row, ExprEval.getRowVal(row, "source"));
    assertEquals(20, ExprEval.getRowVal(row, ":dept"));
    assertEquals(0, ExprEval.getRowVal(row, "effectiveDateMode"));
    // setRowVal writes by the same rules: to the attribute, to the row's effective date mode, or
    // to the definition's bind value.
    ExprEval.setRowVal(row, "Sal", 2000);
    ExprEval.setRowVal(row, "effectiveDateMode", 3);
    ExprEval.setRowVal(row, ":dept", 30);
    assertEquals(30, ExprEval.getRowVal(row, ":dept"));
    assertEquals(2000, row.getAttribute(0));
    assertEquals(3, row.getEffectiveDateMode());
    // Java-style assignment goes the same way
    assertEquals(7, java("Sal = 7", row));
    assertEquals(7, row.getAttribute(0));
  }

  @Test
  public void javaOperatorRules() {
    Row row = TestRows.row(null, "Comm", null, "Ename", "Ward", "Sal", 1500);
    // Precedence follows Java: 4 % 3 = 1, so 1 + 6 - 1 = 6.
    assertEquals(6, java("1 + 2 * 3 - 4 % 3", row));
    assertEquals(-9, java("-(1 + 2) * 3", row));
    // Integer operands divide as integers (7 / 2 = 3), while a double operand gives 3.5.
    assertEquals(3, java("7 / 2", row));
    assertEquals(3.5, java("7 / 2.0", row));
    assertEquals(30L, java("10L * 3", row));
    // 3000000000 does not fit in an int, so the literal and the sum are long.
    assertEquals(3000000000L, java("3000000000 + 0", row));
    // Concatenation runs left to right: "n" + 1 gives "n1", and adding 2 gives "n12".
    assertEquals("n12", java("\"n\" + 1 + 2", row));
    // A null operand counts as 0 in addition (null + 1 = 1) but makes a multiplication null.
    assertEquals(1, java("Comm + 1", row));
    assertNull(java("Comm * 2", row));
    assertEquals(Boolean.TRUE, java("Comm == null && !(Sal < 1000)", row));
    assertEquals(Boolean.TRUE, java("Sal == 1500.0", row));
    // The || short-circuits, so 1 / 0 is never evaluated. The conditional on the next line
    // likewise evaluates only the branch it picks.
    assertEquals(Boolean.TRUE, java("Sal > 1000 || 1 / 0 == 0", row));
    assertEquals(1, java("true ? 1 : 1 / 0", row));
    assertEquals("WARD", java("Ename.toUpperCase()", row));
    assertEquals("a\"b", java("\"a\\\"b\"", row));
    // Each of these must raise JIEvalException: division by zero, arithmetic or comparison between
    // a String and a number, a method call on null, and a non-boolean condition.
    String[] failing = { "1 / 0", "Ename - 1", "Ename > 1", "Comm.length()", "1 + true ? 1 : 2" };
    for (String expr : failing) {
      try {
        java(expr, row);
        fail(expr);
      } catch (JIEvalException e) {
        // expected
      }
    }
  }

  @Test
  public void sqlPredicates() {
    // A null expected value means the SQL result is unknown. Examples are comparing with NULL, NOT
    // IN over a list that holds NULL, and AND or NOT over an unknown operand. OR with a true side
    // is still true, and AND with a false side is still false. LIKE is case-sensitive, so 's%'
    // does not match SALESMAN.
    Object[][] cases = {
      { "Job LIKE 'SAL%'", true }, { "Job like 's%'", false }, { "Job NOT LIKE 'S_LES%'", false },
      { "'a_c' LIKE 'a\\_%' ESCAPE '\\'", true }, { "'abc' LIKE 'a\\_%' ESCAPE '\\'", false },
      { "DeptNo IN (20, 10)", true }, { "DeptNo not in (20, 30)", true }, { "DeptNo NOT IN (20, NULL)", null },
      { "Sal BETWEEN 1000 AND 2000", true }, { "Sal NOT BETWEEN 1000 AND 2000", false },
      { "Comm IS NULL", true }, { "Comm IS NOT NULL", false }, { "Comm = NULL", null },
      { "Comm > 1 OR Sal > 1", true }, { "Comm > 1 AND Sal > 1", null }, { "Comm > 1 AND Sal < 1", false },
      { "NOT (Comm > 1)", null }, { "NOT Sal <> 1500", true }, { "Sal ^= 1500 OR Sal != 1500", false },
      { "Ename || '''s' = 'Ward''s'", true }, { "UPPER(Ename) = 'WARD' AND LOWER(Job) = 'salesman'", true },
      { "Sal * 2 - 1000 / 4 = 2750", true }, { "Sal + Comm IS NULL", true }, { "\"Sal\" >= '1500'", true },
      { "Sal / 4 = 375.0", true }, { "-Sal < 0\nAND DeptNo = 10", true },
    };
    for (Object[] c : cases) {
      assertEquals((String) c[0], c[1], sql((String) c[0]));
    }
    // SQL arithmetic on a decimal literal yields BigDecimal: 1.5 - 1 = 0.5.
    assertEquals(new BigDecimal("0.5"), sql("1.5 - 1"));
  }

  @Test
  public void syntaxErrors() {
    // Positions are 1-based. In "a + b c" the stray c is at column 7. In SQL "Sal == 5" the error
    // falls on the second '=', column 6, since SQL compares with a single '='.
    Object[][] cases = {
      { ExprEval.EXPR_STYLE_JAVA, "a + b c", "Unexpected token 'c' at line 1, column 7" },
      { ExprEval.EXPR_STYLE_JAVA, "a +\n  * b", "Unexpected token '*' at line 2, column 3" },
      { ExprEval.EXPR_STYLE_JAVA, "(a + b", "Unexpected end of expression at line 1, column 7" },
      { ExprEval.EXPR_STYLE_JAVA, "1 = 2", "Unexpected token '=' at line 1, column 3" },
      { ExprEval.EXPR_STYLE_JAVA, "\"abc", "Unterminated literal at line 1, column 1" },
      { ExprEval.EXPR_STYLE_SQL, "Sal >", "Unexpected end of expression at line 1, column 6" },
      { ExprEval.EXPR_STYLE_SQL, "Sal IS 5", "Unexpected token '5' at line 1, column 8" },
      { ExprEval.EXPR_STYLE_SQL, "Sal NOT = 5", "Unexpected token '=' at line 1, column 9" },
      { ExprEval.EXPR_STYLE_SQL, "Sal == 5", "Unexpected token '=' at line 1, column 6" },
      { ExprEval.EXPR_STYLE_SQL, "Job IN ()", "Unexpected token ')' at line 1, column 9" },
    };
    for (Object[] c : cases) {
      try {
        // getParsedExpr parses without evaluating, so only the syntax is checked.
        new ExprEval((String) c[1], (Integer) c[0]).getParsedExpr();
        fail((String) c[1]);
      } catch (JISyntaxError e) {
        assertEquals(c[2], e.getMessage());
      }
    }
    // An expression that is only blanks evaluates to null rather than failing.
    assertNull(new ExprEval("  ", ExprEval.EXPR_STYLE_JAVA).evaluateForRow(EMP));
    ExprEval trailing = new ExprEval("Sal Sal", ExprEval.EXPR_STYLE_JAVA);
    // Run twice so the repeated evaluation must report the same message.
    for (int i = 0; i < 2; i++) {
      try {
        trailing.evaluateForRow(EMP);
        fail();
      } catch (JISyntaxError e) {
        assertEquals("Unexpected token 'Sal' at line 1, column 5", e.getMessage());
      }
    }
  }
}
