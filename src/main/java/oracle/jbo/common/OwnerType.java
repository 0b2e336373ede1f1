package oracle.jbo.common;

/**
 * What an expression belongs to. It selects the expression's path shape, its XML tag and the
 * annotation of its generated Groovy method.
 */
public enum OwnerType {
    Unknown,
    Expression,
    DefaultValue,
    RecalcExpression,
    BoundParameter,
    Variable,
    Trigger,
    ValidationRule,
    OnCondition,
    Property,
    MessageParameterValues,
    CompOper
}
