package oracle.jbo.expr;

import java.io.IOException;
import java.io.LineNumberReader;

/**
 * Tokenizer and shared recursive-descent machinery of the Java- and SQL-style expression parsers.
 * Input is read lazily from the reader; the dialects supply quoting, operators and grammar.
 */
public abstract class JIExpr {
  static final int T_EOF = 0;
  static final int T_IDENT = 1;
  static final int T_NUMBER = 2;
  static final int T_STRING = 3;
  static final int T_CHAR = 4;
  static final int T_OP = 5;
  static final int T_QUOTED_IDENT = 6;
  static final int T_BIND = 7;

  static class Token {
    final int type;
    final String text;
    final int line;
    final int column;

    Token(int type, String text, int line, int column) {
      this.type = type;
      this.text = text;
      this.line = line;
      this.column = column;
    }

    boolean is(String op) {
      return type == T_OP && text.equals(op);
    }
  }

  private final LineNumberReader mIn;
  private boolean mContinueRead = false;
  private int mPushback = -2;
  private int mLine = 1;
  private int mColumn = 0;
  private boolean mAtEnd = false;
  private Token mToken;
  private JISyntaxError mError;

  protected JIExpr(LineNumberReader in) {
    mIn = in;
  }

  /**
   * With true, line ends are plain whitespace; with false, the end of the current line ends the
   * input.
   */
  public void setContinueRead(boolean cont) {
    mContinueRead = cont;
  }

  /**
   * Parses one expression from the current position; null when no tokens remain. A failed parse
   * throws the same error again on every later call.
   */
  public JIParserNode getExpr() {
    checkError();
    try {
      if (peek().type == T_EOF) {
        return null;
      }
      return parseExpr();
    } catch (JISyntaxError e) {
      mError = e;
      throw e;
    }
  }

  /**
   * Throws JISyntaxError if any token other than the end of input remains.
   */
  public void noMoreTokenCheck() {
    checkError();
    try {
      if (peek().type != T_EOF) {
        throw unexpected(peek());
      }
    } catch (JISyntaxError e) {
      mError = e;
      throw e;
    }
  }

  private void checkError() {
    if (mError != null) {
      throw mError;
    }
  }

  /** Parses one complete expression of the dialect. */
  protected abstract JIParserNode parseExpr();

  /** The dialect's operators, longer ones before their prefixes. */
  protected abstract String[] getOperators();

  /**
   * Reads a token that starts with quote character ch (already consumed), or returns null when ch
   * starts no token of the dialect.
   */
  protected abstract Token readSpecial(char ch, int line, int column);

  // --- token stream

  Token peek() {
    if (mToken == null) {
      mToken = readToken();
    }
    return mToken;
  }

  Token next() {
    Token t = peek();
    mToken = null;
    return t;
  }

  boolean acceptOp(String op) {
    if (peek().is(op)) {
      next();
      return true;
    }
    return false;
  }

  void expectOp(String op) {
    if (!acceptOp(op)) {
      throw unexpected(peek());
    }
  }

  static JIParserNode literal(Object value) {
    return new JIParserNode(JIParserNode.K_LITERAL, 0, value);
  }

  JISyntaxError unexpected(Token t) {
    if (t.type == T_EOF) {
      return error("Unexpected end of expression", t);
    }
    return error("Unexpected token '" + t.text + "'", t);
  }

  JISyntaxError error(String msg, Token t) {
    return new JISyntaxError(msg + " at line " + t.line + ", column " + t.column);
  }

  // --- characters

  int read() {
    int ch;
    if (mPushback != -2) {
      ch = mPushback;
      mPushback = -2;
    } else if (mAtEnd) {
      ch = -1;
    } else {
      try {
        ch = mIn.read();
      } catch (IOException e) {
        throw new JISyntaxError(e.toString());
      }
      if (ch == '\n' && !mContinueRead) {
        mAtEnd = true;
        ch = -1;
      }
    }
    if (ch == '\n') {
      mLine++;
      mColumn = 0;
    } else if (ch != -1) {
      mColumn++;
    }
    return ch;
  }

  void unread(int ch) {
    mPushback = ch;
    if (ch == '\n') {
      mLine--;
    } else if (ch != -1) {
      mColumn--;
    }
  }

  private Token readToken() {
    int ch = read();
    while (ch != -1 && Character.isWhitespace(ch)) {
      ch = read();
    }
    int line = mLine;
    int column = mColumn;
    if (ch == -1) {
      return new Token(T_EOF, "", line, column + 1);
    }
    StringBuilder sb = new StringBuilder();
    if (Character.isJavaIdentifierStart(ch)) {
      while (ch != -1 && Character.isJavaIdentifierPart(ch)) {
        sb.append((char) ch);
        ch = read();
      }
      unread(ch);
      return new Token(T_IDENT, sb.toString(), line, column);
    }
    if (Character.isDigit(ch)) {
      while (ch != -1 && Character.isDigit(ch)) {
        sb.append((char) ch);
        ch = read();
      }
      if (ch == '.') {
        int ch2 = read();
        if (ch2 != -1 && Character.isDigit(ch2)) {
          sb.append('.');
          ch = ch2;
          while (ch != -1 && Character.isDigit(ch)) {
            sb.append((char) ch);
            ch = read();
          }
        } else {
          throw error("Unexpected token '.'", new Token(T_OP, ".", line, column + sb.length()));
        }
      }
      if (ch == 'L' || ch == 'l') {
        sb.append('L');
      } else {
        unread(ch);
      }
      return new Token(T_NUMBER, sb.toString(), line, column);
    }
    Token special = readSpecial((char) ch, line, column);
    if (special != null) {
      return special;
    }
    for (String op : getOperators()) {
      if (op.charAt(0) != ch) {
        continue;
      }
      if (op.length() == 1) {
        return new Token(T_OP, op, line, column);
      }
      int ch2 = read();
      if (ch2 == op.charAt(1)) {
        return new Token(T_OP, op, line, column);
      }
      unread(ch2);
    }
    throw error("Unexpected token '" + (char) ch + "'", new Token(T_OP, "", line, column));
  }

  /** Reads a quoted text up to the closing quote q; the caller has consumed the opening quote. */
  String readQuoted(char q, boolean javaEscapes, boolean doubledQuote, int line, int column) {
    StringBuilder sb = new StringBuilder();
    while (true) {
      int ch = read();
      if (ch == -1) {
        throw error("Unterminated literal", new Token(T_OP, "", line, column));
      }
      if (ch == q) {
        if (doubledQuote) {
          int ch2 = read();
          if (ch2 == q) {
            sb.append(q);
            continue;
          }
          unread(ch2);
        }
        return sb.toString();
      }
      if (ch == '\\' && javaEscapes) {
        ch = read();
        switch (ch) {
          case 'n': sb.append('\n'); break;
          case 't': sb.append('\t'); break;
          case 'r': sb.append('\r'); break;
          case 'b': sb.append('\b'); break;
          case 'f': sb.append('\f'); break;
          case '0': sb.append('\0'); break;
          case 'u': {
            char[] hex = new char[4];
            for (int i = 0; i < 4; i++) {
              hex[i] = (char) read();
            }
            try {
              sb.append((char) Integer.parseInt(new String(hex), 16));
            } catch (NumberFormatException e) {
              throw error("Bad unicode escape", new Token(T_OP, "", mLine, mColumn));
            }
            break;
          }
          case -1:
            throw error("Unterminated literal", new Token(T_OP, "", line, column));
          default:
            sb.append((char) ch);
        }
        continue;
      }
      sb.append((char) ch);
    }
  }
}
