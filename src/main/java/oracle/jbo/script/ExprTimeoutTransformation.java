/*
 * Makes untrusted script code stop once its evaluation's deadline has passed, by inserting a call
 * to check(this) at the start of method, loop and closure bodies. visit chooses methods with
 * ExprScanTransformation.isUntrusted, forced by the TIMEOUT flag that ExprPrecompileTransformation
 * recorded. It marks each method it changes, so checks are inserted at most once per method. At
 * run time, check reaches the deadline through the script's binding.
 */
package oracle.jbo.script;

import groovy.lang.Script;

import oracle.jbo.ExprCompileContext;
import oracle.jbo.ExprEval;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.CodeVisitorSupport;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.expr.ArgumentListExpression;
import org.codehaus.groovy.ast.expr.ClosureExpression;
import org.codehaus.groovy.ast.expr.StaticMethodCallExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.BlockStatement;
import org.codehaus.groovy.ast.stmt.DoWhileStatement;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;
import org.codehaus.groovy.ast.stmt.ForStatement;
import org.codehaus.groovy.ast.stmt.Statement;
import org.codehaus.groovy.ast.stmt.WhileStatement;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.transform.ASTTransformation;
import org.codehaus.groovy.transform.GroovyASTTransformation;

/**
 * Inserts a timeout check at the start of every method body, loop body and closure body of the
 * untrusted methods of a script.
 */
@GroovyASTTransformation(phase = CompilePhase.CANONICALIZATION)
public class ExprTimeoutTransformation implements ASTTransformation {
    /**
     * Node metadata key for a method that already has its checks; visit skips methods carrying it.
     */
    private static final String CHECKED = ExprTimeoutTransformation.class.getName();

    /**
     * Called by the inserted code: throws ExprTimeoutException once the evaluation's deadline has
     * passed.
     */
    public static void check(Object script) {
        // A script run with any other binding gets no check, so the inserted calls do nothing
        // there.
        if (script instanceof Script && ((Script) script).getBinding() instanceof ExprEval.GlobalGroovyBinding) {
            ((ExprEval.GlobalGroovyBinding) ((Script) script).getBinding()).checkTimeout();
        }
    }

    public void visit(ASTNode[] nodes, SourceUnit source) {
        ClassNode cn = (ClassNode) nodes[1];
        if (!cn.isScript()) {
            return;
        }
        ExprCompileContext ctx = ExprEval.getCompileContext();
        boolean forced = ExprPrecompileTransformation.isFlagged(source, ExprPrecompileTransformation.TIMEOUT);
        // Without a context and without the flag, no method can be found untrusted.
        if (ctx == null && !forced) {
            return;
        }
        Inserter inserter = new Inserter();
        for (MethodNode method : cn.getMethods()) {
            // Static methods, main among them, are skipped because the inserted call passes this.
            if (method.isStatic() || method.getCode() == null || method.getNodeMetaData(CHECKED) != null
                || !ExprScanTransformation.isUntrusted(method, ctx, forced)) {
                continue;
            }
            method.setNodeMetaData(CHECKED, Boolean.TRUE);
            // The visit first adds checks to the loops and closures inside the body; the next line
            // then puts one at the top of the body itself.
            method.getCode().visit(inserter);
            method.setCode(inserter.withCheck(method.getCode()));
        }
    }

    private static class Inserter extends CodeVisitorSupport {
        Statement withCheck(Statement code) {
            BlockStatement block;
            // An existing block is changed in place; a single statement is wrapped in a new block
            // that takes its source position.
            if (code instanceof BlockStatement) {
                block = (BlockStatement) code;
            } else {
                block = new BlockStatement();
                block.addStatement(code);
                block.setSourcePosition(code);
            }
            ExpressionStatement check = new ExpressionStatement(new StaticMethodCallExpression(
                ClassHelper.make(ExprTimeoutTransformation.class), "check",
                new ArgumentListExpression(VariableExpression.THIS_EXPRESSION)));
            check.setSourcePosition(code);
            // Index 0 makes the check run before any other statement: on each method entry, each
            // loop iteration and each closure call.
            block.getStatements().add(0, check);
            return block;
        }

        @Override
        public void visitForLoop(ForStatement loop) {
            // super runs first, so nested loops and closures get their checks before this loop's
            // body is wrapped.
            super.visitForLoop(loop);
            loop.setLoopBlock(withCheck(loop.getLoopBlock()));
        }

        @Override
        public void visitWhileLoop(WhileStatement loop) {
            super.visitWhileLoop(loop);
            loop.setLoopBlock(withCheck(loop.getLoopBlock()));
        }

        @Override
        public void visitDoWhileLoop(DoWhileStatement loop) {
            super.visitDoWhileLoop(loop);
            loop.setLoopBlock(withCheck(loop.getLoopBlock()));
        }

        @Override
        public void visitClosureExpression(ClosureExpression expr) {
            // Closure bodies get their own check because a closure can be called many times, e.g.
            // from each or collect, without any loop in the script.
            super.visitClosureExpression(expr);
            expr.setCode(withCheck(expr.getCode()));
        }
    }
}
