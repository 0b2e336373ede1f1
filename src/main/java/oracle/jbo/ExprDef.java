package oracle.jbo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.adf.share.logging.ADFLogger;
import oracle.jbo.common.OwnerType;

public interface ExprDef {
    String SOURCE_HINT_PROPERTY = "SourceHint";
    /**
     * Shared logger, implicitly public static final like every interface field.
     */
    ADFLogger mLogger = ADFLogger.createADFLogger(ExprDef.class.getName());

    String getPath();

    /**
     * Get the expression source
     *
     * @return the expression source
     */
    String getExpressionSource();


    ExprEval.TrustMode getTrustMode();

    boolean hasReturn();

    /**
     * Return the identifier of the expression.
     *
     * @return the expression identifier
     */
    String getExprIdentifier();

    /**
     * Get the cache key under which this expression needs to be cached.
     *
     * @return Cache identifier
     */
    String getCacheKey(String clientRuntimeCacheKey);

    boolean isOperationsExpression();

    /**
     * Return a fully qualified class name to use as a base class for the expression
     * class.
     */
    String getScriptClassName(String clientRuntimeCacheKey);

    /**
     * This is the class that clients should use to create an instance to call invokeMethod on.
     *
     * @return Fully qualified class name
     */
    String getExpressionClassName();

    /**
     * Indicates the type checking mode of the expression
     *
     * @return TypeCheckedMode
     */
    ExprEval.TypeCheckedMode getTypeCheckedMode();

    /**
     * the type of the owner of the expression
     *
     * @return The type.
     */
    OwnerType getOwnerType();

    /**
     * The CodeSource in which the expression is defined, or null
     *
     * @return CodeSource
     */
    CodeSource getCodeSource();

    /**
     * Get a property value of the expression.
     *
     * @param name name of the property
     * @return Object value
     */
    Object getProperty(String name);

    /**
     * Constant names are lower case and serve as their own name() strings, "attribute" and
     * "literal". Renaming one changes that text.
     */
    public enum SourceHint {
        attribute, // Expression defines the attribute
        literal // Expression is a literal value
    }

    /**
     * The annotation for expressions.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    static @interface META {
        public OwnerType type();

        public String objectName() default "";

        public String attributeName() default "";

        public String triggerName() default "";

        public ExprEval.TrustMode trustMode() default ExprEval.TrustMode.untrusted;

        public ExprEval.TypeCheckedMode typeCheckedMode() default ExprEval.TypeCheckedMode.defer;
    }

    public String getTriggerType();

    public boolean supportsAnnotation();
}
