package oracle.jbo.format;

/**
 * Common type of the formatters that attribute hints name; callers cast it to the concrete formatter.
 */
public interface Formatter {
}
