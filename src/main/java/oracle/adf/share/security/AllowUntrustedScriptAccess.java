package oracle.adf.share.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Whitelist for untrusted scripts: only the listed methods may be called on instances of the
 * annotated type, and it may be constructed only if allowConstructor is true.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AllowUntrustedScriptAccess {
    String[] methodNames() default {};

    boolean allowConstructor() default true;
}
