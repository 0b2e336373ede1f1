package oracle.jbo.common;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import oracle.jbo.JboWarning;
import oracle.jbo.LocaleContext;

/**
 * Holds the message state of a JboWarning and builds its text from a literal base text: the
 * "JBO-code: " prefix, the base text with its parameters substituted, and one line a detail.
 */
public class JboExceptionHelper {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\d");

    protected final JboMessage mOwner;
    private final String mBaseText;
    private String mErrCode;
    private Object[] mErrParams;
    private Map mErrParamsMap;
    private final List mDetails = new ArrayList();
    private int mSeverity = JboWarning.SEVERITY_ERROR;
    private boolean mAppendCodes = true;
    private Hashtable mProperties;
    private LocaleContext mLocaleContext;

    public JboExceptionHelper(JboMessage owner, String msgBaseText, String errCode, Object[] errParams) {
        mOwner = owner;
        mBaseText = msgBaseText != null ? msgBaseText : "";
        mErrCode = errCode != null ? errCode : "";
        setErrorParameters(errParams);
    }

    /** Returns the helper to use from now on; a plain helper is already final. */
    public JboExceptionHelper processHelper() {
        return this;
    }

    /** The unsubstituted base text for the locale. */
    protected String rawText(Locale locale) {
        return mBaseText;
    }

    /** A null locale means the LocaleContext's locale, else the base (English) text. */
    protected Locale resolveLocale(Locale locale) {
        if (locale != null) {
            return locale;
        }
        Locale lcLocale = mLocaleContext != null ? mLocaleContext.getLocale() : null;
        return lcLocale != null ? lcLocale : Locale.ROOT;
    }

    /**
     * Fills in the named tokens, then the positional parameters where the text still has a {n}
     * placeholder. Numbers are shown as written, so a reported value is not rounded.
     */
    protected String format(String text, Locale locale) {
        if (mErrParamsMap != null) {
            for (Iterator it = mErrParamsMap.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry)it.next();
                text = text.replace("{" + e.getKey() + "}", String.valueOf(e.getValue()));
            }
        }
        if (mErrParams.length > 0 && PLACEHOLDER.matcher(text).find()) {
            try {
                Object[] args = mErrParams.clone();
                for (int i = 0; i < args.length; i++) {
                    if (args[i] instanceof Number) {
                        args[i] = args[i].toString();
                    }
                }
                text = new MessageFormat(text, locale).format(args);
            } catch (IllegalArgumentException e) {
                // not a MessageFormat pattern: keep the text as it is
            }
        }
        return text;
    }

    public String getMessage() {
        return getLocalizedMessage(null);
    }

    public String getLocalizedMessage(Locale locale) {
        StringBuilder sb = new StringBuilder();
        if (mAppendCodes && mErrCode.length() > 0) {
            sb.append(mOwner.getProductCode()).append('-').append(mErrCode).append(": ");
        }
        sb.append(getLocalizedBaseMessage(locale));
        if (!mDetails.isEmpty() && !Boolean.TRUE.equals(getProperty(JboWarning.HIDE_DETAIL_EXCEPTIONS_HINT))) {
            sb.append('\n').append(getDetailMessage(locale));
        }
        return sb.toString();
    }

    public String getBaseMessage() {
        return getLocalizedBaseMessage(null);
    }

    public String getLocalizedBaseMessage(Locale locale) {
        locale = resolveLocale(locale);
        return format(rawText(locale), locale);
    }

    public Class getResourceClass() {
        return null;
    }

    public String getResourceName() {
        return null;
    }

    public Object[] getErrorParameters() {
        return mErrParams;
    }

    public void setErrorParameters(Object[] params) {
        mErrParams = params != null ? params : new Object[0];
    }

    /** The live token map, or null. */
    public Map getErrorParametersMap() {
        return mErrParamsMap;
    }

    public void setErrorParametersMap(Map params) {
        mErrParamsMap = params;
    }

    public String getErrorCode() {
        return mErrCode;
    }

    public Object[] getDetails() {
        return mDetails.toArray();
    }

    public String getDetailMessage() {
        return getDetailMessage(null);
    }

    protected String getDetailMessage(Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (Object detail : mDetails) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            if (detail instanceof JboWarning) {
                sb.append(((JboWarning)detail).getLocalizedMessage(locale));
            } else if (detail instanceof Throwable) {
                String msg = ((Throwable)detail).getMessage();
                sb.append(msg != null ? msg : detail.toString());
            } else {
                sb.append(String.valueOf(detail));
            }
        }
        return sb.toString();
    }

    /** Replaces the details; null clears them. */
    public void setDetails(Object[] details) {
        mDetails.clear();
        if (details != null) {
            for (Object detail : details) {
                mDetails.add(detail);
            }
        }
    }

    public void addToDetails(Object detail) {
        mDetails.add(detail);
    }

    public int getSeverity() {
        return mSeverity;
    }

    public void setSeverity(int severity) {
        mSeverity = severity;
    }

    public boolean isAppendCodes() {
        return mAppendCodes;
    }

    public void setAppendCodes(boolean appendCodes) {
        mAppendCodes = appendCodes;
    }

    public Object getProperty(String name) {
        return mProperties != null ? mProperties.get(name) : null;
    }

    public Object getProperty(String name, LocaleContext locale) {
        return getProperty(name);
    }

    public Object refreshProperty(String name) {
        return getProperty(name);
    }

    /** The live property table, never null. */
    public Hashtable getProperties() {
        if (mProperties == null) {
            mProperties = new Hashtable();
        }
        return mProperties;
    }

    /** A null value removes the property. */
    public void setProperty(String name, Object value) {
        if (value == null) {
            if (mProperties != null) {
                mProperties.remove(name);
            }
        } else {
            getProperties().put(name, value);
        }
    }

    public void setLocaleContext(LocaleContext locale) {
        mLocaleContext = locale;
    }

    /** Makes adjustedId (when given) the error code and merges the tokens into the token map. */
    public void adjustDefaultMessageId(String adjustedId, Map currentTokens) {
        if (adjustedId != null) {
            mErrCode = adjustedId;
        }
        if (currentTokens != null) {
            if (mErrParamsMap == null) {
                mErrParamsMap = new HashMap();
            }
            mErrParamsMap.putAll(currentTokens);
        }
    }

    /** Copies this helper's state into a plain helper with the given literal text. */
    protected JboExceptionHelper toPlainHelper(String baseText) {
        JboExceptionHelper h = new JboExceptionHelper(mOwner, baseText, mErrCode, mErrParams);
        h.mErrParamsMap = mErrParamsMap;
        h.mDetails.addAll(mDetails);
        h.mSeverity = mSeverity;
        h.mAppendCodes = mAppendCodes;
        h.mProperties = mProperties;
        h.mLocaleContext = mLocaleContext;
        return h;
    }
}
