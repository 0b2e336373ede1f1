package oracle.jbo.common;

import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.jbo.CSMessageBundle;

/**
 * A helper whose base text is looked up by error code: in the ResourceBundleDef's bundle, then in
 * the given bundle class, then in CSMessageBundle.
 */
public class JboExHelperLocalized extends JboExceptionHelper {
    // The locale asked for is the one used: no fall-back to the JVM default locale.
    private static final ResourceBundle.Control NO_FALLBACK =
        ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT);

    private final Class mResBundleClz;
    private final ResourceBundleDef mResBundleDef;

    public JboExHelperLocalized(JboMessage owner, Class resBundleClz, String errCode, Object[] errParams) {
        super(owner, null, errCode, errParams);
        mResBundleClz = resBundleClz;
        mResBundleDef = null;
    }

    public JboExHelperLocalized(JboMessage owner, ResourceBundleDef resBundleDef, String errCode,
                                Object[] errParams) {
        super(owner, null, errCode, errParams);
        mResBundleClz = null;
        mResBundleDef = resBundleDef;
    }

    /** The code's text in the bundle class for the locale, or null. */
    private static String lookup(Class bundleClz, String code, Locale locale) {
        if (bundleClz == null) {
            return null;
        }
        ClassLoader loader = bundleClz.getClassLoader();
        try {
            return ResourceBundle.getBundle(bundleClz.getName(), locale,
                                            loader != null ? loader : ClassLoader.getSystemClassLoader(), NO_FALLBACK)
                                 .getString(code);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    private String lookupCustom(Locale locale) {
        return mResBundleDef != null ? lookup(mResBundleDef.getResourceBundleClass(), getErrorCode(), locale) : null;
    }

    private String lookup(Locale locale) {
        String text = lookupCustom(locale);
        if (text == null) {
            text = lookup(mResBundleClz, getErrorCode(), locale);
        }
        if (text == null) {
            text = lookup(CSMessageBundle.class, getErrorCode(), locale);
        }
        return text;
    }

    private String notFoundText() {
        return "Message " + getErrorCode() + " not found in " + getResourceName();
    }

    protected String rawText(Locale locale) {
        String text = lookup(locale);
        return text != null ? text : notFoundText();
    }

    /** This helper when the code resolves, else a plain helper holding the not-found text. */
    public JboExceptionHelper processHelper() {
        return lookup(Locale.ROOT) != null ? this : toPlainHelper(notFoundText());
    }

    public Class getResourceClass() {
        return mResBundleClz;
    }

    public String getResourceName() {
        if (mResBundleClz != null) {
            return mResBundleClz.getName();
        }
        Class cls = mResBundleDef != null ? mResBundleDef.getResourceBundleClass() : null;
        return cls != null ? cls.getName() : CSMessageBundle.class.getName();
    }

    /** A custom message of the ResourceBundleDef keeps its code; only the tokens are merged. */
    public void adjustDefaultMessageId(String adjustedId, Map currentTokens) {
        super.adjustDefaultMessageId(lookupCustom(Locale.ROOT) != null ? null : adjustedId, currentTokens);
    }
}
