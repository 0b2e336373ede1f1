package oracle.jbo;

import oracle.adf.share.security.AllowUntrustedScriptAccess;
import oracle.jbo.format.Formatter;

/**
 * As on AttributeDef, only the method names listed here are reachable from untrusted scripts. A
 * rename must be mirrored in this string list.
 */
@AllowUntrustedScriptAccess(methodNames=
{
    "getDisplayHint", "getControlType", "getDisplayWidth", "getDisplayHeight", "getHint", "getFormattedAttribute", "getFormat", "getFormatter",
    "getFormatterClassName", "getLocaleName", "parseFormattedAttribute"
})
public interface AttributeHints extends GenericHints {
    // Hint property names used for accessing the currently supported hints
    String HINT_NAME_LABEL = "label";
    String HINT_NAME_LABEL_PLURAL = "labelPlural";
    String HINT_NAME_FORMAT = "format";
    String HINT_NAME_TOOLTIP = "tooltip";
    String HINT_NAME_DISPLAY_HINT = "displayHint";
    String HINT_NAME_DISPLAY_HEIGHT = "displayHeight";
    String HINT_NAME_DISPLAY_WIDTH = "displayWidth";
    String HINT_NAME_MANDATORY = "mandatory";
    String HINT_NAME_UPDATEABLE = "updateable";
    String HINT_NAME_CTL_TYPE = "controlType";
    String HINT_NAME_AUTOSUBMIT = "autoSubmit";
    String HINT_NAME_PAYLOAD_HINT = "payloadHint";
    String HINT_NAME_DESCRIPTION = "description";
    String HINT_NAME_LOVNAME = "lovName";
    String HINT_NAME_FIELD_ORDER = "fieldOrder";
    String HINT_NAME_CATEGORY = "category";
    String HINT_NAME_MIN_VALUE = "minValue";
    String HINT_NAME_MAX_VALUE = "maxValue";
    String HINT_NAME_SECRET = "secret";
    String HINT_NAME_WATERMARK = "Watermark";
    String HINT_NAME_MIN_LENGTH = "minLength";
    String HINT_NAME_MAX_LENGTH = "maxLength";
    String HINT_NAME_TIMEZONEID = "TimeZoneID";

    // ATTRIBUTE_ names are upper-case keys, a separate set from the camel-case HINT_NAME_ keys
    // above. The two sets mostly spell the same hint differently, for example "label" and "LABEL".
    String ATTRIBUTE_LABEL = "LABEL";
    String ATTRIBUTE_LABEL_PLURAL = "LABEL_PLURAL";
    String ATTRIBUTE_TOOLTIP = "TOOLTIP";
    String ATTRIBUTE_DEFINITION_STATE = "DEFINITION_STATE";

    String ATTRIBUTE_DISPLAY_HINT = "DISPLAYHINT";
    String ATTRIBUTE_CTL_TYPE = "CONTROLTYPE";
    String ATTRIBUTE_CTL_DISPLAYWIDTH = "DISPLAYWIDTH";
    String ATTRIBUTE_CTL_DISPLAYHEIGHT = "DISPLAYHEIGHT";

    String ATTRIBUTE_CTL_FORMTYPE = "FORMTYPE";
    String ATTRIBUTE_BINDEDITOR_LABEL = "BINDEDITORLABEL";

    String ATTRIBUTE_AUTOSUBMIT = "AUTOSUBMIT";

    // Unlike the other ATTRIBUTE_ keys this one is mixed case, and it is the same string as
    // HINT_NAME_TIMEZONEID.
    String ATTRIBUTE_TIMEZONE_ID = "TimeZoneID";

    String ATTRIBUTE_LOVNAME = "LOVNAME";

    String ATTRIBUTE_PAYLOAD_HINT = "PAYLOADHINT";

    String ATTRIBUTE_REQUIRED_HINT = "REQUIRED";

    String ATTRIBUTE_CTL_FIELD_ORDER = "FIELDORDER";

    String ATTRIBUTE_CTL_CATEGORY = "CATEGORY";

    // CTLTYPE_ codes are not contiguous: 102 and 104 are unassigned, and LIST (105) is declared
    // among the later codes. ControlType.getControlType(int) returns null for any code not listed,
    // such as 102.
    int CTLTYPE_DEFAULT = 100;
    int CTLTYPE_EDIT = 101;
    int CTLTYPE_DATE = 103;

    int CTLTYPE_TOGGLE = 106;
    int CTLTYPE_IMAGE = 107;

    int CTLTYPE_LOV = 108;
    int CTLTYPE_LIST = 105;
    int CTLTYPE_COMBO = 109;
    int CTLTYPE_CHECKBOX = 110;
    int CTLTYPE_RADIOGRP = 111;

    int CTLTYPE_NUMEDIT = 112;
    int CTLTYPE_COMBOLOV = 113;
    int CTLTYPE_LISTBOX = 114;
    int CTLTYPE_DELIMITEDIDS_CHOICE = 115;

    // CTL_ strings serve as the xmlTag of each ControlType.
    String CTL_DEFAULT = "default";
    String CTL_EDIT = "edit";
    String CTL_DATE = "date";
    String CTL_IMAGE = "image";
    String CTL_INPUT_TEXT_LOV = "input_text_lov";
    String CTL_CHOICE_LIST = "choice"; // popup list
    String CTL_COMBO_BOX = "combo"; // popup LOV with list of choices
    String CTL_CHECK_BOX = "check_box"; // check box
    String CTL_RADIO_GROUP = "radio";
    String CTL_NUMBER_EDIT = "number_edit";
    String CTL_COMBO_BOX_LOV = "combo_lov"; // popup LOV but with textbox
    String CTL_LIST_BOX = "list"; // a list box with multi selection
    String CTL_DELIMITEDIDS_CHOICE = "delimited_ids_choice"; // popup list

    String ATTRIBUTE_DISPLAY_HINT_DISPLAY = "Display";
    String ATTRIBUTE_DISPLAY_HINT_HIDE = "Hide";

    // This has the same text as ATTRIBUTE_DISPLAY_HINT_HIDE, so the string "Hide" alone does not
    // show whether it came from the display hint or the payload hint.
    String ATTRIBUTE_PAYLOAD_HINT_HIDE = "Hide";
    String ATTRIBUTE_PAYLOAD_HINT_SHOW = "Show";

    String ATTRIBUTE_REQUIRED_HINT_REQUIRED = "Required";
    String ATTRIBUTE_REQUIRED_HINT_SELECTIVELY_REQUIRED =
        "SelectivelyRequired";
    String ATTRIBUTE_REQUIRED_HINT_OPTIONAL = "Optional";

    String ATTRIBUTE_FORM_TYPE_SHORT = "Summary";
    String ATTRIBUTE_FORM_TYPE_DETAIL = "Detail";

    // hint entries not stored in the definition object, used only by the runtime
    String FMT_FORMATTER = "FMT_FORMATTER";
    String FMT_FORMAT = "FMT_FORMAT";

    // Internal UIHints
    String PNAME_TextField = "DCTextField";
    String PNAME_Button = "DCButton";
    String PNAME_LovButton = "DCLovButton";
    String PNAME_ComboBox = "DCComboBox";
    String PNAME_ComboBoxLovEdit = "DCComboBoxLovEdit";
    String PNAME_ButtonGroup = "DCButtonGroup";
    String PNAME_EnumList = "DCEnumList";
    String PNAME_ROWNUMATTR = "_ROWNUM___ATTR_";
    String PNAME_ENSURE_KEY_ATTR = "PNAME_ENSURE_KEY_ATTR";
    String PNAME_SOURCENAME_ACCESSOR = "PNAME_SOURCENAME_ACCESSOR";
    String PNAME_SOURCENAME_ATTR = "PNAME_SOURCENAME_ATTR";

    /**
     * Get the hint for displaying an attribute.
     */
    String getDisplayHint(LocaleContext locale);

    /**
     * Get the payload hint for the attribute.
     */
    String getPayloadHint(LocaleContext locale);

    /**
     * Get the UI control type that displays the attribute.
     * @return one of the CTLTYPE constants
     */
    int getControlType(LocaleContext locale);

    /**
     * Get the custom display width.
     * @return 0 if none was set by developer
     */
    int getDisplayWidth(LocaleContext locale);

    /**
     * Get the custom display height.
     * @return 0 if none was set by developer
     */
    int getDisplayHeight(LocaleContext locale);

    /**
     * Gets the property values defined as string
     * @return null if no property with such name exists
     */
    public String getHint(LocaleContext locale, String hintName);

    /**
     * Tests if the formatting information has been defined
     * @return true if formatting information is defined
     */
    public boolean hasFormatInformation(LocaleContext locale);

    /**
     * Return a formatted string representation of the attribute
     * in a AttributeList using the client hints.
     * @param attrs The list of attributes where the attribute to return a formatted string representation resides.
     * @param locale The locale to format the String
     */
    public String getFormattedAttribute(AttributeList attrs,
                                        LocaleContext locale);

    /**
     * Convert a String (which represents a value for an attribute) into
     * the corresponding object using the client hints.
     * The String is expected to be in the same format as would be produced
     * by getFormattedAttribute.
     * @param text the String to format
     * @param locale The locale used to format number, date etc.
     */
    public Object parseFormattedAttribute(String text, LocaleContext locale);

    /**
     * detects if the attribute value which has no associated LOV
     * should be displayed in a short form - i.e. using just a text box
     * instead of form row based used by Summary pages.
     * @return true if should be displayed in a single text edit form field
     *         when displayed in read-only form.
     */
    boolean displayInShortForm(LocaleContext locale);

    /**
     * Returns the format used by the attribute
     * 
     **/
    public String getFormat(LocaleContext locale);

    /**
     * Returns the formatter used by the attribute
     * The developer needs to cast the obtained Formatter 
     * to the specific formatter used:
     * NumberFormatter, DateFormatter, etc.
     */
    public Formatter getFormatter(LocaleContext locale);

    /**
     * Returns the name of the formatter used by the attribute
     */
    public String getFormatterClassName(LocaleContext locale);

    /**
     * Get the locale-adjusted value of a resource named hint.
     * @param locale locale context for which the value should be returned
     * @param hintName name of the hint
     * @return null if there's no value translated to this language
     */
    String getLocaleName(LocaleContext locale, String hintName);

    String[][] getCompOpers(LocaleContext locale);

    /**
     * return true if field should be submitted to the server when it loses
     * focus for an interested component to act upon the value
     * @return true if field should be auto posted to the server
     */
    boolean isAutoSubmit(LocaleContext locale);

    /**
     * Return the value of the FIELDORDER hint,
     * used by the model to render display order of the attributes.
     * @param locale
     * @return FIELDORDER hint
     */
    double getFieldOrder(LocaleContext locale);

    /**
     * Return the value of the CATEGORY hint,
     * a string used by the client to group the attributes.
     * @param locale
     * @return category hint
     */
    String getCategory(LocaleContext locale);

    /**
     * Return the simple name of the list of values associated with this attribute.
     * @return the name of the list of values, or NULL if none
     */
    public String getLOVName();

    // Maps each CTLTYPE_ code to an XML tag (a CTL_ string) and a subtype (a PNAME_ name); either
    // may be null. Subtypes are shared: LIST, COMBO and DELIMITEDIDS_COMBO all use PNAME_ComboBox,
    // and TOGGLE and CHECKBOX both use PNAME_Button. A subtype therefore does not identify a
    // single control type.
    public enum ControlType {
        DEFAULT(CTLTYPE_DEFAULT, CTL_DEFAULT, null),
        EDIT(CTLTYPE_EDIT, CTL_EDIT, PNAME_TextField),
        DATE(CTLTYPE_DATE, CTL_DATE, null),
        /**
         * TOGGLE has no XML tag, so getXmlTag() returns null for it.
         */
        TOGGLE(CTLTYPE_TOGGLE, null, PNAME_Button),
        IMAGE(CTLTYPE_IMAGE, CTL_IMAGE, null),
        LOV(CTLTYPE_LOV, CTL_INPUT_TEXT_LOV, PNAME_LovButton),
        LIST(CTLTYPE_LIST, CTL_CHOICE_LIST, PNAME_ComboBox),
        COMBO(CTLTYPE_COMBO, CTL_COMBO_BOX, PNAME_ComboBox),
        CHECKBOX(CTLTYPE_CHECKBOX, CTL_CHECK_BOX, PNAME_Button),
        RADIOGRP(CTLTYPE_RADIOGRP, CTL_RADIO_GROUP, PNAME_ButtonGroup),
        NUMEDIT(CTLTYPE_NUMEDIT, CTL_NUMBER_EDIT, null),
        COMBOLOV(CTLTYPE_COMBOLOV, CTL_COMBO_BOX_LOV, PNAME_ComboBoxLovEdit),
        LISTBOX(CTLTYPE_LISTBOX, CTL_LIST_BOX, PNAME_EnumList),
        DELIMITEDIDS_COMBO(CTLTYPE_DELIMITEDIDS_CHOICE,
                           CTL_DELIMITEDIDS_CHOICE, PNAME_ComboBox);

        /**
         * These fields are set only by the constructor.
         */
        private int attributeHint;
        private String xmlTag;
        private String subType;

        private ControlType(int attributeHint, String xmlTag, String subType) {
            this.attributeHint = attributeHint;
            this.xmlTag = xmlTag;
            this.subType = subType;
        }

        public int getAttributeHint() {
            return attributeHint;
        }

        public String getSubType() {
            return subType;
        }

        public String getXmlTag() {
            return xmlTag;
        }

        /**
         * Linear search over values(). Codes are unique, so at most one constant matches. Returns
         * null for an unmapped code, so callers must check the result before dereferencing it.
         */
        public static ControlType getControlType(int attributeHint) {
            for (ControlType ctlType : values()) {
                if (ctlType.attributeHint == attributeHint) {
                    return ctlType;
                }
            }

            return null;
        }

        /**
         * attributeHints must not be null. As in the int form, a control type code with no
         * matching ControlType gives null.
         */
        public static ControlType getControlType(AttributeHints attributeHints,
                                                 LocaleContext locale) {
            return getControlType(attributeHints.getControlType(locale));
        }
    }
}
