package oracle.jbo.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import oracle.jbo.ExprDef;
import oracle.jbo.JboException;

/**
 * Turns an ExprDef into the Groovy method that a code source holds, and code back into lines.
 * <p>
 * The method of an expression reads: line 1 "[annotations] def id() {" directly followed by the
 * expression's first line, then its other lines verbatim, then "}" alone. The code source's shredder
 * therefore gives back exactly the expression lines as the method body.
 */
public final class ExprDefUtils {
    private ExprDefUtils() {
    }

    /**
     * Returns { code lines, body lines } of the expression's method, or null when the expression
     * text is null or empty.
     */
    @SuppressWarnings("unchecked")
    public static List<String>[] buildSourceLines(ExprDef exprDef) {
        String expr = exprDef.getExpressionSource();
        if (expr == null || expr.isEmpty()) {
            return null;
        }
        ArrayList<String> body = (ArrayList<String>)readLines(expr);
        ArrayList<String> code = new ArrayList<String>(body.size() + 1);
        StringBuilder first = new StringBuilder();
        if (exprDef.supportsAnnotation()) {
            first.append(buildMetaAnnotation(exprDef));
            String ownerAnnotation = buildOwnerAnnotation(exprDef);
            if (ownerAnnotation != null) {
                first.append(ownerAnnotation).append(' ');
            }
        }
        first.append("def ").append(exprDef.getExprIdentifier()).append("() {").append(body.get(0));
        code.add(first.toString());
        for (int i = 1; i < body.size(); i++) {
            code.add(body.get(i));
        }
        code.add("}");
        return new List[] { code, body };
    }

    /**
     * The whole script text of the expression's method, or "" when there is no expression.
     */
    public static String buildSource(ExprDef exprDef) {
        List<String>[] lists = buildSourceLines(exprDef);
        if (lists == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String line : lists[0]) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /**
     * Splits the code into lines as BufferedReader.readLine does; null for null code or no lines.
     */
    public static List<String> readLines(String code) {
        if (code == null) {
            return null;
        }
        ArrayList<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new StringReader(code));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        } catch (IOException e) {
            throw new JboException(e);
        }
        return lines.isEmpty() ? null : lines;
    }

    /**
     * Builds a Groovy method name from the non-empty name parts joined by '_', every character
     * that may not stand in a Java identifier turned into '_', and the owner type appended unless it
     * is Unknown or null. Example: ("Sal.Attribute", null, null, Expression) gives
     * "Sal_Attribute_Expression".
     */
    public static String getExprIdentifier(String objectName, String attributeName, String triggerName, OwnerType type) {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[] { objectName, attributeName, triggerName }) {
            if (part != null && !part.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append('_');
                }
                sb.append(part);
            }
        }
        if (sb.length() == 0) {
            sb.append("expr");
        }
        for (int i = 0; i < sb.length(); i++) {
            if (!Character.isJavaIdentifierPart(sb.charAt(i))) {
                sb.setCharAt(i, '_');
            }
        }
        if (!Character.isJavaIdentifierStart(sb.charAt(0))) {
            sb.insert(0, '_');
        }
        if (type != null && type != OwnerType.Unknown) {
            sb.append('_').append(type.name());
        }
        return sb.toString();
    }

    // The META annotation carries the owner type, trust mode and type-checked mode as qualified
    // enum references, which is the form the script helper reads back.
    private static String buildMetaAnnotation(ExprDef exprDef) {
        OwnerType type = exprDef.getOwnerType() != null ? exprDef.getOwnerType() : OwnerType.Unknown;
        return "@oracle.jbo.ExprDef.META(type=oracle.jbo.common.OwnerType." + type.name() +
               ", trustMode=oracle.jbo.ExprEval.TrustMode." + exprDef.getTrustMode().name() +
               ", typeCheckedMode=oracle.jbo.ExprEval.TypeCheckedMode." + exprDef.getTypeCheckedMode().name() + ") ";
    }

    // The owner annotation whose members rebuild exactly exprDef.getPath(); null for Unknown.
    private static String buildOwnerAnnotation(ExprDef exprDef) {
        OwnerType type = exprDef.getOwnerType();
        if (type == null || type == OwnerType.Unknown) {
            return null;
        }
        if (exprDef instanceof ExpressionDef && ((ExpressionDef)exprDef).getParent() == null) {
            // no parent, no path: the method is found by its name
            return null;
        }
        String path = exprDef.getPath();
        if (path == null) {
            return null;
        }
        switch (type) {
        case Expression:
            return "@TransientValueExpression(attributeName=" + quote(path) + ")";
        case DefaultValue:
            return "@DefaultValueExpression(attributeName=" + quote(path) + ")";
        case RecalcExpression:
            return "@RefreshExpression(attributeName=" + quote(path) + ")";
        case Variable:
            return "@VariableExpression(path=" + quote(path) + ")";
        case CompOper:
            return "@CriteriaOperationExpression(name=" + quote(path) + ")";
        case BoundParameter: {
            int dot = path.lastIndexOf('.');
            return "@AccessorParameterExpression(accessorName=" + quote(path.substring(0, Math.max(dot, 0))) +
                   ", name=" + quote(path.substring(dot + 1)) + ")";
        }
        case ValidationRule:
            return "@ValidatorExpression(" + splitPath(path, new String[] { "name" }) + ")";
        case OnCondition:
            return "@ValidatorConditionExpression(" + splitPath(path, new String[] { "name" }) + ")";
        case Property:
            return "@PropertyExpression(" + splitPath(path, new String[] { "name" }) + ")";
        case Trigger:
            return "@TriggerExpression(" + splitPath(path, new String[] { "name", "triggerType" }) + ")";
        case MessageParameterValues:
            return "@MessageParameterExpression(" + splitPath(path, new String[] { "validatorName", "name" }) + ")";
        default:
            return null;
        }
    }

    // Takes the last segments of the dotted path for the given members, last segment first; what
    // is left in front becomes attributeName.
    private static String splitPath(String path, String[] members) {
        String[] values = new String[members.length];
        String rest = path;
        for (int i = members.length - 1; i >= 0; i--) {
            int dot = rest.lastIndexOf('.');
            values[i] = rest.substring(dot + 1);
            rest = dot >= 0 ? rest.substring(0, dot) : null;
            if (rest == null && i > 0) {
                // fewer segments than members: the remaining members stay empty
                for (int j = i - 1; j >= 0; j--) {
                    values[j] = "";
                }
                break;
            }
        }
        StringBuilder sb = new StringBuilder();
        if (rest != null) {
            sb.append("attributeName=").append(quote(rest)).append(", ");
        }
        for (int i = 0; i < members.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(members[i]).append('=').append(quote(values[i]));
        }
        return sb.toString();
    }

    // A single-quoted Groovy string stays a constant (no GString interpolation).
    private static String quote(String s) {
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
