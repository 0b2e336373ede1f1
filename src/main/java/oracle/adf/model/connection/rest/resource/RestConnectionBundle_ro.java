/*
 * Romanian translation of the REST connection messages, with non-ASCII letters written as Unicode
 * escapes in the source.
 */
package oracle.adf.model.connection.rest.resource;

import oracle.ide.util.ArrayResourceBundle;

public final class RestConnectionBundle_ro
    extends ArrayResourceBundle
{
    public static final int REST_RESPONSE_ERROR = 0;
    public static final int REST_CONNECTION_ERROR_INITIALIZATION = 1;

     protected Object[] getContents()
    {
        return contents;
    }

    /**
     * Slot order must match the constants above; the second string keeps {0} so the format methods
     * can insert the initialization detail.
     */
    private static final Object[] contents =
    {
        // Localize this.
        "RestConnection a e\u015fuat la crearea unui r\u0103spuns.",
        "Ini\u0163ializare eroare: {0}",
    };
}
