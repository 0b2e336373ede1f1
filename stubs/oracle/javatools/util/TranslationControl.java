package oracle.javatools.util;

import java.util.ResourceBundle;

/**
 * Stand-in for the IDE toolkit's translation control: loads resource bundles from classes only,
 * so the locale classes of an ArrayResourceBundle are found by their name suffix.
 */
public class TranslationControl {
    private static final ResourceBundle.Control CLASS_FORMAT =
        ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_CLASS);

    public static ResourceBundle.Control getClassFormatTranslationControl() {
        return CLASS_FORMAT;
    }
}
