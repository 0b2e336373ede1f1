/*
 * Pairs each hint name with the JSON field of a describe attribute node that carries its value.
 * DescribeHandler.obtainValue scans values() in declaration order, takes the first constant whose
 * hint name equals the requested hint, and reads that constant's field from the node. A hint with
 * no constant here gets no value from the node.
 */
package oracle.adf.model.rest.describe;

import oracle.jbo.AttributeHints;

/**
 * The hints loaded into every describe attribute, each with the field of the attribute's JSON
 * node that holds its value.
 */
public enum HintAttrPropertyMapper {
    /**
     * Adding a constant here makes obtainValue read the new field for its hint, with no change
     * needed in DescribeHandler.
     */
    LABEL(AttributeHints.ATTRIBUTE_LABEL, AttributeHints.HINT_NAME_LABEL),
    LABEL_PLURAL(AttributeHints.ATTRIBUTE_LABEL_PLURAL, AttributeHints.HINT_NAME_LABEL_PLURAL),
    TOOLTIP(AttributeHints.ATTRIBUTE_TOOLTIP, AttributeHints.HINT_NAME_TOOLTIP),
    DISPLAYHINT(AttributeHints.ATTRIBUTE_DISPLAY_HINT, AttributeHints.HINT_NAME_DISPLAY_HINT),
    CONTROLTYPE(AttributeHints.ATTRIBUTE_CTL_TYPE, AttributeHints.HINT_NAME_CTL_TYPE),
    DISPLAYWIDTH(AttributeHints.ATTRIBUTE_CTL_DISPLAYWIDTH, AttributeHints.HINT_NAME_DISPLAY_WIDTH),
    DISPLAYHEIGHT(AttributeHints.ATTRIBUTE_CTL_DISPLAYHEIGHT, AttributeHints.HINT_NAME_DISPLAY_HEIGHT),
    AUTOSUBMIT(AttributeHints.ATTRIBUTE_AUTOSUBMIT, AttributeHints.HINT_NAME_AUTOSUBMIT),
    TIMEZONEID(AttributeHints.ATTRIBUTE_TIMEZONE_ID, AttributeHints.HINT_NAME_TIMEZONEID),
    PAYLOADHINT(AttributeHints.ATTRIBUTE_PAYLOAD_HINT, AttributeHints.HINT_NAME_PAYLOAD_HINT),
    FIELDORDER(AttributeHints.ATTRIBUTE_CTL_FIELD_ORDER, AttributeHints.HINT_NAME_FIELD_ORDER),
    CATEGORY(AttributeHints.ATTRIBUTE_CTL_CATEGORY, AttributeHints.HINT_NAME_CATEGORY);

    /**
     * obtainValue compares this with the requested hint using equals, so the match must be exact,
     * case included.
     */
    private final String mHintName;
    private final String mAttrPropertyName;

    private HintAttrPropertyMapper(String hintName, String attrPropertyName) {
        mHintName = hintName;
        mAttrPropertyName = attrPropertyName;
    }

    public String getHintName() {
        return mHintName;
    }

    /**
     * @return the field of the attribute's JSON node that holds the hint's value
     */
    public String getAttrPropertyName() {
        return mAttrPropertyName;
    }
}
