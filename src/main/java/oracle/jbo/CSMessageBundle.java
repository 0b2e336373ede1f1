package oracle.jbo;

import java.util.ListResourceBundle;

/** The framework's default message bundle: message id to English text. Texts hold no bare apostrophes. */
public class CSMessageBundle extends ListResourceBundle {
    /** {0} type name, {1} definition name, {2} owner name. */
    public static final String EXC_NO_DEF = "25002";
    /** {0} method, {1} parameter, {2} value, {3} reason. */
    public static final String EXC_INVALID_PARAM = "25006";

    private static final Object[][] sMessages = {
        { EXC_NO_DEF, "{0} definition {1} not found in {2}." },
        { EXC_INVALID_PARAM, "Invalid value {2} for parameter {1} of {0}: {3}." },
        { "25077", "Bind variable {0} cannot be resolved: the structure definition of row {1} does not supply row-match bind values." },
        { "25088", "Personalized definition {0} has no corresponding static definition." },
        { "26004", "Definition {0} cannot use {1} as its base definition because {1} is {0} itself or extends it." },
        { "27040", "Value {3} for attribute {2} of {1} is too long for the maximum length of the attribute." },
        { "27041", "Value {3} for attribute {2} of {1} exceeds the precision or scale of the attribute." },
    };

    protected Object[][] getContents() {
        return sMessages;
    }
}
