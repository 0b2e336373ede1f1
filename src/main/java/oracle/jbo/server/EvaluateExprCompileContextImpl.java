/*
 * Supplies type information to the expression compiler while it type-checks one expression against
 * a source structure, such as a view object, an entity cache or a row definition. The constructor
 * fixes the expression, the source and the trust supplier; it also reads the declared type of the
 * newValue variable. The type queries then resolve names in this order: structure attributes, then
 * bean properties of the source's row class, then operations and Java methods. Looking up an
 * accessor attribute also builds a nested context for the structure it reaches, which the compiler
 * collects once through getEnclosingContext.
 */
package oracle.jbo.server;

import java.beans.PropertyDescriptor;

import oracle.jbo.AbstractCompileContext;
import oracle.jbo.AttributeDef;
import oracle.jbo.CodeSource;
import oracle.jbo.ExprCompileContext;
import oracle.jbo.ExprDef;
import oracle.jbo.ExprValueTypeSupplier;
import oracle.jbo.Row;
import oracle.jbo.StructureDef;
import oracle.jbo.ViewObject;
import oracle.jbo.common.ExpressionDef;
import oracle.jbo.common.JboBeanUtils;
import oracle.jbo.expr.JIEvalException;
import oracle.jbo.expr.JISyntaxError;
import oracle.jbo.script.ExprTrustSupplier;
import oracle.jbo.script.ScriptHelper;

/**
 * One instance serves one expression; it is not shared, because getEnclosingContext hands over
 * state left by the last attribute lookup.
 */
public class EvaluateExprCompileContextImpl extends AbstractCompileContext
{
    /**
     * A Row source is replaced by its structure definition; any source that is neither a Row nor a
     * StructureDef leaves the source null, which disables type checking.
     */
    public EvaluateExprCompileContextImpl(ExprDef exprDef, Object source, ExprValueTypeSupplier valSupplier, 
                                          ExprTrustSupplier exprTrustSupplier)
    {
        mExprDef = exprDef;
        mExprTrustSupplier = exprTrustSupplier;
        
        // Only an ExpressionDef counts as a code source; other ExprDef kinds leave the flag false.
        if(exprDef instanceof ExpressionDef)
            mIsCodeSource = true;
        
        if(source instanceof Row)
            mSource = ((Row)source).getStructureDef();
        else if(source instanceof StructureDef)
            mSource = (StructureDef)source;
        
        if(valSupplier != null)
        {
            try
            {
                // Errors from the supplier leave the newValue type null, so getNewValueType then
                // falls back to the source row class name.
                Class newValueType = valSupplier.getExprVarValType("newValue");
                mNewValueType = newValueType != null ? newValueType.getName() : null;
            }
            catch(JISyntaxError e) { /*just ignore */}
            catch(JIEvalException e) { /*just ignore */}
        }
    }
    
    /**
     * When the definition points at a code source, the expression returned depends on the
     * compiler's current node; otherwise the stored definition is returned as is.
     */
    @Override
    public ExprDef getExprDef()
    {
        // If ExprDef is a reference to a codesource, fetch the expression@location
        CodeSource codeSource = mExprDef != null ? mExprDef.getCodeSource() : null;
        if(codeSource != null)
        {
            return ScriptHelper.lookupExprDef(codeSource, getCurrentNode());
        }
        
        return mExprDef; 
    }
    
    @Override
    public boolean canTypeCheck()
    {
        return mExprDef != null && mSource!=null;
    }
    
    @Override
    public boolean isCodeSource()
    {
        return mIsCodeSource;
    }
    

    @Override
    public String getGlobalOperationReturnType(String name, String... argtypes)
    {
        // look up the operation among the global operations
        GlobalOperations gos = GlobalOperations.loadGlobalOperations();
        OperationDefinitionImpl op = ScriptHelper.getOperationDefinitionForName(gos.getAllOperations(), name, argtypes);
        return op != null ? op.getReturnType() : null;
    }
    
    @Override
    public String getSourceType()
    {
        Class sourceClass = getSourceClass();
        return sourceClass!=null?sourceClass.getName():null;
    }
    
    /*
     * method to get the attribute type for an attribute in the structure
     * @param name of the attribute in the structure
     * @return the class name of the attribute type, as a string, or null
     * if there is no source or no such attribute.
     */
    @Override
    public String getSourceAttributeType(String name)
    {
        if(mSource == null)
            return null;
        
        return getAttributeTypeInternal(mSource, name);
    }
    
    @Override
    public String getSourcePropertyType(String name)
    {
        if(mSource == null)
            return null;

        // Attribute should match first before we look at java props. For example,
        // If a VO contains an attribute "description", and underlying row has a java property 
        // "description", attributeType (which is described in the VO) should be the one 
        String type = getAttributeTypeInternal(mSource, name);
        if(type != null)
            return type;
        
        Class sourceClass = getSourceClass();
        if(sourceClass == null)
            return null;

        PropertyDescriptor pdesc = JboBeanUtils.getPropertyDescriptor(sourceClass, name);
        if(pdesc != null)
        {
            return pdesc.getPropertyType().getName();
        }

        return null;
    }
    
    @Override
    public String getSourceOperationReturnType(String name, String... argtypes)
    {
        OperationDefinitionsImpl opDefs = null;

        // Only view objects and entity caches carry row operation definitions; for any other
        // source the lookup gets null.
        if(mSource instanceof ViewObjectImpl)
            opDefs = ((ViewObjectImpl)mSource).getRowOperationDefinitions();
        else if(mSource instanceof EntityCache)
            opDefs = ((EntityCache)mSource).getEntityDef().getRowOperationDefinitions();
        
        OperationDefinitionImpl op = ScriptHelper.getOperationDefinitionForName(opDefs, name, argtypes);
        if(op != null)
            return op.getReturnType();

        return null;
    }

    @Override
    public String getSourceMethodReturnType(String name, String... argtypes) 
    {
        Class sourceClass = getSourceClass(); 
        // Argument type names are turned into classes, and the method is resolved by reflection on
        // the source row class.
        return sourceClass != null ? getReturnType(sourceClass, name, classesFor(argtypes)) : null;
    } 

    /**
     * Returns the attribute's Java class name, or null if the name is not found. Besides that
     * result, an accessor attribute leaves behind a new context in mEnclosingContext for the
     * structure it leads to.
     */
    private String getAttributeTypeInternal(StructureDef owner, String name)
    {
        int indx = owner.getAttributeIndexOf(name);
        if(indx >= 0)
        {
            AttributeDef attrDef = owner.getAttributeDef(indx);
            byte attrKind = attrDef.getAttributeKind();
            // accessor attribute kinds: remember a context for the accessed structure
            if(attrKind == AttributeDef.ATTR_ASSOCIATED_ROW || attrKind == AttributeDef.ATTR_ASSOCIATED_ROWITERATOR)
            {
                // A view accessor attribute gives a context over the accessor's view object; this
                // needs the current source to be a view object.
                if(attrDef instanceof ViewAttributeDefImpl && mSource instanceof ViewObjectImpl)
                    mEnclosingContext = new EvaluateExprCompileContextImpl(mExprDef, 
                                                                           ((ViewAttributeDefImpl)attrDef).getAccessorVO((ViewObject)mSource), null, mExprTrustSupplier);
                else if (attrDef instanceof AssociationDefImpl)
                {
                    // For an association attribute, the structure is the owner of the other end;
                    // if that owner is an entity definition and this source is an entity cache,
                    // the context uses that entity's cache in the same transaction.
                    DefObject def = ((AssociationDefImpl)attrDef).getOtherAssociationEnd().getOwner();
                    if(def instanceof EntityDefImpl && owner instanceof EntityCache)
                    {
                        mEnclosingContext = new EvaluateExprCompileContextImpl(mExprDef, 
                                                                               ((EntityCache)owner).getDBTransactionImpl().findEntityCache((EntityDefImpl)def), 
                                                                               null, mExprTrustSupplier);
                    }
                    else if (def instanceof StructureDef)
                    {
                        // Otherwise the owner definition itself becomes the source of the nested
                        // context.
                        mEnclosingContext = new EvaluateExprCompileContextImpl(mExprDef, (StructureDef)def, null, mExprTrustSupplier);
                    }
                }
            }
            
            return attrDef.getJavaType().getName();
        }
        
        return null;
    }

    /**
     * Finds the row class from the source: a view object's definition, an entity cache's entity
     * definition, or a RowDef directly; any other source gives null.
     */
    private Class getSourceClass()
    {
        if(mSource != null)
        {
            if(mSource instanceof ViewObjectImpl)
            {
                return ((RowDef)((ViewObjectImpl)mSource).getDef()).getRowClass();
            }
            else if(mSource instanceof EntityCache)
            {
                return ((EntityCache)mSource).getEntityDef().getRowClass();
            }
            else if(mSource instanceof RowDef)
            {
                return ((RowDef)mSource).getRowClass();
            }
        }
        
        return null;
    }
    
    @Override
    public String getNewValueType()
    {
        if (mNewValueType != null)
            return mNewValueType;
        else
            return getSourceType();
    }

    /**
     * The old value is typed the same as the new value; there is no separate lookup for it.
     */
    @Override
    public String getOldValueType()
    {
        return getNewValueType();
    }
    
    
    /**
     * Returns the compile context for the structure reached through the
     * accessor attribute resolved by the last attribute type lookup, and
     * clears it.
     */
    @Override
    public ExprCompileContext getEnclosingContext()
    {
        // The value is cleared after it is read, so a second call without a new accessor lookup
        // returns null.
        ExprCompileContext enclosingContext = mEnclosingContext;
        mEnclosingContext = null;
        return enclosingContext;
    }
    
    @Override
    public ExprTrustSupplier getExprTrustSupplier()
    {
        // Falls back to the inherited supplier when none was passed to the constructor.
        return mExprTrustSupplier != null ? mExprTrustSupplier : super.getExprTrustSupplier();
    }

    private ExprDef mExprDef = null;
    private StructureDef mSource = null;
    private String mNewValueType = null;
    /**
     * Set only as a side effect of getAttributeTypeInternal and cleared by getEnclosingContext.
     */
    private ExprCompileContext mEnclosingContext = null;
    private boolean mIsCodeSource = false;
    private final ExprTrustSupplier mExprTrustSupplier;

}
