package oracle.jbo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import oracle.adf.share.annotations.RecoverableException;
import oracle.adf.share.security.AllowUntrustedScriptAccess;
import oracle.jbo.common.JboExHelperLocalized;
import oracle.jbo.common.JboExceptionHelper;
import oracle.jbo.common.JboMessage;
import oracle.jbo.common.MetaObjectBase;
import oracle.jbo.common.ObjectTypeHelper;
import oracle.jbo.common.PiggybackObjectOutputStream;
import oracle.jbo.common.ResourceBundleDef;

/** The top level Business Object exception.
 * JboWarning.
 * @see Exception
 */
@AllowUntrustedScriptAccess(methodNames = {"getMessage", "getLocalizedMessage", "getDetails", "getErrorCode",
        "getErrorParameters", "getProperty", "getProductCode"})
@RecoverableException
public class JboWarning extends java.lang.RuntimeException implements java.io.Serializable,
                                                                      MetaObjectBase,
                                                                      JboMessage,
                                                                      Properties {
    // Keep this value fixed; changing it breaks deserialization of instances already written with
    // this class's writeObject format.
    static final long serialVersionUID = 3813031814771384737l;
    // Every accessor delegates to this helper. Each constructor and readObject assigns it, so it
    // is non-null once construction finishes.
    protected JboExceptionHelper mHelper = null;

    private static final String JBO_PRODUCT_CODE = "JBO";
    /**
     * Indicates the error severity level. The use of values for the level of severity aims to
     * leverage already-established practices used within the JDBC community. The severity level
     * impacts whether it is necessary to refresh the transaction after encountering an exception
     * error.
     */
    public static final int SEVERITY_ERROR = 0;
    /**
     * Indicates the error severity level. The use of values for the level of severity aims to
     * leverage already-established practices used within the JDBC community. The severity level
     * impacts whether it is necessary to refresh the transaction after encountering an exception
     * error.
     */
    public static final int SEVERITY_RECOVERABLE_ERROR = -1;
    /**
     * Error raised when RAC instance is down the connection failed and the transaction can be
     * replayed.
     */
    public static final int SEVERITY_RAC_RECOVERABLE_ERROR = -2;
    /**
     * Indicates the error severity level. The use of values for the level of severity aims to
     * leverage already-established practices used within the JDBC community. The severity level
     * impacts whether it is necessary to refresh the transaction after encountering an exception
     * error.
     */
    public static final int SEVERITY_VETOABLE_WARNING = 2;
    /**
     * Indicates the error severity level. The use of values for the level of severity aims to
     * leverage already-established practices used within the JDBC community. The severity level
     * impacts whether it is necessary to refresh the transaction after encountering an exception
     * error.
     */
    public static final int SEVERITY_WARNING = 1;
    /**
     * Set property with this name to Boolean.TRUE to hide details from exception messages.
     * When this property has the value Boolean.TRUE, JboException.getMessage() will return only the
     * span messages and not details.
     *  Default is to show details.
     */
    public static final String HIDE_DETAIL_EXCEPTIONS_HINT = "_%HIDEDETAILEXCEPTIONSHINT%_";

    // Not written by writeObject, so getSource returns null on a deserialized copy.
    private Object mSource; //source of exception

    /**
     * @param msgBaseText The base message text to use for the exception
     * @param errCode exception error code
     * @param errParams parameters to be substituted into message text
     */
    public JboWarning(String msgBaseText, String errCode, Object[] errParams) {
        super();
        // A plain helper, so isLocalizable returns false for exceptions built from literal text.
        mHelper = new JboExceptionHelper(this, msgBaseText, errCode, errParams);
    }

    /**
     * @param msgBaseText The base message text to use for the exception
     */
    public JboWarning(String msgBaseText) {
        // Uses an empty error code and no parameters.
        this(msgBaseText, "", null);
    }

    /**
     * @param resBundleClz ResourceBundle class containing default exception message
     * @param errCode exception error code
     * @param errParams parameters to be substituted into message text
     */
    public JboWarning(Class resBundleClz, String errCode, Object[] errParams) {
        super();
        // processHelper may return a different helper instance, so its result must be stored back
        // into mHelper.
        mHelper = new JboExHelperLocalized(this, resBundleClz, errCode, errParams);
        mHelper = mHelper.processHelper();
    }
    
    /** Creating an exception with the base message stored in a resource bundle
     *  for localization, through the resBundleDef object. 
     *  @param resBundleDef ResourceBundle object containing exception default message. 
     *  @param errCode exception error code 
     *  @param errParams parameters to be substituted into message text 
     */
    public JboWarning(ResourceBundleDef resBundleDef, String errCode, Object[] errParams) {
        super();
        mHelper = new JboExHelperLocalized(this, resBundleDef, errCode, errParams);
        mHelper = mHelper.processHelper();
    }

    /**
     * Gets the English messages that correspond to this aException+aDetails.
     * @return a message describing the exception.
     */
    public String getMessage() {
        return mHelper.getMessage();
    }

    /**
     * Gets the localized message.
     * @param locale to be used for retrieving localized message
     * @return a message describing the exception.
     */
    public String getLocalizedMessage(Locale locale) {
        return mHelper.getLocalizedMessage(locale);
    }


    /**
     * Gets the message with parameter substitutions but not prefixed with major error code or
     * details.
     * @return the base message
     */
    public String getBaseMessage() {
        return mHelper.getBaseMessage();
    }

    /**
     * Gets the resource bundle class containing localized messages.
     * @return the resource bundle class that holds localized messages
     */
    public Class getResourceClass() {
        return mHelper.getResourceClass();
    }

    /**
     * Gets the message with parameter substitutions but not prefixed with major error code or
     * details.
     * @param locale to be used for retrieving localized message
     * @return the localized base message
     */
    public String getLocalizedBaseMessage(Locale locale) {
        return mHelper.getLocalizedBaseMessage(locale);
    }

    /**
     * Gets the resource bundle name containing localized messages.
     * @return the resource bundle name that holds localized messages
     */
    public String getResourceName() {
        return mHelper.getResourceName();
    }


    /**
     * Gets the parameters referenced in the message
     * @return the params referenced in the message
     */
    public Object[] getErrorParameters() {
        return mHelper.getErrorParameters();
    }

    // Protected, so only subclasses can rewrite the parameters after construction.
    protected void setErrorParameters(Object[] oParams) {
        mHelper.setErrorParameters(oParams);
    }

    /**
     * Obtains a Map of tokens to parameter values.
     * @return the map of tokens to parameter values referenced in the message
     */
    public Map getErrorParametersMap() {
        return mHelper.getErrorParametersMap();
    }

    /**
     * Sets a Map of tokens to parameter values.
     * @param oParams The parameter values and their corresponding tokens
     */
    protected void setErrorParametersMap(Map oParams) {
        mHelper.setErrorParametersMap(oParams);
    }

    /**
     * Gets the exception error code identifying the message.
     * @return error code identifying the message
     */
    public String getErrorCode() {
        return mHelper.getErrorCode();
    }

    /**
     * Gets the product code for the exception error code identifying the message.
     * @return the product code "JBO"
     */
    public String getProductCode() {
        // Fixed value; it does not depend on the helper or on the error code.
        return JBO_PRODUCT_CODE;
    }

    /**
     * Gets the details nested within this exception.
     * @return the nested details
     */
    public Object[] getDetails() {
        return mHelper.getDetails();
    }

    /**
     * Gets the message from the detail objects.
     * @return detailed message string
     */
    public String getDetailMessage() {
        return mHelper.getDetailMessage();
    }

    /**
     * sets the details nested within this exception.
     */
    public void setDetails(Object[] details) {
        mHelper.setDetails(details);
    }


    /**
     * Adds detail to the exception. Normally used for nesting details in an exception.
     * @param detail nested detail
     */
    public void addToDetails(Object detail) {
        mHelper.addToDetails(detail);
    }


    /** Indicates if the exception is localized or not (like MlResourceBundles)*/
    public boolean isLocalizable() {
        // After deserialization the helper is always a plain JboExceptionHelper, so this returns
        // false even if the sender's exception was localized.
        return mHelper instanceof JboExHelperLocalized;
    }


    /* Returns the helper holding this exception's message state */
    protected JboExceptionHelper getJboExceptionHelper() {
        return mHelper;
    }

    /**
     * Sets the source object.
     * @param s source of exception
     */
    public void setSource(Object s) {
        mSource = s;
    }


    /** Returns the exception source(the object that threw the exception)
     *  Will return null if setSource was not previously called.
     * @return object the exception's source
     */
    public Object getSource() {
        return mSource;
    }

    /**
     * Gets the severity of the error.
     * @return int severity of error
     */
    public int getSeverity() {
        return mHelper.getSeverity();
    }

    /**
     * Sets the severity of the error.
     * @param aSev severity of error
     */
    public void setSeverity(int aSev) {
        mHelper.setSeverity(aSev);
    }

    /* Custom serialization of the message state */
    private void writeObject(ObjectOutputStream out) throws java.io.IOException {
        Locale locale = null;
        // Other streams carry no locale, so null is passed and the helper picks the locale.
        if (out instanceof PiggybackObjectOutputStream) {
            locale = ((PiggybackObjectOutputStream)out).getLocale();
        }
        // The message is resolved to a single locale before it is written. The receiver gets that
        // fixed text, not the resource bundle.
        String baseMsg = getLocalizedBaseMessage(locale);
        String errCode = getErrorCode();
        int severity = getSeverity();
        Object[] errParams = getErrorParameters();
        Map errParamsMap = getErrorParametersMap();
        Object[] details = getDetails();
        // The field order written here must exactly match the read order in readObject. Any change
        // to one must be made to the other.
        out.writeBoolean(isAppendCodes());
        // writeUTF rejects null strings and text over 65535 encoded bytes.
        out.writeUTF(baseMsg);
        out.writeUTF(errCode);
        out.writeInt(severity);
        // The count is written first so readObject can size the array before reading that many
        // objects.
        out.writeInt(errParams.length);
        for (int j = 0; j < errParams.length; j++) {
            out.writeObject(errParams[j]);
        }
        // Map values that are not Serializable are replaced by their String.valueOf text, so
        // writing the map cannot fail on them. Null values stay null. Replacing the value of an
        // existing key is not a structural change, so the keySet iteration is unaffected.
        if (errParamsMap != null) {
            for (Object token : errParamsMap.keySet()) {
                Object obj = errParamsMap.get(token);
                if (obj != null && !(obj instanceof java.io.Serializable))
                    errParamsMap.put(token, String.valueOf(obj));
            }
        }
        out.writeObject(errParamsMap);
        out.writeInt(details.length);
        for (int j = 0; j < details.length; j++) {
            out.writeObject(details[j]);
        }
    }

    /* Dual of writeObject */
    private void readObject(ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        // Reads fields in the same order writeObject wrote them.
        boolean bAppendCodes = in.readBoolean();
        String baseMsg = in.readUTF();
        String errCode = in.readUTF();
        int severity = in.readInt();
        Object[] errParams = new Object[in.readInt()];
        for (int j = 0; j < errParams.length; j++) {
            errParams[j] = in.readObject();
        }
        Map errParamsMap = (Map)in.readObject();
        Object[] details = new Object[in.readInt()];
        for (int j = 0; j < details.length; j++) {
            details[j] = in.readObject();
        }

        // Rebuilt from the already-localized base text, so the receiver shows the sender's locale.
        // The code and parameters are preserved.
        mHelper = new JboExceptionHelper(this, baseMsg, errCode, errParams);
        mHelper.setAppendCodes(bAppendCodes);
        mHelper.setErrorParametersMap(errParamsMap);
        // These setters delegate to mHelper, so they must run after the helper is assigned above.
        setDetails(details);
        setSeverity(severity);
    }

    public static String getTypeNameFromId(int typeId) {
        return ObjectTypeHelper.getTypeNameFromId(typeId);
    }

    /**
     * Gets a property from this object
     * @param name the name of the property requested
     * @return null if the property is not defined
     */
    public Object getProperty(String name) {
        return mHelper.getProperty(name);
    }


    /**
     * Gets a property from this object
     * @param name the name of the property requested
     * @param locale description of the locale context
     * @return null if the property is not defined
     */
    public Object getProperty(String name, LocaleContext locale) {
        return mHelper.getProperty(name, locale);
    }

    public Object refreshProperty(String name) {
        return mHelper.refreshProperty(name);
    }

    /**
     * @return Returns the properties.
     */
    public Hashtable getProperties() {
        return mHelper.getProperties();
    }

    /**
     * Sets a property on this object.
     */
    public void setProperty(String name, Object value) {
        mHelper.setProperty(name, value);
    }


    public void setLocaleContext(LocaleContext locale) {
        mHelper.setLocaleContext(locale);
    }

    /**
     * Get value of appendCodes.
     * @return boolean value of appendCodes.
     */
    public boolean isAppendCodes() {
        return mHelper.isAppendCodes();
    }

    /**
     * Set value of appendCodes.
     * @param appendCodes Value of attribute appendCodes.
     */
    public void setAppendCodes(boolean appendCodes) {
        mHelper.setAppendCodes(appendCodes);
    }


    // Severities 0, -1 and -2 mark errors only when this is a JboException. Any other severity,
    // and every instance that is not a JboException, counts as a warning.
    public boolean isWarning() {
        if (this instanceof JboException) {

            switch (getSeverity()) {
            case SEVERITY_RECOVERABLE_ERROR:
            case SEVERITY_RAC_RECOVERABLE_ERROR:
            case SEVERITY_ERROR:
                return false;
            }
        }
        return true;
    }


    /**
     * Indicates whether this exception occurred outside a UI context; always false here.
     */
    public boolean isExceptionInNonUIContext() {
        return false;
    }

    /**
     * Get whether this exception shows detail exception messages.
     * 
     * @return boolean - True/False is stored by setShowDetailExceptions. Default since nothing set is true.
     */
    public boolean isShowDetailExceptions() {
          // Only Boolean.TRUE hides details. An absent property (null) or any other value shows
          // them, so the default is to show.
          return !Boolean.TRUE.equals(getProperty(HIDE_DETAIL_EXCEPTIONS_HINT));
    }
    
    /**
     * Set whether this exception shows detail exception messages.
     * 
     * @param show - set to true to show detail exceptions, or false to hide them.
     */
    public void setShowDetailExceptions(boolean show) {
        // Showing stores null rather than Boolean.FALSE, so the hint falls back to the unset state
        // that isShowDetailExceptions already treats as showing.
        setProperty(HIDE_DETAIL_EXCEPTIONS_HINT, show ? null : Boolean.TRUE);
    }


    /**
     * Replaces the helper with its processed form.
     */
    public void processHelper() {
        // The result is stored because processHelper may return a new helper rather than change
        // the current one.
        mHelper = mHelper.processHelper();
    }
    
    
    public void adjustDefaultMessageId(String adjustedId, Map currentTokens) {
        mHelper.adjustDefaultMessageId(adjustedId, currentTokens);    
    }
}
