package oracle.adf.model.connection.rest.resource;

import oracle.ide.util.ArrayResourceBundle;

/**
 * Hebrew messages for the keys of the base bundle.
 */
public final class RestConnectionBundle_iw
    extends ArrayResourceBundle
{
    public static final int REST_RESPONSE_ERROR = 0;
    public static final int REST_CONNECTION_ERROR_INITIALIZATION = 1;

     /**
     * <code>getContents</code> exists only to support the internal
     * implementation of ArrayResourceBundle. You should never call it.
     */
    protected Object[] getContents()
    {
        return contents;
    }

    /**
     * Entries are written as Unicode escapes. They must keep the base key order, and entry 1 must
     * keep {0}.
     */
    private static final Object[] contents =
    {
        // Localize this.
        "RestConnection \u05e0\u05db\u05e9\u05dc \u05d1\u05d9\u05e6\u05d9\u05e8\u05ea \u05ea\u05d2\u05d5\u05d1\u05d4.",
        "\u05e9\u05d2\u05d9\u05d0\u05d4 \u05d1\u05d0\u05ea\u05d7\u05d5\u05dc: {0}",
    };
}
