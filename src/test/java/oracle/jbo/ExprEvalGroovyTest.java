/*
 * Tests Groovy-style expression evaluation through ExprEval. The areas covered are script caching,
 * evaluation for a row with override values and assignment, the reserved names a script can read,
 * source hints that skip running a script, and calling methods a script defines. The parse, cache
 * and execute counters on ExprEval are static and shared by every test. Each test therefore reads
 * them just before acting and asserts only the change. Rows come from the TestRows proxies, so
 * attribute reads and writes go through those proxies' value lists.
 */
package oracle.jbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import groovy.lang.MissingMethodException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.adf.share.ADFContext;
import oracle.adf.share.logging.UserLevelADFLogger;
import oracle.jbo.common.ExpressionDef;

import org.junit.Test;

/**
 * Groovy expressions and script methods evaluated through ExprEval.
 */
public class ExprEvalGroovyTest {
  /**
   * Builds a fresh ExprEval on every call, so any caching the tests observe has to come from
   * ExprEval's shared state rather than from this instance.
   */
  private static Object groovy(String expr, Row row) {
    return new ExprEval(expr, ExprEval.EXPR_STYLE_GROOVY).evaluateForRow(row);
  }

  @Test
  public void evaluateWithSupplierCachesScript() {
    Map<String, Object> vals = new HashMap<String, Object>();
    vals.put("a", 1);
    vals.put("b", 2);
    ExprValueSupplier sup = vals::get;
    // This expression text appears nowhere else in these tests, so its first evaluation is
    // expected to parse once and to miss the cache.
    ExprEval eval = new ExprEval("a + b /* cache */", ExprEval.EXPR_STYLE_GROOVY);
    // The counters are global, so baselines are taken right before the call and only the
    // increments are asserted.
    long parses = ExprEval.getParseCount();
    long misses = ExprEval.getCacheMissCount();
    // The supplier reads the map on each lookup, so a = 1 and b = 2 give 3.
    assertEquals(3, eval.evaluate(sup));
    assertEquals(parses + 1, ExprEval.getParseCount());
    assertEquals(misses + 1, ExprEval.getCacheMissCount());
    long hits = ExprEval.getCacheHitCount();
    long executes = ExprEval.getExecuteCount();
    // After b changes to 5 the same ExprEval returns 1 + 5 = 6. The parse count stays the same
    // while the hit and execute counts each rise by one, so the cached script is rerun rather than
    // parsed again.
    vals.put("b", 5);
    assertEquals(6, eval.evaluate(sup));
    assertEquals(parses + 1, ExprEval.getParseCount());
    assertEquals(hits + 1, ExprEval.getCacheHitCount());
    assertEquals(executes + 1, ExprEval.getExecuteCount());
    try {
      // The incomplete text "a + " fails when compiled, and the failure reaches the caller as a
      // JboException.
      new ExprEval("a + ", ExprEval.EXPR_STYLE_GROOVY).evaluate(sup);
      fail();
    } catch (JboException e) {
      // compile error
    }
  }

  @Test
  public void evaluateForRowWithOverridesAndAssignment() {
    Row row = TestRows.row(null, "Sal", 1000);
    // Bonus is not an attribute of the row, so it is resolved from the override map: 1000 * 12 +
    // 50 = 12050.
    Object ret = new ExprEval("Sal * 12 + Bonus", ExprEval.EXPR_STYLE_GROOVY)
      .evaluateForRow(row, Collections.singletonMap("Bonus", 50));
    assertEquals(12050, ret);
    // Assigning to an attribute name writes through the proxy's setAttribute, so attribute index 0
    // then holds 5.
    groovy("Sal = 5", row);
    assertEquals(5, row.getAttribute(0));
  }

  @Test
  public void newViewSignalledByScriptIsReleased() {
    // The signal call does not change the result, which is the last expression: 38 * 2 = 76.
    assertEquals(76, groovy("adf.signalUsedNewView(); Hours * 2", TestRows.row(null, "Hours", 38)));
  }

  @Test
  public void reservedNames() {
    Row row = TestRows.row(null, "Sal", 1000);
    // The calendar is truncated to midnight local time, which is what currentDate is expected to
    // equal.
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    Object date = groovy("currentDate", row);
    assertEquals(java.sql.Date.class, date.getClass());
    assertEquals(cal.getTimeInMillis(), ((java.sql.Date) date).getTime());
    long now = System.currentTimeMillis();
    java.sql.Timestamp ts = (java.sql.Timestamp) groovy("currentDateTime", row);
    // currentDateTime is only checked to fall within one minute of the time read just before the
    // call.
    assertTrue(Math.abs(ts.getTime() - now) < 60000);
    assertSame(row, groovy("source", row));
    assertTrue(groovy("adf", row) instanceof ExprEval.GlobalGroovyBinding);
    assertSame(ADFContext.getCurrent(), groovy("context", row));

    // Collects the messages the script's out.println calls send to the trusted-script logger.
    final List<String> logged = new ArrayList<String>();
    Logger logger = UserLevelADFLogger.createADFLogger(ExprEval.TRUSTEDSCRIPTLOG);
    Handler handler = new Handler() {
      public void publish(LogRecord r) {
        logged.add(r.getMessage());
      }
      public void flush() {
      }
      public void close() {
      }
    };
    // The level and parent-handler setting are changed for this call only and restored in the
    // finally block, so later tests log as before.
    Level old = logger.getLevel();
    logger.setLevel(Level.INFO);
    // Stops the captured messages from also reaching the parent handlers.
    logger.setUseParentHandlers(false);
    logger.addHandler(handler);
    try {
      groovy("out.println('Sal is ' + Sal); out.println(null)", row);
    } finally {
      logger.removeHandler(handler);
      logger.setUseParentHandlers(true);
      logger.setLevel(old);
    }
    // Printing null is logged as the text "<null>".
    assertEquals(java.util.Arrays.asList("Sal is 1000", "<null>"), logged);
  }

  @Test
  public void sourceHintSkipsScript() {
    // The row proxy also implements ExprValueSupplier, and calls to that interface are dispatched
    // by the same name switch as the Row methods.
    Row row = TestRows.row(null, new Class[] { ExprValueSupplier.class }, "Sal", 1000, "Comm", null);
    ExpressionDef literal = new ExpressionDef("HintLiteral", " 42 ");
    // With the literal hint the result is the trimmed text as a String, "42", not a number.
    literal.setProperty(ExprDef.SOURCE_HINT_PROPERTY, "literal");
    ExpressionDef attr = new ExpressionDef("HintAttr", "Sal");
    attr.setProperty(ExprDef.SOURCE_HINT_PROPERTY, "attribute");
    ExpressionDef nullAttr = new ExpressionDef("HintNull", "Comm");
    nullAttr.setProperty(ExprDef.SOURCE_HINT_PROPERTY, "attribute");
    // All three evaluations go through the optimized path: the optimized count rises by 3 and the
    // script execute count stays the same.
    long optimized = ExprEval.getOptimizedExecuteCount();
    long executes = ExprEval.getExecuteCount();
    assertEquals("42", literal.getEvaluator().evaluateForRow(row));
    assertEquals(1000, attr.getEvaluator().evaluateForRow(row));
    // An attribute hint on an attribute whose value is null yields null.
    assertNull(nullAttr.getEvaluator().evaluateForRow(row));
    assertEquals(optimized + 3, ExprEval.getOptimizedExecuteCount());
    assertEquals(executes, ExprEval.getExecuteCount());
  }

  @Test
  public void invokeScriptMethodForRow() {
    Row row = TestRows.row(null, "Sal", 1000);
    // The script only defines a method, and invokeMethodForRow calls it by name: twice(21) = 42.
    ExprEval eval = new ExprEval("def twice(x) { x * 2 }", ExprEval.EXPR_STYLE_GROOVY);
    assertEquals(42, eval.invokeMethodForRow(row, "twice", new Object[] { 21 }));
    try {
      // Calling a name the parsed script does not define raises Groovy's MissingMethodException,
      // which carries that name.
      eval.internalInvokeMethodOnGroovyScript(eval.getParsedScript(), n -> null, "payy", new Object[0], null, false, null);
      fail();
    } catch (MissingMethodException e) {
      assertEquals("payy", e.getMethod());
    }
    try {
      // Invoking a method is rejected for Java-style expressions.
      new ExprEval("Sal * 2", ExprEval.EXPR_STYLE_JAVA).invokeMethodForRow(row, "twice", new Object[] { 21 });
      fail();
    } catch (JboException e) {
      assertEquals("Only valid for Groovy scripts", e.getMessage());
    }
  }
}
