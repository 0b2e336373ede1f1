/*
 * Resolves keys as positions in getContents(), falling back through an ArrayResourceBundle parent.
 * It also serves the same entries to standard ResourceBundle lookups, with the index written as a
 * decimal string.
 */
package oracle.ide.util;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Stand-in for the IDE toolkit's index-keyed resource bundle: keys are positions in getContents().
 * The contents are read on each lookup, since subclasses may be constructed before their static contents are set.
 * An entry that is missing here is looked up in the parent bundle.
 */
public abstract class ArrayResourceBundle extends ResourceBundle {
    protected abstract Object[] getContents();

    private Object getObjectImpl(int key) {
        Object[] contents = getContents();
        if (contents != null && key >= 0 && key < contents.length && contents[key] != null) {
            return contents[key];
        }
        if (parent instanceof ArrayResourceBundle) {
            return ((ArrayResourceBundle) parent).getObjectImpl(key);
        }
        throw new MissingResourceException("No resource at index " + key, getClass().getName(), String.valueOf(key));
    }

    public String getStringImpl(int key) {
        return getObjectImpl(key).toString();
    }

    public char getCharImpl(int key) {
        Object o = getObjectImpl(key);
        return o instanceof Character ? (Character) o : o.toString().charAt(0);
    }

    public Integer getIntegerImpl(int key) {
        Object o = getObjectImpl(key);
        return o instanceof Integer ? (Integer) o : Integer.valueOf(o.toString());
    }

    public String formatImpl(int key, Object[] args) {
        return new MessageFormat(getStringImpl(key), getLocale()).format(args);
    }

    public String formatImpl(int key, Object p0) {
        return formatImpl(key, new Object[] { p0 });
    }

    public String formatImpl(int key, Object p0, Object p1) {
        return formatImpl(key, new Object[] { p0, p1 });
    }

    public String formatImpl(int key, Object p0, Object p1, Object p2) {
        return formatImpl(key, new Object[] { p0, p1, p2 });
    }

    protected Object handleGetObject(String key) {
        Object[] contents = getContents();
        try {
            int i = Integer.parseInt(key);
            return contents != null && i >= 0 && i < contents.length ? contents[i] : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Enumeration<String> getKeys() {
        Set<String> keys = new LinkedHashSet<String>();
        Object[] contents = getContents();
        for (int i = 0; contents != null && i < contents.length; i++) {
            keys.add(String.valueOf(i));
        }
        if (parent != null) {
            keys.addAll(Collections.list(parent.getKeys()));
        }
        return Collections.enumeration(keys);
    }
}
