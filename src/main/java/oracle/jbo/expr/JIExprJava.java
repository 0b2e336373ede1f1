/*
 * Parses Java-style expressions into JIParserNode trees by recursive descent over the shared
 * JIExpr tokenizer. Each precedence level is a method that calls the next tighter one, from
 * parseExpr (assignment) down to parsePrimary. The binary levels loop so that they build
 * left-leaning nodes. This class supplies the operator list and the quoting rules: double-quoted
 * strings and single-quoted characters, both with Java escapes.
 */
package oracle.jbo.expr;

import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser of Java-style expressions: assignment, ?:, ||, &&, equality, relational, additive and
 * multiplicative operators, unary - + !, member access and method calls.
 */
public class JIExprJava extends JIExpr {
  /**
   * The tokenizer tries these in order and compares at most two characters. Each two-character
   * operator must therefore come before its one-character prefix: "==" before "=", "<=" before
   * "<", "!=" before "!".
   */
  private static final String[] OPERATORS = {
    "==", "=", "!=", "!", "<=", "<", ">=", ">", "&&", "||", "+", "-", "*", "/", "%", "?", ":", "(", ")", ",", "."
  };

  public JIExprJava(LineNumberReader in, JIParserHelper helper) {
    super(in);
  }

  protected String[] getOperators() {
    return OPERATORS;
  }

  protected Token readSpecial(char ch, int line, int column) {
    if (ch == '"') {
      // A doubled quote is no escape; a quote inside the string must be written with a backslash.
      return new Token(T_STRING, readQuoted('"', true, false, line, column), line, column);
    }
    if (ch == '\'') {
      String s = readQuoted('\'', true, false, line, column);
      // Exactly one character must remain after escapes: 'a' and '\n' are accepted, while '' and
      // 'ab' are errors.
      if (s.length() != 1) {
        throw error("Bad character literal '" + s + "'", new Token(T_CHAR, s, line, column));
      }
      return new Token(T_CHAR, s, line, column);
    }
    return null;
  }

  protected JIParserNode parseExpr() {
    JIParserNode node = parseConditional();
    if (peek().is("=")) {
      Token eq = next();
      // A left side with no name is rejected at the =, for example a binary expression, which is
      // built with a null name.
      if (node.getName() == null) {
        throw unexpected(eq);
      }
      // Right-recursive, so a = b = 1 parses as a = (b = 1).
      return new JIParserNode(JIParserNode.K_ASSIGN, 0, node.getName(), parseExpr());
    }
    return node;
  }

  private JIParserNode parseConditional() {
    JIParserNode cond = parseOr();
    if (acceptOp("?")) {
      // The middle branch is a full expression, even an assignment. The else branch recurses into
      // parseConditional, so a ? b : c ? d : e groups as a ? b : (c ? d : e).
      JIParserNode yes = parseExpr();
      expectOp(":");
      JIParserNode no = parseConditional();
      return new JIParserNode(JIParserNode.K_COND, 0, null, cond, yes, no);
    }
    return cond;
  }

  private JIParserNode parseOr() {
    JIParserNode node = parseAnd();
    // The loop keeps || left-associative: a || b || c becomes (a || b) || c.
    while (acceptOp("||")) {
      node = new JIParserNode(JIParserNode.K_JAVA_OR, 0, null, node, parseAnd());
    }
    return node;
  }

  private JIParserNode parseAnd() {
    JIParserNode node = parseEquality();
    while (acceptOp("&&")) {
      node = new JIParserNode(JIParserNode.K_JAVA_AND, 0, null, node, parseEquality());
    }
    return node;
  }

  private JIParserNode parseEquality() {
    JIParserNode node = parseRelational();
    while (true) {
      if (acceptOp("==")) {
        node = binary(JIParserNode.EQ, node, parseRelational());
      } else if (acceptOp("!=")) {
        node = binary(JIParserNode.NE, node, parseRelational());
      } else {
        return node;
      }
    }
  }

  /**
   * The tokenizer has already told <= apart from <, so testing < first cannot take the first
   * character of <=.
   */
  private JIParserNode parseRelational() {
    JIParserNode node = parseAdditive();
    while (true) {
      if (acceptOp("<")) {
        node = binary(JIParserNode.LT, node, parseAdditive());
      } else if (acceptOp("<=")) {
        node = binary(JIParserNode.LE, node, parseAdditive());
      } else if (acceptOp(">")) {
        node = binary(JIParserNode.GT, node, parseAdditive());
      } else if (acceptOp(">=")) {
        node = binary(JIParserNode.GE, node, parseAdditive());
      } else {
        return node;
      }
    }
  }

  /**
   * Looping makes subtraction left-associative: 10 - 3 - 2 parses as (10 - 3) - 2, which is 5.
   */
  private JIParserNode parseAdditive() {
    JIParserNode node = parseMultiplicative();
    while (true) {
      if (acceptOp("+")) {
        node = binary(JIParserNode.ADD, node, parseMultiplicative());
      } else if (acceptOp("-")) {
        node = binary(JIParserNode.SUB, node, parseMultiplicative());
      } else {
        return node;
      }
    }
  }

  private JIParserNode parseMultiplicative() {
    JIParserNode node = parseUnary();
    while (true) {
      if (acceptOp("*")) {
        node = binary(JIParserNode.MUL, node, parseUnary());
      } else if (acceptOp("/")) {
        node = binary(JIParserNode.DIV, node, parseUnary());
      } else if (acceptOp("%")) {
        node = binary(JIParserNode.MOD, node, parseUnary());
      } else {
        return node;
      }
    }
  }

  private JIParserNode parseUnary() {
    if (acceptOp("-")) {
      // Unary operators recurse, so - - x and ! ! b nest. They bind tighter than *, so -a * b is
      // (-a) * b.
      return new JIParserNode(JIParserNode.K_NEG, 0, null, parseUnary());
    }
    if (acceptOp("+")) {
      // Unary plus builds no node.
      return parseUnary();
    }
    if (acceptOp("!")) {
      return new JIParserNode(JIParserNode.K_NOT, 0, null, parseUnary());
    }
    return parsePostfix();
  }

  private JIParserNode parsePostfix() {
    JIParserNode node = parsePrimary();
    while (acceptOp(".")) {
      // The token after a dot must be an identifier; a.1 fails here.
      Token name = next();
      if (name.type != T_IDENT) {
        throw unexpected(name);
      }
      if (acceptOp("(")) {
        List<JIParserNode> children = new ArrayList<JIParserNode>();
        // The target becomes the first child and the arguments follow it: a.f(x, y) gives a METHOD
        // node named f with children a, x and y.
        children.add(node);
        if (!acceptOp(")")) {
          do {
            children.add(parseExpr());
          } while (acceptOp(","));
          expectOp(")");
        }
        // Without parentheses, a.b is a PROPERTY node named b over a. Chains nest from left to
        // right, so a.b.c is property c of property b of a.
        node = new JIParserNode(JIParserNode.K_METHOD, 0, name.text, children.toArray(new JIParserNode[0]));
      } else {
        node = new JIParserNode(JIParserNode.K_PROPERTY, 0, name.text, node);
      }
    }
    return node;
  }

  private JIParserNode parsePrimary() {
    Token t = next();
    switch (t.type) {
      case T_IDENT:
        // The tokenizer reads true, false and null as identifiers, so they are turned into
        // literals here. Any other identifier becomes a NAME node.
        if (t.text.equals("true") || t.text.equals("false")) {
          return literal(Boolean.valueOf(t.text));
        }
        if (t.text.equals("null")) {
          return literal(null);
        }
        return new JIParserNode(JIParserNode.K_NAME, 0, t.text);
      case T_NUMBER:
        return literal(toNumber(t));
      case T_STRING:
        return literal(t.text);
      case T_CHAR:
        return literal(t.text.charAt(0));
      default:
        // Parentheses only group; they add no node of their own.
        if (t.is("(")) {
          JIParserNode node = parseExpr();
          expectOp(")");
          return node;
        }
        throw unexpected(t);
    }
  }

  private Object toNumber(Token t) {
    String s = t.text;
    // A fractional part makes a Double, so 2.5 gives 2.5. The number token never contains a sign
    // or an exponent.
    if (s.indexOf('.') >= 0) {
      return Double.valueOf(s);
    }
    try {
      if (s.endsWith("L")) {
        return Long.valueOf(s.substring(0, s.length() - 1));
      }
      long l = Long.parseLong(s);
      // A plain integer becomes an Integer when it fits and a Long otherwise: 2147483647 is an
      // Integer and 2147483648 a Long. An L suffix always gives a Long. Anything beyond the long
      // range turns NumberFormatException into a syntax error.
      return l <= Integer.MAX_VALUE ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
    } catch (NumberFormatException e) {
      throw error("Number too large '" + s + "'", t);
    }
  }

  /**
   * All binary operators share one node kind and differ only by opcode.
   */
  private static JIParserNode binary(int opcode, JIParserNode left, JIParserNode right) {
    return new JIParserNode(JIParserNode.K_BINARY, opcode, null, left, right);
  }
}
