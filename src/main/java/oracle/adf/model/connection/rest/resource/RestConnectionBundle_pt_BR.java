/*
 * Brazilian Portuguese variant of the REST connection messages, a region-specific bundle alongside
 * the plain Portuguese one.
 */
package oracle.adf.model.connection.rest.resource;

import oracle.ide.util.ArrayResourceBundle;

public final class RestConnectionBundle_pt_BR
    extends ArrayResourceBundle
{
    public static final int REST_RESPONSE_ERROR = 0;
    public static final int REST_CONNECTION_ERROR_INITIALIZATION = 1;

     protected Object[] getContents()
    {
        return contents;
    }

    /**
     * The same two slots as every other language: the response failure first, then the
     * initialization error with {0}.
     */
    private static final Object[] contents =
    {
        // Localize this.
        "RestConnection falhou ao criar uma resposta.",
        "Erro ao inicializar: {0}",
    };
}
