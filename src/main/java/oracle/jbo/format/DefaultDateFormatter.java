package oracle.jbo.format;

/**
 * The formatter that attribute hints name for dates, with the format given beside it.
 */
public class DefaultDateFormatter implements Formatter {
    public DefaultDateFormatter() {
    }
}
