/*
 * Builds a text outline of the script class: its name and superclass, then for each method its
 * annotations, signature, line range and top-level statements. The outline goes to the diagnostic
 * log, or else to the finest level of ExprDef's logger. The transformation runs at instruction
 * selection, after the canonicalization transformations, so inserted timeout checks and added SKIP
 * annotations show in the outline.
 */
package oracle.jbo.script;

import oracle.jbo.ExprDef;
import oracle.jbo.common.Diagnostic;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.AnnotationNode;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.ast.stmt.BlockStatement;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;
import org.codehaus.groovy.ast.stmt.ReturnStatement;
import org.codehaus.groovy.ast.stmt.Statement;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.transform.ASTTransformation;
import org.codehaus.groovy.transform.GroovyASTTransformation;

/**
 * Writes a readable outline of each compiled script class (after the other transformations) to
 * the diagnostic log when it is on. The AST is not changed.
 */
@GroovyASTTransformation(phase = CompilePhase.INSTRUCTION_SELECTION)
public class ExprVisualizeTransformation implements ASTTransformation {
    public void visit(ASTNode[] nodes, SourceUnit source) {
        // Returns before building anything when neither output would print.
        if (!Diagnostic.isOn() && !ExprDef.mLogger.isFinest()) {
            return;
        }
        ClassNode cn = (ClassNode) nodes[1];
        StringBuilder sb = new StringBuilder("class ").append(cn.getName()).append(" extends ")
            .append(cn.getSuperClass().getName()).append('\n');
        for (MethodNode m : cn.getMethods()) {
            for (AnnotationNode an : m.getAnnotations()) {
                sb.append("  @").append(an.getClassNode().getName()).append('\n');
            }
            sb.append("  ").append(m.getReturnType().getName()).append(' ').append(m.getName()).append('(');
            Parameter[] params = m.getParameters();
            for (int i = 0; i < params.length; i++) {
                sb.append(i > 0 ? ", " : "").append(params[i].getType().getName()).append(' ').append(params[i].getName());
            }
            sb.append(")  lines ").append(m.getLineNumber()).append('-').append(m.getLastLineNumber()).append('\n');
            Statement code = m.getCode();
            // A body that is not a block prints no statement lines.
            if (code instanceof BlockStatement) {
                for (Statement st : ((BlockStatement) code).getStatements()) {
                    // Only expression and return statements print their text; other statements
                    // show their class name, e.g. "    12: ForStatement".
                    String text = (st instanceof ExpressionStatement || st instanceof ReturnStatement)
                                  ? st.getText() : st.getClass().getSimpleName();
                    sb.append("    ").append(st.getLineNumber()).append(": ").append(text).append('\n');
                }
            }
        }
        // Diagnostic output wins when both are on.
        if (Diagnostic.isOn()) {
            Diagnostic.println(sb.toString());
        } else {
            ExprDef.mLogger.finest(sb.toString());
        }
    }
}
