package oracle.adf.model.connection.rest.resource;

import oracle.ide.util.ArrayResourceBundle;

/**
 * Czech messages for the keys of the base bundle.
 */
public final class RestConnectionBundle_cs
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
     * Keep the base key order, and keep {0} in entry 1 so the argument still appears.
     */
    private static final Object[] contents =
    {
        // Localize this.
        "Připojení RestConnection selhalo při vytváření odpovědi.",
        "Chyba při inicializaci: {0}",
    };
}
