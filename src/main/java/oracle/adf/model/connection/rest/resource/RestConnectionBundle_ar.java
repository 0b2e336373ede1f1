package oracle.adf.model.connection.rest.resource;

import oracle.ide.util.ArrayResourceBundle;

/**
 * Arabic messages for the keys of the base bundle.
 */
public final class RestConnectionBundle_ar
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
        "\u0641\u0634\u0644 RestConnection \u0641\u064a \u062a\u0643\u0648\u064a\u0646 \u0627\u0633\u062a\u062c\u0627\u0628\u0629.",
        "\u062d\u062f\u062b \u062e\u0637\u0623 \u0641\u064a \u062a\u0647\u064a\u0626\u0629 : {0}",
    };
}
