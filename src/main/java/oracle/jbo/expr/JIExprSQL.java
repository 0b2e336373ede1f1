/*
 * Parses a SQL WHERE-style predicate into a tree of JIParserNode by recursive descent. There is
 * one method per precedence level, from loosest to tightest: OR, AND, NOT, a single comparison or
 * IS/LIKE/IN/BETWEEN predicate, + - ||, * /, unary minus with dotted property access, then
 * literals, names, function calls and parentheses. Tokens come from the JIExpr base through peek,
 * next, acceptOp and expectOp, and readSpecial adds strings, quoted identifiers and bind names.
 * Comparisons and arithmetic are built as K_SQL_BINARY and the logic operators as K_SQL_AND,
 * K_SQL_OR and K_SQL_NOT, so a null operand yields unknown at evaluation.
 */
package oracle.jbo.expr;

import java.io.LineNumberReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser of SQL WHERE-clause predicates: OR, AND, NOT, comparisons, [NOT] LIKE ... [ESCAPE ...],
 * IS [NOT] NULL, [NOT] IN (...), [NOT] BETWEEN ... AND ..., + - || * /, bind names and the
 * functions UPPER and LOWER. Keywords are case-insensitive; logic is three-valued.
 */
public class JIExprSQL extends JIExpr {
  /**
   * '!' and '^' occur only inside '!=' and '^='; quotes and ':' are absent because readSpecial
   * turns them into strings, quoted identifiers and bind names.
   */
  private static final String[] OPERATORS = {
    "<>", "<=", "<", ">=", ">", "=", "!=", "^=", "||", "+", "-", "*", "/", "(", ")", ",", "."
  };

  public JIExprSQL(LineNumberReader in, JIParserHelper helper) {
    super(in);
  }

  protected String[] getOperators() {
    return OPERATORS;
  }

  /**
   * Returns null for any character other than a single quote, double quote or colon.
   */
  protected Token readSpecial(char ch, int line, int column) {
    if (ch == '\'') {
      return new Token(T_STRING, readQuoted('\'', false, true, line, column), line, column);
    }
    if (ch == '"') {
      return new Token(T_QUOTED_IDENT, readQuoted('"', false, false, line, column), line, column);
    }
    // A bind name is ':' plus the identifier characters that follow, kept with its colon, e.g.
    // ':empNo'; the character that ends it is unread so the next token starts there, and a lone
    // ':' is a syntax error.
    if (ch == ':') {
      StringBuilder sb = new StringBuilder(":");
      int c = read();
      while (c != -1 && Character.isJavaIdentifierPart(c)) {
        sb.append((char) c);
        c = read();
      }
      unread(c);
      if (sb.length() == 1) {
        throw error("Unexpected token ':'", new Token(T_OP, ":", line, column));
      }
      return new Token(T_BIND, sb.toString(), line, column);
    }
    return null;
  }

  /**
   * Only plain identifiers count, compared case-insensitively, so AND written as a quoted
   * identifier stays a name.
   */
  private boolean isKeyword(Token t, String keyword) {
    return t.type == T_IDENT && t.text.equalsIgnoreCase(keyword);
  }

  private boolean acceptKeyword(String keyword) {
    if (isKeyword(peek(), keyword)) {
      next();
      return true;
    }
    return false;
  }

  private void expectKeyword(String keyword) {
    if (!acceptKeyword(keyword)) {
      throw unexpected(peek());
    }
  }

  /**
   * Left-associative: a OR b OR c builds OR(OR(a, b), c).
   */
  protected JIParserNode parseExpr() {
    JIParserNode node = parseAnd();
    while (acceptKeyword("OR")) {
      node = new JIParserNode(JIParserNode.K_SQL_OR, 0, null, node, parseAnd());
    }
    return node;
  }

  private JIParserNode parseAnd() {
    JIParserNode node = parseNot();
    while (acceptKeyword("AND")) {
      node = new JIParserNode(JIParserNode.K_SQL_AND, 0, null, node, parseNot());
    }
    return node;
  }

  /**
   * NOT is right-recursive, so NOT NOT x nests two K_SQL_NOT nodes; it binds looser than any
   * predicate, so NOT a = b negates the whole comparison.
   */
  private JIParserNode parseNot() {
    if (acceptKeyword("NOT")) {
      return new JIParserNode(JIParserNode.K_SQL_NOT, 0, null, parseNot());
    }
    return parsePredicate();
  }

  /**
   * At most one comparison or predicate follows the left operand, and each side is an additive
   * expression, so in a = b = c the second '=' is left unconsumed for the caller.
   */
  private JIParserNode parsePredicate() {
    JIParserNode left = parseAdditive();
    Token t = peek();
    int cmp = -1;
    if (t.is("=")) {
      cmp = JIParserNode.EQ;
    } else if (t.is("<>") || t.is("!=") || t.is("^=")) {
      cmp = JIParserNode.NE;
    } else if (t.is("<")) {
      cmp = JIParserNode.LT;
    } else if (t.is("<=")) {
      cmp = JIParserNode.LE;
    } else if (t.is(">")) {
      cmp = JIParserNode.GT;
    } else if (t.is(">=")) {
      cmp = JIParserNode.GE;
    }
    if (cmp >= 0) {
      next();
      return new JIParserNode(JIParserNode.K_SQL_BINARY, cmp, null, left, parseAdditive());
    }
    if (acceptKeyword("IS")) {
      // IS NULL and IS NOT NULL share K_IS_NULL and are told apart by opcode EQ or NE.
      int op = acceptKeyword("NOT") ? JIParserNode.NE : JIParserNode.EQ;
      expectKeyword("NULL");
      return new JIParserNode(JIParserNode.K_IS_NULL, op, null, left);
    }
    // NOT after the left operand is accepted only before LIKE, IN or BETWEEN; opcode NE then tells
    // the node to invert its result, e.g. x NOT IN (1, 2).
    int op = JIParserNode.EQ;
    if (acceptKeyword("NOT")) {
      op = JIParserNode.NE;
      Token k = peek();
      if (!isKeyword(k, "LIKE") && !isKeyword(k, "IN") && !isKeyword(k, "BETWEEN")) {
        throw unexpected(k);
      }
    }
    if (acceptKeyword("LIKE")) {
      JIParserNode pattern = parseAdditive();
      // The ESCAPE operand becomes a third child; without it the node has two, which is how
      // evaluation tells the forms apart.
      if (acceptKeyword("ESCAPE")) {
        return new JIParserNode(JIParserNode.K_LIKE, op, null, left, pattern, parseAdditive());
      }
      return new JIParserNode(JIParserNode.K_LIKE, op, null, left, pattern);
    }
    // The node's children are the tested value followed by each list entry in order; the list must
    // hold at least one entry.
    if (acceptKeyword("IN")) {
      List<JIParserNode> children = new ArrayList<JIParserNode>();
      children.add(left);
      expectOp("(");
      do {
        children.add(parseAdditive());
      } while (acceptOp(","));
      expectOp(")");
      return new JIParserNode(JIParserNode.K_IN, op, null, children.toArray(new JIParserNode[0]));
    }
    if (acceptKeyword("BETWEEN")) {
      // The bounds are additive expressions, so this AND belongs to BETWEEN: x BETWEEN 1 AND 5 AND
      // y = 2 parses as (x BETWEEN 1 AND 5) AND (y = 2).
      JIParserNode low = parseAdditive();
      expectKeyword("AND");
      return new JIParserNode(JIParserNode.K_BETWEEN, op, null, left, low, parseAdditive());
    }
    return left;
  }

  private JIParserNode parseAdditive() {
    JIParserNode node = parseMultiplicative();
    while (true) {
      if (acceptOp("+")) {
        node = sqlBinary(JIParserNode.ADD, node, parseMultiplicative());
      } else if (acceptOp("-")) {
        node = sqlBinary(JIParserNode.SUB, node, parseMultiplicative());
      } else if (acceptOp("||")) {
        // Concatenation is built as K_BINARY rather than K_SQL_BINARY, so a null side is treated
        // as an empty string: 'a' || NULL gives "a".
        node = new JIParserNode(JIParserNode.K_BINARY, JIParserNode.CONCAT, null, node, parseMultiplicative());
      } else {
        return node;
      }
    }
  }

  private JIParserNode parseMultiplicative() {
    JIParserNode node = parseUnary();
    while (true) {
      if (acceptOp("*")) {
        node = sqlBinary(JIParserNode.MUL, node, parseUnary());
      } else if (acceptOp("/")) {
        node = sqlBinary(JIParserNode.DIV, node, parseUnary());
      } else {
        return node;
      }
    }
  }

  /**
   * Unary minus applies to the whole dotted path, so -a.b negates property b of a.
   */
  private JIParserNode parseUnary() {
    if (acceptOp("-")) {
      return new JIParserNode(JIParserNode.K_NEG, 0, null, parseUnary());
    }
    JIParserNode node = parsePrimary();
    while (acceptOp(".")) {
      Token name = next();
      // A property name may be a plain or quoted identifier; each dot wraps the node so far, so
      // a.b.c reads b from a and then c from that.
      if (name.type != T_IDENT && name.type != T_QUOTED_IDENT) {
        throw unexpected(name);
      }
      node = new JIParserNode(JIParserNode.K_PROPERTY, 0, name.text, node);
    }
    return node;
  }

  private JIParserNode parsePrimary() {
    Token t = next();
    switch (t.type) {
      case T_NUMBER:
        return literal(toNumber(t));
      case T_STRING:
        return literal(t.text);
      // Bind names keep their leading ':' and quoted identifiers their unquoted text; both reach
      // the value supplier as names.
      case T_BIND:
      case T_QUOTED_IDENT:
        return new JIParserNode(JIParserNode.K_NAME, 0, t.text);
      case T_IDENT:
        if (isKeyword(t, "NULL")) {
          return literal(null);
        }
        // UPPER or LOWER not followed by '(' falls through and is read as an ordinary name.
        if (isKeyword(t, "UPPER") || isKeyword(t, "LOWER")) {
          if (acceptOp("(")) {
            JIParserNode arg = parseAdditive();
            expectOp(")");
            return new JIParserNode(isKeyword(t, "UPPER") ? JIParserNode.K_UPPER : JIParserNode.K_LOWER, 0, null, arg);
          }
        } else if (isReserved(t)) {
          throw unexpected(t);
        }
        return new JIParserNode(JIParserNode.K_NAME, 0, t.text);
      default:
        // A parenthesized group re-enters parseExpr, so full boolean logic is allowed inside; IN
        // lists and function arguments allow only additive expressions.
        if (t.is("(")) {
          JIParserNode node = parseExpr();
          expectOp(")");
          return node;
        }
        throw unexpected(t);
    }
  }

  private boolean isReserved(Token t) {
    String[] words = { "AND", "OR", "NOT", "LIKE", "ESCAPE", "IS", "IN", "BETWEEN" };
    for (String w : words) {
      if (isKeyword(t, w)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A trailing 'L' is rejected. Text without '.' that fits a long becomes Integer up to
   * Integer.MAX_VALUE and Long above, e.g. 2147483648 gives Long. Anything Long.parseLong rejects,
   * decimals included, goes to BigDecimal. The text is never negative, since minus is a separate
   * unary token.
   */
  private Object toNumber(Token t) {
    String s = t.text;
    if (s.endsWith("L")) {
      throw unexpected(t);
    }
    if (s.indexOf('.') < 0) {
      try {
        long l = Long.parseLong(s);
        return l <= Integer.MAX_VALUE ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
      } catch (NumberFormatException e) {
        // too large for a long
      }
    }
    return new BigDecimal(s);
  }

  /**
   * Comparisons and + - * / all become K_SQL_BINARY, so a null operand makes the result null at
   * evaluation.
   */
  private static JIParserNode sqlBinary(int opcode, JIParserNode left, JIParserNode right) {
    return new JIParserNode(JIParserNode.K_SQL_BINARY, opcode, null, left, right);
  }
}
