package oracle.jbo;

import groovy.lang.GroovyCodeSource;

import oracle.adf.share.logging.ADFLogger;
import oracle.jbo.common.OwnerType;

@SuppressWarnings({"oracle.jdeveloper.java.serialization-incomplete", "oracle.jdeveloper.java.no-static-logger"})
public interface CodeSource {
    public enum Type {
        Personalization, Dynamic, Static, Temporary
    }

    // Interface fields are implicitly public static final, so this one logger is shared by every
    // implementation and by any code that refers to CodeSource.mLogger.
    ADFLogger mLogger = ADFLogger.createADFLogger(CodeSource.class.getName());

    String DEFAULT_CODE_SOURCE_NAME = "DefaultCodeSource";
    String DYNAMIC_CODE_SOURCE_NAME = "DynamicCodeSource";
    String PERSONALIZED_CODE_SOURCE_NAME = "PersonalizationCodeSource";
    String TMP_CODE_SOURCE_NAME = "TmpCodeSource";

    String getName();

    String getClassName();

    /**
     * @return Name of the cache key
     **/
    String getCacheKey();


    /**
     * Return the generated code for expressions defined on a code source
     * @return Generated source code
     */
    String getCode();

    GroovyCodeSource getGroovyCodeSource(boolean autoAddNewExpr);

    ExprDef lookupExprDef(OwnerType hostType, String sourceName);

    String getExpressionSource(ExprDef expDef);

    /**
     * Add an expression to the code source.
     * @param expDef the new method/variable being added
     * @return true if it was added successfully.
     */
    boolean addExpression(ExprDef expDef);

    boolean removeExpression(ExprDef expDef);

    Type getType();
}
