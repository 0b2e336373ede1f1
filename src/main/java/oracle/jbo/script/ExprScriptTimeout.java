package oracle.jbo.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a script as untrusted for ExprTimeout (timeout checks are inserted). It sits on the internal marker method of the untrusted
 * script preamble; ExprPrecompile records it on the script class.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface ExprScriptTimeout {
}
