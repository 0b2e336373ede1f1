/*
 * Tests ExprDefUtils. Expression identifiers join their non-null parts with underscores and add
 * the owner type's name. They replace characters that cannot appear in a Groovy identifier and put
 * an underscore before a leading digit. buildSource wraps a validator's expression in a Groovy
 * method whose annotation names the attribute, validator, trigger type or message parameter.
 */
package oracle.jbo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import oracle.jbo.AttributeDef;
import oracle.jbo.rules.JboExpressionValidator;
import oracle.jbo.server.AttributeDefImpl;

import org.junit.Test;

public class ExprDefUtilsTest {

    @Test
    public void identifiersAreGroovyMethodNamesUniquePerOwnerType() {
        // The dot becomes an underscore and the owner type Expression is appended.
        assertEquals("Sal_Attribute_Expression", ExprDefUtils.getExprIdentifier("Sal.Attribute", null, null, OwnerType.Expression));
        // The hyphen becomes an underscore, and the leading digit gets an underscore in front.
        assertEquals("_1st_name", ExprDefUtils.getExprIdentifier("1st-name", null, null, null));
        // With no usable parts and the Unknown owner type, the identifier is "expr".
        assertEquals("expr", ExprDefUtils.getExprIdentifier(null, "", null, OwnerType.Unknown));
        assertEquals("a_b_c_Trigger", ExprDefUtils.getExprIdentifier("a", "b", "c", OwnerType.Trigger));
    }

    @Test
    public void validatorAnnotationsSplitThePathIntoTheirMembers() {
        AttributeDefImpl sal = new AttributeDefImpl("Sal", 0, AttributeDef.ATTR_PERSISTENT, Integer.class);
        JboExpressionValidator attrRule = new JboExpressionValidator("Val1", sal);
        attrRule.setTriggerType("BeforeCommit");
        // A rule with no attribute, so its annotation carries only the validator name.
        JboExpressionValidator rowRule = new JboExpressionValidator("Val2", null);

        String trigger = ExprDefUtils.buildSource(new ExpressionDef(attrRule, ExpressionDef.createTriggerExpression("true", "Trig")));
        assertTrue(trigger, trigger.contains("@TriggerExpression(attributeName='Sal', name='Val1', triggerType='BeforeCommit') def Sal_Val1_Trig_Trigger() {true\n}"));
        String param = ExprDefUtils.buildSource(new ExpressionDef(attrRule, ExpressionDef.createMessageParameterExpression("1", "p1")));
        assertTrue(param, param.contains("@MessageParameterExpression(attributeName='Sal', validatorName='Val1', name='p1')"));
        String rule = ExprDefUtils.buildSource(new ExpressionDef(rowRule, ExpressionDef.createValidationExpression("true")));
        assertTrue(rule, rule.contains("@ValidatorExpression(name='Val2') def Val2_expression_ValidationRule() {true\n}"));
    }
}
