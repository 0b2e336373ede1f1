package oracle.jbo.expr;

/**
 * Callback handed to the expression parsers; may be null.
 */
public interface JIParserHelper {
}
