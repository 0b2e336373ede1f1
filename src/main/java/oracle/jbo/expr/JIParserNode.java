/*
 * Holds one node of an expression tree and evaluates it against a JIValueSupplier, which resolves
 * names, stores assignments and chooses how method calls are dispatched. evaluate switches on the
 * node kind and recurses into the children. The SQL kinds add null handling and three-valued logic
 * around the static binaryOperation, which holds the value rules shared by every operator.
 * Comparisons convert numbers and numeric strings to BigDecimal, arithmetic promotes operands to
 * BigDecimal, double, long or int, and LIKE patterns are turned into regular expressions.
 */
package oracle.jbo.expr;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.regex.Pattern;

import oracle.jbo.AttributeList;
import oracle.jbo.JboException;
import oracle.jbo.common.JboBeanUtils;

import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * Node of a parsed Java- or SQL-style expression. Nodes are immutable once built, so one tree can
 * be evaluated by several threads at once.
 */
public class JIParserNode {
  /**
   * Operator codes, held in mOpcode and passed to binaryOperation; the tens digit groups them as
   * logical, comparison, multiplicative and additive.
   */
  public static final int OR = 20;
  public static final int AND = 21;
  public static final int EQ = 30;
  public static final int NE = 31;
  public static final int LT = 32;
  public static final int LE = 33;
  public static final int GT = 34;
  public static final int GE = 35;
  public static final int LIKE = 36;
  public static final int MUL = 40;
  public static final int DIV = 41;
  public static final int MOD = 42;
  public static final int ADD = 50;
  public static final int SUB = 51;
  public static final int CONCAT = 52;

  // Node kinds
  static final int K_LITERAL = 1;
  /**
   * Node kinds, held in mKind, form a separate numbering from the operator codes, so K_UPPER
   * sharing the value 20 with OR does not clash.
   */
  static final int K_NAME = 2;
  static final int K_BINARY = 3;     // plain binary operator, value rules of binaryOperation
  static final int K_SQL_BINARY = 4; // SQL comparison or arithmetic: a null operand gives null
  static final int K_JAVA_AND = 5;
  static final int K_JAVA_OR = 6;
  static final int K_SQL_AND = 7;
  static final int K_SQL_OR = 8;
  static final int K_NOT = 9;
  static final int K_SQL_NOT = 10;
  static final int K_NEG = 11;
  static final int K_COND = 12;
  static final int K_ASSIGN = 13;
  static final int K_PROPERTY = 14;
  static final int K_METHOD = 15;
  static final int K_IS_NULL = 16;
  static final int K_IN = 17;
  static final int K_BETWEEN = 18;
  static final int K_LIKE = 19;
  static final int K_UPPER = 20;
  static final int K_LOWER = 21;

  private final int mKind;
  /**
   * The operator for binary kinds; for IS NULL, IN, BETWEEN and LIKE, NE marks the negated form.
   */
  private final int mOpcode;
  /**
   * Literal value, or the name used by name, assignment, property and method nodes.
   */
  private final Object mValue;
  /**
   * Operands in source order, e.g. value, low, high for BETWEEN.
   */
  private final JIParserNode[] mChildren;

  JIParserNode(int kind, int opcode, Object value, JIParserNode... children) {
    mKind = kind;
    mOpcode = opcode;
    mValue = value;
    mChildren = children;
  }

  // The name of a name node, else null
  String getName() {
    return mKind == K_NAME ? (String) mValue : null;
  }

  /**
   * Each call re-evaluates the subtree and asks the supplier again for every name, so results
   * follow the supplier's current values.
   */
  public Object evaluate(JIValueSupplier supplier) {
    JIParserNode[] c = mChildren;
    switch (mKind) {
      case K_LITERAL:
        return mValue;
      case K_NAME:
        return supplier.getVariableValue((String) mValue);
      case K_BINARY:
        return binaryOperation(c[0].evaluate(supplier), c[1].evaluate(supplier), mOpcode, supplier);
      // Both sides are evaluated before the null test; unlike K_BINARY, NULL = NULL gives null
      // here, while binaryOperation alone would give true.
      case K_SQL_BINARY: {
        Object left = c[0].evaluate(supplier);
        Object right = c[1].evaluate(supplier);
        if (left == null || right == null) {
          return null;
        }
        return binaryOperation(left, right, mOpcode, supplier);
      }
      case K_JAVA_AND:
        // && and || skip the right side once the left decides; toBoolean throws for null or any
        // non-Boolean.
        return toBoolean(c[0].evaluate(supplier)) && toBoolean(c[1].evaluate(supplier));
      case K_JAVA_OR:
        return toBoolean(c[0].evaluate(supplier)) || toBoolean(c[1].evaluate(supplier));
      case K_SQL_AND:
      case K_SQL_OR: {
        // a left operand of FALSE (AND) or TRUE (OR) decides alone
        Boolean dominant = mKind == K_SQL_OR;
        Object left = c[0].evaluate(supplier);
        if (dominant.equals(left)) {
          return dominant;
        }
        // Dominance on the right side is checked inside logical, so NULL AND FALSE still gives
        // FALSE and NULL AND TRUE gives null.
        return binaryOperation(left, c[1].evaluate(supplier), mKind == K_SQL_OR ? OR : AND, supplier);
      }
      case K_NOT:
        // Java-style NOT has no unknown value, so null here throws from toBoolean.
        return !toBoolean(c[0].evaluate(supplier));
      case K_SQL_NOT: {
        Object v = c[0].evaluate(supplier);
        return v == null ? null : !toBoolean(v);
      }
      case K_NEG:
        return negate(c[0].evaluate(supplier));
      case K_COND:
        // Only the chosen branch is evaluated.
        return toBoolean(c[0].evaluate(supplier)) ? c[1].evaluate(supplier) : c[2].evaluate(supplier);
      case K_ASSIGN: {
        Object v = c[0].evaluate(supplier);
        // Returns the assigned value, so an assignment can itself be an operand.
        supplier.setVariableValue((String) mValue, v);
        return v;
      }
      case K_PROPERTY:
        return getProperty(c[0].evaluate(supplier), (String) mValue);
      case K_METHOD:
        return invokeMethod(supplier, (String) mValue);
      case K_IS_NULL:
        // opcode NE marks IS NOT NULL
        return (c[0].evaluate(supplier) == null) != (mOpcode == NE);
      case K_IN:
        return evaluateIn(supplier);
      case K_BETWEEN: {
        Object v = c[0].evaluate(supplier);
        Object low = c[1].evaluate(supplier);
        Object high = c[2].evaluate(supplier);
        // Any null among value and bounds gives null; otherwise this is v >= low AND v <= high,
        // e.g. 5 BETWEEN 1 AND 3 gives TRUE AND FALSE, so FALSE, and reversed bounds never match.
        Object ret = (v == null || low == null || high == null) ? null
          : binaryOperation(binaryOperation(v, low, GE, supplier), binaryOperation(v, high, LE, supplier), AND,
                            supplier);
        return sqlNegate(ret);
      }
      case K_LIKE: {
        Object v = c[0].evaluate(supplier);
        Object pattern = c[1].evaluate(supplier);
        Object escape = c.length > 2 ? c[2].evaluate(supplier) : null;
        // An ESCAPE clause that evaluates to null makes the result null, just as a null value or
        // pattern does.
        if (v == null || pattern == null || (c.length > 2 && escape == null)) {
          return null;
        }
        String esc = escape != null ? escape.toString() : null;
        if (esc != null && esc.length() != 1) {
          throw new JIEvalException("ESCAPE must be a single character: '" + esc + "'");
        }
        // (char) -1 tells like that no escape character is in use.
        return sqlNegate(like(v.toString(), pattern.toString(), esc != null ? esc.charAt(0) : (char) -1));
      }
      case K_UPPER:
      case K_LOWER: {
        Object v = c[0].evaluate(supplier);
        if (v == null) {
          return null;
        }
        // The no-argument toUpperCase and toLowerCase follow the JVM's default locale; non-string
        // values are converted through toString first.
        return mKind == K_UPPER ? v.toString().toUpperCase() : v.toString().toLowerCase();
      }
      default:
        throw new IllegalStateException("Unknown node kind " + mKind);
    }
  }

  // For NOT IN, NOT BETWEEN and NOT LIKE the opcode is NE.
  private Object sqlNegate(Object v) {
    // Unknown stays unknown: NOT IN, NOT BETWEEN and NOT LIKE over a null result give null.
    if (mOpcode == NE && v != null) {
      return !((Boolean) v);
    }
    return v;
  }

  /**
   * SQL IN: true on a match, else null when the value or any list entry is null, else false.
   */
  private Object evaluateIn(JIValueSupplier supplier) {
    Object v = mChildren[0].evaluate(supplier);
    if (v == null) {
      return null;
    }
    Object ret = Boolean.FALSE;
    for (int i = 1; i < mChildren.length; i++) {
      Object item = mChildren[i].evaluate(supplier);
      // A null entry does not stop the scan, since a later match still gives TRUE: 3 IN (1, NULL,
      // 3) is TRUE, while 3 IN (1, NULL) and 3 NOT IN (1, NULL) are null. Entries match through
      // binaryOperation's EQ, so 1 IN ('1') is TRUE.
      if (item == null) {
        ret = null;
      } else if (Boolean.TRUE.equals(binaryOperation(v, item, EQ, supplier))) {
        ret = Boolean.TRUE;
        break;
      }
    }
    return sqlNegate(ret);
  }

  private Object invokeMethod(JIValueSupplier supplier, String name) {
    Object target = mChildren[0].evaluate(supplier);
    if (target == null) {
      throw new JIEvalException("Cannot call method " + name + " on null");
    }
    int argCount = mChildren.length - 1;
    // Kind 2 hands the unevaluated argument nodes to the supplier, which decides whether and how
    // to evaluate them; any other kind evaluates the arguments left to right and calls through
    // Groovy's InvokerHelper.
    if (supplier.getMethodKind(target, name) == 2) {
      Object[] argNodes = new Object[argCount];
      System.arraycopy(mChildren, 1, argNodes, 0, argCount);
      return supplier.getExprMethodVal(target, name, argNodes);
    }
    Object[] args = new Object[argCount];
    for (int i = 0; i < argCount; i++) {
      args[i] = mChildren[i + 1].evaluate(supplier);
    }
    try {
      return InvokerHelper.invokeMethod(target, name, args);
    } catch (JboException e) {
      throw e;
    } catch (RuntimeException e) {
      JIEvalException ex = new JIEvalException("Method " + name + " failed on " + target.getClass().getName());
      ex.initCause(e);
      throw ex;
    }
  }

  private static Object getProperty(Object target, String name) {
    if (target == null) {
      throw new JIEvalException("Cannot read property " + name + " of null");
    }
    // An AttributeList is asked first by attribute index; a name it does not know gives an index
    // below zero and falls back to the map-or-bean lookup.
    if (target instanceof AttributeList) {
      AttributeList attrs = (AttributeList) target;
      int indx = attrs.getAttributeIndexOf(name);
      if (indx >= 0) {
        return attrs.getAttribute(indx);
      }
    }
    return JboBeanUtils.getPropertyInMapOrBean(target, name);
  }

  private static boolean toBoolean(Object v) {
    if (v instanceof Boolean) {
      return (Boolean) v;
    }
    throw new JIEvalException("Boolean expected: " + v);
  }

  private static Object negate(Object v) {
    if (v == null) {
      return null;
    }
    if (!(v instanceof Number)) {
      throw new JIEvalException("Number expected: " + v);
    }
    // Computed as 0 - v so the usual promotion applies: -(5L) gives Long -5 and a BigDecimal stays
    // BigDecimal.
    return binaryOperation(0, v, SUB, null);
  }

  /**
   * Applies one binary operator to two evaluated values.
   */
  public static Object binaryOperation(Object left, Object right, int opcode, JIValueSupplier supplier) {
    // Unlike the SQL kinds, nulls reach here and are given a meaning per operator.
    switch (opcode) {
      case OR:
      case AND:
        return logical(left, right, opcode == AND);
      case EQ:
      case NE: {
        boolean eq;
        // Here null equals only null. Otherwise values are compared when compare can order them,
        // so Integer 1 equals Double 1.0 through BigDecimal compareTo; when it cannot order them,
        // equals decides.
        if (left == null || right == null) {
          eq = left == right;
        } else {
          Integer cmp = compare(left, right, false);
          eq = cmp != null ? cmp == 0 : left.equals(right);
        }
        return eq == (opcode == EQ);
      }
      case LT:
      case LE:
      case GT:
      case GE: {
        if (left == null || right == null) {
          return null;
        }
        // compare is called with ordering true, so values it cannot order throw rather than give
        // false.
        int cmp = compare(left, right, true);
        switch (opcode) {
          case LT:
            return cmp < 0;
          case LE:
            return cmp <= 0;
          case GT:
            return cmp > 0;
          default:
            return cmp >= 0;
        }
      }
      case LIKE:
        if (left == null || right == null) {
          return null;
        }
        return like(left.toString(), right.toString(), (char) -1);
      case CONCAT:
        // A null side contributes an empty string.
        return (left == null ? "" : left.toString()) + (right == null ? "" : right.toString());
      case ADD:
        // Null is an identity for ADD here, so null + 5 gives 5; if either side is a String the
        // result is text, e.g. "a" + 1 gives "a1".
        if (left == null) {
          return right;
        }
        if (right == null) {
          return left;
        }
        if (left instanceof String || right instanceof String) {
          return left.toString() + right.toString();
        }
        return arithmetic(left, right, opcode);
      case SUB:
      case MUL:
      case DIV:
      case MOD:
        if (left == null || right == null) {
          return null;
        }
        return arithmetic(left, right, opcode);
      default:
        throw new JIEvalException("Unknown operator " + opcode);
    }
  }

  public static double convertIntoDouble(Object value) {
    // Strings are trimmed before parsing, so " 3 " gives 3.0; other non-numbers throw.
    if (value instanceof Number) {
      return ((Number) value).doubleValue();
    }
    if (value instanceof String) {
      try {
        return Double.parseDouble(((String) value).trim());
      } catch (NumberFormatException e) {
        throw new JIEvalException("Not a number: " + value);
      }
    }
    throw new JIEvalException("Cannot convert to double: " + value);
  }

  // SQL truth tables; null is unknown
  private static Object logical(Object left, Object right, boolean and) {
    // Any non-null, non-Boolean operand throws; the message names the left operand unless it is a
    // Boolean.
    if ((left != null && !(left instanceof Boolean)) || (right != null && !(right instanceof Boolean))) {
      throw new JIEvalException("Boolean expected: " + (left instanceof Boolean ? right : left));
    }
    Boolean dominant = and ? Boolean.FALSE : Boolean.TRUE;
    // The dominant value on either side decides. For AND, FALSE with NULL gives FALSE, TRUE with
    // NULL gives null, and TRUE with TRUE reaches !dominant, TRUE.
    if (dominant.equals(left) || dominant.equals(right)) {
      return dominant;
    }
    if (left == null || right == null) {
      return null;
    }
    return !dominant;
  }

  /**
   * Compares two non-null values; null when they cannot be ordered and ordering is not required.
   */
  private static Integer compare(Object left, Object right, boolean ordering) {
    // The checks run in order, so Integer against Long meets this Number branch before the
    // same-class rule; numbers compare by BigDecimal value regardless of scale, so 2 and 2.00
    // compare equal.
    if (left instanceof Number && right instanceof Number) {
      return toBigDecimal((Number) left).compareTo(toBigDecimal((Number) right));
    }
    // A string beside a number must parse as a number, otherwise JIEvalException is thrown even
    // for equality, e.g. 1 = 'x'.
    if (left instanceof Number && right instanceof String) {
      return toBigDecimal((Number) left).compareTo(parseNumber((String) right));
    }
    if (left instanceof String && right instanceof Number) {
      return parseNumber((String) left).compareTo(toBigDecimal((Number) right));
    }
    // Any two Date instances, subclasses included, compare by their getTime milliseconds.
    if (left instanceof java.util.Date && right instanceof java.util.Date) {
      return Long.compare(((java.util.Date) left).getTime(), ((java.util.Date) right).getTime());
    }
    // Other Comparable values are ordered only against the same class, e.g. two Strings
    // lexicographically and case-sensitively.
    if (left instanceof Comparable && left.getClass() == right.getClass()) {
      return ((Comparable) left).compareTo(right);
    }
    if (ordering) {
      throw new JIEvalException("Cannot compare " + left.getClass().getName() + " with " +
                                right.getClass().getName());
    }
    return null;
  }

  private static BigDecimal parseNumber(String s) {
    try {
      return new BigDecimal(s.trim());
    } catch (NumberFormatException e) {
      throw new JIEvalException("Not a number: " + s);
    }
  }

  private static boolean isBig(Number n) {
    // True for any Number other than the six boxed primitive types, such as BigDecimal or
    // BigInteger, which sends arithmetic down the BigDecimal path.
    return !(n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte ||
             n instanceof Double || n instanceof Float);
  }

  private static BigDecimal toBigDecimal(Number n) {
    if (n instanceof BigDecimal) {
      return (BigDecimal) n;
    }
    if (n instanceof BigInteger) {
      return new BigDecimal((BigInteger) n);
    }
    if (n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte) {
      return BigDecimal.valueOf(n.longValue());
    }
    try {
      // BigDecimal.valueOf uses the double's shortest decimal text, so 0.1 becomes exactly 0.1;
      // NaN and infinities cannot be represented and throw.
      return n instanceof Double || n instanceof Float ? BigDecimal.valueOf(n.doubleValue())
                                                         : new BigDecimal(n.toString());
    } catch (NumberFormatException e) {
      throw new JIEvalException("Not a finite number: " + n);
    }
  }

  /**
   * Numeric promotion: any other Number class gives BigDecimal, else Double/Float gives double,
   * else Long gives long, else int.
   */
  private static Object arithmetic(Object left, Object right, int opcode) {
    if (!(left instanceof Number) || !(right instanceof Number)) {
      throw new JIEvalException("Number expected: " + (left instanceof Number ? right : left));
    }
    Number a = (Number) left;
    Number b = (Number) right;
    // One big operand makes the whole operation BigDecimal, so BigDecimal 1 + Double 0.5 gives
    // BigDecimal 1.5.
    if (isBig(a) || isBig(b)) {
      BigDecimal x = toBigDecimal(a);
      BigDecimal y = toBigDecimal(b);
      try {
        switch (opcode) {
          case ADD:
            return x.add(y);
          case SUB:
            return x.subtract(y);
          case MUL:
            return x.multiply(y);
          case DIV:
            // DECIMAL128 rounds to 34 significant digits, so 1 / 3 gives a rounded result instead
            // of failing; a zero divisor still raises ArithmeticException, reported as
            // JIEvalException.
            return x.divide(y, MathContext.DECIMAL128);
          default:
            return x.remainder(y);
        }
      } catch (ArithmeticException e) {
        throw new JIEvalException(e.getMessage());
      }
    }
    // Floating division follows IEEE rules, so 1.0 / 0 gives Infinity rather than throwing.
    if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
      double x = a.doubleValue();
      double y = b.doubleValue();
      switch (opcode) {
        case ADD:
          return x + y;
        case SUB:
          return x - y;
        case MUL:
          return x * y;
        case DIV:
          return x / y;
        default:
          return x % y;
      }
    }
    // Only the integer path checks for zero, since long division by zero would throw
    // ArithmeticException.
    if ((opcode == DIV || opcode == MOD) && b.longValue() == 0) {
      throw new JIEvalException("Division by zero");
    }
    long x = a.longValue();
    long y = b.longValue();
    long r;
    switch (opcode) {
      case ADD:
        r = x + y;
        break;
      case SUB:
        r = x - y;
        break;
      case MUL:
        r = x * y;
        break;
      case DIV:
        r = x / y;
        break;
      default:
        r = x % y;
    }
    // Narrowing wraps exactly as int arithmetic would.
    return a instanceof Long || b instanceof Long ? (Object) r : (Object) (int) r;
  }

  /**
   * Whole-string, case-sensitive match: '%' any run, '_' one character; escape (or -1 for none)
   * makes the next character literal.
   */
  private static boolean like(String value, String pattern, char escape) {
    StringBuilder regex = new StringBuilder();
    for (int i = 0; i < pattern.length(); i++) {
      char ch = pattern.charAt(i);
      // An escape character makes the following one literal, so pattern 10!% with escape '!'
      // matches only "10%"; an escape in last position is handled by the other branches.
      if (ch == escape && i + 1 < pattern.length()) {
        regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
      } else if (ch == '%') {
        regex.append(".*");
      } else if (ch == '_') {
        regex.append('.');
      } else {
        // Every other character is quoted, so regex metacharacters such as '.' or '(' match
        // themselves.
        regex.append(Pattern.quote(String.valueOf(ch)));
      }
    }
    // DOTALL lets % and _ match line breaks too; matches() requires the whole value to fit, so
    // 'a_c' matches "abc" but not "abbc".
    return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value).matches();
  }
}
