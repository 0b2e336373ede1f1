package oracle.adf.model.connection.rest.resource;

import java.util.ResourceBundle;

import oracle.ide.util.ArrayResourceBundle;
import oracle.javatools.util.TranslationControl;

public final class RestConnectionBundle
    extends ArrayResourceBundle
{
    /**
     * The bundle is loaded once, when the class initializes. Locale classes are found by their
     * name suffix, and each must extend ArrayResourceBundle for the cast to succeed.
     */
    private static final ArrayResourceBundle resources =
        (ArrayResourceBundle) ResourceBundle.getBundle(RestConnectionBundle.class.getName(), TranslationControl.getClassFormatTranslationControl());

    public static final ArrayResourceBundle getInstance()
    {
        return resources;
    }

    /**
     * <code>getContents</code> exists only to support the internal
     * implementation of ArrayResourceBundle. You should never call it.
     */
    protected Object[] getContents()
    {
        return contents;
    }

    /**
     * convenience method to get a String from the bundle
     */
    public static String getString(int key)
    {
        return resources.getStringImpl(key);
    }

    /**
     * convenience method to get a char from the bundle
     */
    public static char getChar(int key)
    {
        return resources.getCharImpl(key);
    }

    /**
     * convenience method to get an Integer from the bundle
     */
    public static Integer getInteger(int key)
    {
        return resources.getIntegerImpl(key);
    }

    /**
     * Keys are positions in contents. Every locale class must list its strings in this same order,
     * or lookups return the wrong message.
     */
    public static final int REST_RESPONSE_ERROR = 0;
    public static final int REST_CONNECTION_ERROR_INITIALIZATION = 1;

    /**
     * Entry 1 takes one argument through {0}, so translations must keep that placeholder.
     */
    private static final Object[] contents =
    {
        // LOCALIZE THIS
// 0: RestConnection failed to created a response.
        "RestConnection failed to created a response.",
// 1: Error initialize : {0}
        "Error initialize : {0}",
// END OF MATERIAL TO LOCALIZE
    };

    /**
     * The overloads fill {0}, {1} and {2} from the arguments in the order they are given.
     */
    public static String format(int index, Object[] arguments)
    {
        return resources.formatImpl(index, arguments);
    }

    public static String format(int index,
                                Object          p0)
    {
        return resources.formatImpl( index, p0);
    }

    public static String format(int  index,
                                Object p0,
                                Object p1)
    {
        return resources.formatImpl( index, p0, p1);
    }

    public static String format(int  index,
                                Object p0,
                                Object p1,
                                Object p2)
    {
        return resources.formatImpl( index, p0, p1, p2);
    }
}
