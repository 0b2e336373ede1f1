/*
 * Rejects, at compile time, untrusted script code that names, constructs, casts to or declares a
 * class outside the allow rules, or that uses a member reaching the runtime. visit first decides
 * whether scanning applies at all: there must be a compile context or the SCANNING flag set
 * earlier by ExprPrecompileTransformation, and a trust supplier must not have turned scanning off.
 * It then runs one Scanner over the body of each untrusted, non-main method of the script class.
 * The Scanner records every violation and keeps walking, so one compile reports all of them.
 * isMain and isUntrusted are shared with the type checking and timeout transformations.
 */
package oracle.jbo.script;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.adf.share.security.AllowUntrustedScriptAccess;
import oracle.jbo.ExprCompileContext;
import oracle.jbo.ExprDef;
import oracle.jbo.ExprEval;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.AnnotationNode;
import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.CodeVisitorSupport;
import org.codehaus.groovy.ast.DynamicVariable;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.Variable;
import org.codehaus.groovy.ast.expr.CastExpression;
import org.codehaus.groovy.ast.expr.ClassExpression;
import org.codehaus.groovy.ast.expr.ConstructorCallExpression;
import org.codehaus.groovy.ast.expr.DeclarationExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.MethodPointerExpression;
import org.codehaus.groovy.ast.expr.PropertyExpression;
import org.codehaus.groovy.ast.expr.StaticMethodCallExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.ForStatement;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;
import org.codehaus.groovy.syntax.SyntaxException;
import org.codehaus.groovy.transform.ASTTransformation;
import org.codehaus.groovy.transform.GroovyASTTransformation;

/**
 * Compile-time half of the untrusted script checks (the run-time half is ExprEvalWrapper): in
 * untrusted methods, classes may be named, constructed or used statically only when they are
 * allowed, and members that reach the runtime itself may not be used. Calls on dynamically typed
 * receivers are left to run time.
 */
@GroovyASTTransformation(phase = CompilePhase.CANONICALIZATION)
public class ExprScanTransformation implements ASTTransformation {
    /**
     * Names matched exactly by isBuiltIn. A built-in class may be named, cast to and declared, and
     * any of its static members may be used, forbidden names aside. It may also be constructed
     * unless it carries AllowUntrustedScriptAccess, whose allowConstructor then decides.
     */
    private static final Set<String> ALLOWED_CLASSES = new HashSet<String>(Arrays.asList(
        "java.lang.String", "java.lang.StringBuilder", "java.lang.Math", "java.lang.Number", "java.lang.Integer",
        "java.lang.Long", "java.lang.Short", "java.lang.Byte", "java.lang.Double", "java.lang.Float",
        "java.lang.Boolean", "java.lang.Character", "java.sql.Date", "java.sql.Timestamp", "java.util.Date",
        "java.util.List", "java.util.ArrayList", "java.util.Map", "java.util.HashMap", "java.util.LinkedHashMap",
        "java.util.Set", "java.util.HashSet", "oracle.jbo.JboException"));
    /**
     * Prefixes ending in a dot, so only classes of these packages and their subpackages match;
     * java.math.BigDecimal matches the first, a class in a package named java.mathx would not.
     */
    private static final List<String> ALLOWED_PACKAGES = Arrays.asList("java.math.", "oracle.jbo.domain.");
    /**
     * Checked by name whatever the receiver's type, for method calls, property reads, method
     * pointers and dynamic variables. Both getter and property forms are listed, because a
     * property expression carries only the property name.
     */
    private static final Set<String> FORBIDDEN_MEMBERS = new HashSet<String>(Arrays.asList(
        "getClass", "class", "getMetaClass", "metaClass", "setMetaClass", "invokeMethod", "getBinding", "binding",
        "setBinding", "evaluate", "execute", "getClassLoader", "classLoader", "forName", "newInstance", "pushTrust"));

    public void visit(ASTNode[] nodes, SourceUnit source) {
        ClassNode cn = (ClassNode) nodes[1];
        ExprCompileContext ctx = ExprEval.getCompileContext();
        // The flag comes from ExprScriptScanning on the preamble's marker method, recorded on the
        // script class in an earlier phase; it makes scanning apply even with no compile context.
        boolean forced = ExprPrecompileTransformation.isFlagged(source, ExprPrecompileTransformation.SCANNING);
        // With neither a context nor the flag there is nothing to decide trust from, so nothing is
        // scanned.
        if (ctx == null && !forced) {
            return;
        }
        // A supplier that turns scanning off wins even over the forced flag; with no context or no
        // supplier, scanning stays on.
        ExprTrustSupplier ts = ctx != null ? ctx.getExprTrustSupplier() : null;
        if (ts != null && !ts.isScanningEnabled()) {
            return;
        }
        Scanner scanner = new Scanner(source);
        // A node other than the script class is a class the source declares itself. In untrusted
        // code this is reported, and the class's own methods are not scanned.
        if (!cn.isScript()) {
            if (forced || isUntrustedScript(ctx)) {
                scanner.error(cn, "Class declarations are not allowed in untrusted scripts: " + cn.getName());
            }
            return;
        }
        // Methods without code and the static main method are skipped; every other method is
        // scanned only when it is untrusted.
        for (MethodNode method : cn.getMethods()) {
            if (method.getCode() != null && !isMain(method) && isUntrusted(method, ctx, forced)) {
                method.getCode().visit(scanner);
            }
        }
    }

    /**
     * Any static method named main counts, whatever its parameters.
     */
    static boolean isMain(MethodNode method) {
        return method.isStatic() && "main".equals(method.getName());
    }

    /**
     * A method's own ExprDef.META trust mode decides; else the trust mode of the expression it
     * compiles. Expressions without an ExprDef are trusted.
     */
    static boolean isUntrusted(MethodNode method, ExprCompileContext ctx, boolean forced) {
        // The forced flag makes every method untrusted, even one whose META annotation says
        // trusted.
        if (forced) {
            return true;
        }
        // Only a META annotation that sets trustMode explicitly decides here; a META without that
        // member falls through to the compile context.
        List<AnnotationNode> meta = method.getAnnotations(ClassHelper.make(ExprDef.META.class));
        if (meta != null && !meta.isEmpty() && meta.get(0).getMember("trustMode") != null) {
            return ScriptHelper.getTrustMode(method) == ExprEval.TrustMode.untrusted;
        }
        if (ctx == null) {
            return false;
        }
        // The context is pointed at this method before getExprDef is asked, so the ExprDef looked
        // up is the one for this method.
        ctx.setCurrentNode(method);
        ExprDef exprDef = ctx.getExprDef();
        // A method with no ExprDef counts as trusted.
        return exprDef != null && exprDef.getTrustMode() == ExprEval.TrustMode.untrusted;
    }

    /**
     * Used only for a class the script declares. A code source compile is never untrusted here;
     * otherwise the context's ExprDef decides, without setting a current node.
     */
    private static boolean isUntrustedScript(ExprCompileContext ctx) {
        if (ctx == null || ctx.isCodeSource()) {
            return false;
        }
        ExprDef exprDef = ctx.getExprDef();
        return exprDef != null && exprDef.getTrustMode() == ExprEval.TrustMode.untrusted;
    }

    /**
     * Walks method bodies; each visit method checks its node and then continues into the children,
     * except where noted, so nested expressions are checked too.
     */
    private static class Scanner extends CodeVisitorSupport {
        private final SourceUnit mSource;

        Scanner(SourceUnit source) {
            mSource = source;
        }

        /**
         * addErrorAndContinue records the error without stopping the compile, so later nodes are
         * still scanned; the message carries the node's line and column.
         */
        void error(ASTNode node, String msg) {
            mSource.getErrorCollector().addErrorAndContinue(
                new SyntaxErrorMessage(new SyntaxException(msg, node.getLineNumber(), node.getColumnNumber()), mSource));
        }

        /**
         * Loads the class to read its AllowUntrustedScriptAccess. A class that cannot be loaded (a
         * runtime exception or a linkage error) counts as not annotated, so only the built-in
         * rules can still allow it.
         */
        private static AllowUntrustedScriptAccess allowAnnotation(ClassNode type) {
            try {
                Class c = type.getTypeClass();
                return (AllowUntrustedScriptAccess) c.getAnnotation(AllowUntrustedScriptAccess.class);
            } catch (RuntimeException e) {
                return null;
            } catch (LinkageError e) {
                return null;
            }
        }

        /**
         * Exact name match first, then the package prefixes.
         */
        private static boolean isBuiltIn(String name) {
            if (ALLOWED_CLASSES.contains(name)) {
                return true;
            }
            for (String pkg : ALLOWED_PACKAGES) {
                if (name.startsWith(pkg)) {
                    return true;
                }
            }
            return false;
        }

        private static boolean isClassAllowed(ClassNode type) {
            // Arrays are judged by their component type, recursively, so String[][] is allowed and
            // Object[] is not. Primitive types are always allowed.
            return type.isArray() ? isClassAllowed(type.getComponentType()) : ClassHelper.isPrimitiveType(type) || isBuiltIn(type.getName()) || allowAnnotation(type) != null;
        }

        /**
         * Built-in classes allow any static member. Other classes allow only the names in the
         * annotation's methodNames, so an annotated class with an empty list allows none.
         */
        private static boolean isStaticMemberAllowed(ClassNode type, String member) {
            if (isBuiltIn(type.getName())) {
                return true;
            }
            AllowUntrustedScriptAccess allow = allowAnnotation(type);
            return allow != null && Arrays.asList(allow.methodNames()).contains(member);
        }

        /** A null member is a name computed at run time, which the scan cannot check. */
        private void checkMember(ASTNode node, String member) {
            // Example: obj."$name"() has no constant method name, so the member is null and
            // reported as computed; obj.getClass() is reported by name.
            if (member == null || FORBIDDEN_MEMBERS.contains(member)) {
                error(node, "Untrusted script may not use " + (member != null ? member : "a computed member name"));
            }
        }

        private void checkStatic(ASTNode node, ClassNode type, String member) {
            // Both checks run: Math.getClass() fails in checkMember even though built-in classes
            // allow any member. A null name is reported once, by checkMember alone.
            checkMember(node, member);
            if (member != null && !isStaticMemberAllowed(type, member)) {
                error(node, "Untrusted script may not use " + type.getName() + "." + member);
            }
        }

        @Override
        public void visitConstructorCallExpression(ConstructorCallExpression call) {
            // Special calls are this(...) and super(...) calls inside constructors; they name no
            // new class.
            if (!call.isSpecialCall()) {
                ClassNode type = call.getType();
                AllowUntrustedScriptAccess allow = allowAnnotation(type);
                // An annotation decides by allowConstructor alone, even for a class that
                // isClassAllowed would accept; without one, the class rules apply.
                boolean allowed = allow != null ? allow.allowConstructor() : isClassAllowed(type);
                if (!allowed) {
                    error(call, "Untrusted script may not construct " + type.getName());
                }
            }
            // The arguments are visited after the check, so nested constructions are scanned too.
            super.visitConstructorCallExpression(call);
        }

        @Override
        public void visitMethodCallExpression(MethodCallExpression call) {
            String name = call.getMethodAsString();
            // A call on a class expression, as in Math.max(a, b), is a static use checked against
            // the class's static allowance. The receiver is not visited, since checkStatic already
            // covers its class; the method name and arguments still are.
            if (call.getObjectExpression() instanceof ClassExpression) {
                checkStatic(call, call.getObjectExpression().getType(), name);
                call.getMethod().visit(this);
                call.getArguments().visit(this);
                return;
            }
            // For any other receiver only the name is checked here; super then scans the receiver
            // and the arguments.
            checkMember(call, name);
            super.visitMethodCallExpression(call);
        }

        @Override
        public void visitStaticMethodCallExpression(StaticMethodCallExpression call) {
            // Same rules as a call on a class expression, with the owner type as the class.
            checkStatic(call, call.getOwnerType(), call.getMethod());
            super.visitStaticMethodCallExpression(call);
        }

        @Override
        public void visitPropertyExpression(PropertyExpression expr) {
            String name = expr.getPropertyAsString();
            // A static property read such as Integer.MAX_VALUE; the same static rules apply to the
            // property name, and the class expression is not visited.
            if (expr.getObjectExpression() instanceof ClassExpression) {
                checkStatic(expr, expr.getObjectExpression().getType(), name);
                expr.getProperty().visit(this);
                return;
            }
            // Instance or dynamic property reads are checked by name only, e.g. x.classLoader is
            // rejected.
            checkMember(expr, name);
            super.visitPropertyExpression(expr);
        }

        @Override
        public void visitMethodPointerExpression(MethodPointerExpression expr) {
            // A method pointer is checked by name like a call, so obj.&getClass is rejected.
            checkMember(expr, expr.getMethodName().getText());
            super.visitMethodPointerExpression(expr);
        }

        @Override
        public void visitVariableExpression(VariableExpression expr) {
            // Only names that resolve to no declared local, parameter or field become
            // DynamicVariables, such as a bare binding or metaClass in a script; those are checked
            // against the forbidden names.
            if (expr.getAccessedVariable() instanceof DynamicVariable) {
                checkMember(expr, expr.getName());
            }
        }

        @Override
        public void visitCastExpression(CastExpression expr) {
            // Uses the class rules: (Object[]) x fails, while (int) x and (String[]) x pass.
            if (!isClassAllowed(expr.getType())) {
                error(expr, "Untrusted script may not cast to " + expr.getType().getName());
            }
            super.visitCastExpression(expr);
        }

        /** A typed variable converts what it is given to its type, as a cast does. */
        private void checkDeclared(ASTNode node, Variable v) {
            // Untyped (def) variables are skipped; a typed one is judged by its declared origin
            // type, with the same rules as casts.
            if (!v.isDynamicTyped() && !isClassAllowed(v.getOriginType())) {
                error(node, "Untrusted script may not declare " + v.getOriginType().getName());
            }
        }

        @Override
        public void visitDeclarationExpression(DeclarationExpression expr) {
            // def (a, b) = ... declares several variables at once in a tuple; each is checked.
            List<Expression> vars = expr.isMultipleAssignmentDeclaration() ? expr.getTupleExpression().getExpressions()
                : Collections.<Expression>singletonList(expr.getVariableExpression());
            for (Expression var : vars) {
                checkDeclared(var, (VariableExpression) var);
            }
            super.visitDeclarationExpression(expr);
        }

        @Override
        public void visitForLoop(ForStatement loop) {
            // FOR_LOOP_DUMMY marks a classic for (;;) loop, which has no loop variable; a for-in
            // variable, as in for (Object o in list), is checked like a declaration.
            if (loop.getVariable() != ForStatement.FOR_LOOP_DUMMY) {
                checkDeclared(loop, loop.getVariable());
            }
            super.visitForLoop(loop);
        }

        @Override
        public void visitClassExpression(ClassExpression expr) {
            // Catches class literals left after the static-call and static-property forms, for
            // example a class passed as an argument.
            if (!isClassAllowed(expr.getType())) {
                error(expr, "Untrusted script may not use class " + expr.getType().getName());
            }
        }
    }
}
