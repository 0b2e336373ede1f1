/*
 * Adds @TypeChecked(SKIP) to each method of the script class that must not be type checked,
 * leaving the rest to the type checker. For each method, isChecked points the compile context at
 * the method, looks up its ExprDef, and takes the type checked mode from the method's META
 * annotation when it has one, else from the ExprDef. Without a compile context it does nothing.
 */
package oracle.jbo.script;

import groovy.transform.TypeChecked;
import groovy.transform.TypeCheckingMode;

import oracle.jbo.ExprCompileContext;
import oracle.jbo.ExprDef;
import oracle.jbo.ExprEval;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.AnnotationNode;
import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.expr.ClassExpression;
import org.codehaus.groovy.ast.expr.PropertyExpression;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.transform.ASTTransformation;
import org.codehaus.groovy.transform.GroovyASTTransformation;

/**
 * Selects the methods of the script class that the type checker checks: those with an ExprDef
 * whose type checked mode is not never. The others get TypeChecked(SKIP).
 */
@GroovyASTTransformation(phase = CompilePhase.CANONICALIZATION)
public class ExprTypeCheckedTransformation implements ASTTransformation {
    public void visit(ASTNode[] nodes, SourceUnit source) {
        ClassNode cn = (ClassNode) nodes[1];
        ExprCompileContext ctx = ExprEval.getCompileContext();
        // Without a compile context no ExprDef can be looked up, so no method is marked.
        if (!cn.isScript() || ctx == null) {
            return;
        }
        for (MethodNode method : cn.getMethods()) {
            if (!isChecked(method, ctx)) {
                AnnotationNode skip = new AnnotationNode(ClassHelper.make(TypeChecked.class));
                // The member is the enum constant, written as a property on a class expression,
                // the same shape that source text TypeCheckingMode.SKIP gives.
                skip.addMember("value", new PropertyExpression(new ClassExpression(ClassHelper.make(TypeCheckingMode.class)), "SKIP"));
                method.addAnnotation(skip);
            }
        }
    }

    private static boolean isChecked(MethodNode method, ExprCompileContext ctx) {
        // main is never checked, so it always gets SKIP.
        if (ExprScanTransformation.isMain(method)) {
            return false;
        }
        // The context is pointed at this method before its ExprDef is asked for.
        ctx.setCurrentNode(method);
        ExprDef exprDef = ctx.getExprDef();
        if (exprDef == null) {
            return false;
        }
        // Any META annotation counts here, unlike the trust check in
        // ExprScanTransformation.isUntrusted, which needs an explicit trustMode member.
        boolean hasMeta = !method.getAnnotations(ClassHelper.make(ExprDef.META.class)).isEmpty();
        ExprEval.TypeCheckedMode mode = hasMeta ? ScriptHelper.getTypeCheckedMode(method) : exprDef.getTypeCheckedMode();
        return mode != ExprEval.TypeCheckedMode.never;
    }
}
