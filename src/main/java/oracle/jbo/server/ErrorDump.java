/*
 * Writes diagnostic dumps at ERROR level through one ADFLogger, for the cases where an invalid
 * attribute index, an invalid association owner or a list-binding lookup failure is caught. Every
 * line goes through dumpLine, which indents by nesting level, so the helpers for attribute, view
 * accessor, list binding and association definitions can nest under one another. dumpStruct is the
 * main walker: it prints a view object or entity instance, then its component definition, then the
 * row definition, then the component definition's personalization definition. The public entry
 * points log a header and the stack trace first, then call dumpStruct or the association dump, and
 * have no state of their own.
 */
package oracle.jbo.server;

import java.util.Arrays;
import java.util.List;

import oracle.adf.share.logging.ADFLogger;
import oracle.jbo.AttributeDef;
import oracle.jbo.common.ListBindingDef;

/*
    Utility methods for dumping debug info.
*/
public class ErrorDump
{
    /**
     * Shared by every dump method, so all diagnostic output lands in one logger category at ERROR
     * level.
     */
    final static ADFLogger mErrorDumpLogger = ADFLogger.createADFLogger(ErrorDump.class);

    /*
        Dump a single line
    */
    private static void dumpLine(int indent, String s)
    {
         // Builds the prefix by adding two spaces per indent level, so indent 2 gives four leading
         // spaces and indent 0 gives none.
         String sInd = "";
         for (int j = 0; j < indent; j++)
         {
              sInd = sInd + "  ";
         }
         mErrorDumpLogger.log(ADFLogger.ERROR, sInd + s);
    }

    /*
        Dump List Binding definitions. 
    */    
    private static void dumpLBDefsArr(int indent, ListBindingDef[] lbDefs)
    {
        // A null array gets a marker line, because Arrays.asList would throw on it.
        if (lbDefs == null)
        { 
            dumpLine(indent, "LB def arr is null");
        }    
        else
        {
            // Wraps the array as a list so arrays and lists share one printing loop.
            dumpLBDefs(indent, Arrays.asList(lbDefs));
        }    
    }

    /**
     * Prints a count line and then one name per entry, all at the same indent; each element must
     * be a ListBindingDef, or the cast throws ClassCastException.
     */
    private static void dumpLBDefs(int indent, List lbDefs)
    {
        if (lbDefs == null)
        { 
            dumpLine(indent, "LB def list is null");
        }    
        else
        {
            dumpLine(indent, "(LB def list size: " + lbDefs.size() + ")");
            for (int j = 0; j < lbDefs.size(); j++)
            {
                // A null element would throw here, since getName is called on it without a check.
                dumpLine(indent, "ListBinding[" + j + "]: " + ((ListBindingDef)lbDefs.get(j)).getName());
            }    
        }
    }

    /*
        Dump View accessor definitions.
    */    
    private static void dumpVADefs(int indent, List vaDefs)
    {
        if (vaDefs == null)
        { 
            dumpLine(indent, "VA def list is null");
        }    
        else
        {
            dumpLine(indent, "(VA def list size: " + vaDefs.size() + ")");
            for (int j = 0; j < vaDefs.size(); j++)
            {
                dumpLine(indent, "ViewAcc[" + j + "]: " + ((ViewAccessorDef)vaDefs.get(j)).getName());
            }    
        }
    }
    
    /*
        Dump Attribute Definitions. 
    */
    private static void dumpAttrDefs(int indent, AttributeDef[] attrDefs)
    {
        if (attrDefs == null)
        {
            dumpLine(indent, "Attr def arr is null");
        }
        else
        {
            dumpLine(indent, "(Attr def arr length: " + attrDefs.length + ")");
            for (int j = 0; j < attrDefs.length; j++)
            {
                dumpLine(indent, "Attr[" + j + "]: " + attrDefs[j].getName() + ", index = " + attrDefs[j].getIndex() + ", kind = " + attrDefs[j].getAttributeKind() + ", isViewAccessor = " + 
                        ((AttributeDefImpl)attrDefs[j]).isViewAccessorAttribute());
            }    
        }        
    }

    /**
     * Prints the association definition's name at the given indent and everything below it one
     * level deeper; each end's attributes go one or two levels further, so with indent 0 the
     * attribute names get a four-space prefix.
     */
    private static void dumpAssocDef(int indent, AssociationDefImpl assocDef)
    {
        if (assocDef == null)
        {
            dumpLine(indent, "AssociationDefImpl is null");
        }
        else
        {
            dumpLine(indent, "AssociationDefImpl: " + assocDef.getName());
            // Everything after the header line is nested under it, including the "Association is
            // null" marker.
            ++indent;
            
            // The association is resolved from the definition here, so a definition whose
            // association cannot be resolved shows up as the null marker instead of end details.
            Association assoc = assocDef.resolveAssociation();
            if(assoc==null)
            {
                dumpLine(indent, "Association is null");
            }
            else
            {
                dumpLine(indent, "Association: " + assoc.getFullName());
                dumpLine(indent, "EndName: " + assocDef.getEndName());
                dumpLine(indent, "OtherEndName: " + assocDef.getOtherEndName());
                
                // Both ends are looked up by the names stored on the definition, so a name that no
                // longer matches an end appears as "Source end is null" or "Destination end is
                // null".
                AssociationEnd assocEnd = assoc.findEndByName(assocDef.getEndName());
                AssociationEnd assocOtherEnd = assoc.findEndByName(assocDef.getOtherEndName());
                if (assocEnd == null)
                {
                    dumpLine(indent, "Source end is null");
                }
                else
                {
                    dumpLine(indent, "Source end: " + assocEnd.getName());
                    // The end's owner must be non-null here, since getFullName is called on it
                    // directly.
                    dumpLine(indent + 1, "Owner: " + assocEnd.getOwner().getFullName());
                    AttributeDefImpl[] attrDefs = assocEnd.getAttributeDefImpls();
                    if (attrDefs == null)
                    {
                        dumpLine(indent + 1, "Attr defs is null");
                    }
                    else
                    {
                        dumpLine(indent + 1, "(Attr def size: " + attrDefs.length + ")");
                        for (int j = 0; j < attrDefs.length; j++)
                        {
                            dumpLine(indent + 2, "Attr " + j + ": " +  attrDefs[j].getName());
                        }    
                    }    
                }    
                
                // The destination end gets the same treatment as the source end, so one missing
                // end does not hide the other.
                if (assocOtherEnd == null)
                {
                    dumpLine(indent, "Destination end is null");
                }
                else
                {
                    dumpLine(indent, "Destination end: " + assocOtherEnd.getName());
                    dumpLine(indent + 1, "Owner: " + assocOtherEnd.getOwner().getFullName());
                    AttributeDefImpl[] attrDefs = assocOtherEnd.getAttributeDefImpls();
                    if (attrDefs == null)
                    {
                        dumpLine(indent + 1, "Attr defs is null");
                    }
                    else
                    {
                        dumpLine(indent + 1, "(Attr def size: " + attrDefs.length + ")");
                        for (int j = 0; j < attrDefs.length; j++)
                        {
                            dumpLine(indent + 2, "Attr " + j + ": " +  attrDefs[j].getName());
                        }    
                    }    
                }    
            }    
        }
    }
    
    /*
        Dump an exception
    */
    private static void dumpThrowable(Throwable th)
    {
         // A null throwable gets a marker line, and it is still passed to the logger below.
         if (th == null)
         {
             dumpLine(0, "Throwable is null");
         }    
         // Logs an empty message with the throwable attached, so the logger prints the stack
         // trace; if logging it throws, only the two class names are written.
         try
         {
            mErrorDumpLogger.log(ADFLogger.ERROR, "", th);
         }
         catch (Exception ex)
         {
             dumpLine(0, "** Error while dumping Throwable " + th.getClass().getName());
             dumpLine(0, "   Exception " + ex.getClass().getName());
         }
         
    }
    
         
    /**
     * For a view object (isVO true) obj is cast to ViewObjectImpl, otherwise to EntityImpl, so a
     * mismatched flag throws ClassCastException. If compDef is null it is taken from the instance
     * (the view definition or the entity definition). rowDef is then printed only if it is a
     * different object from compDef.
     */
    public static void dumpStruct(int indent, boolean isVO, Object obj, RowDef compDef, RowDef rowDef)
    {
        /* 
            Dump the VO/EO and determine comp (VO/EO) def if not given
        */
        if (isVO)
        {
            ViewObjectImpl vo = (ViewObjectImpl)obj;
            if (vo == null)
            {
                dumpLine(indent, "ViewObject is null");
            }
            else
            {
                dumpLine(indent, "ViewObject: " + vo.getName() + ", fullName = " + vo.getFullName() + ", isShared = " + vo.isShared());
                dumpLine(indent, "ViewObject def: " + vo.getDefFullName());
                dumpLine(indent, "ViewObject attrDefs");
                dumpAttrDefs(indent + 1, vo.getAttributeDefs());
                dumpLine(indent, "ViewObject view accessors");
                dumpVADefs(indent + 1, vo.getViewAccessorDefs());
                dumpLine(indent, "ViewObject list bindings");
                dumpLBDefsArr(indent + 1, vo.getListBindingDefsInternal());
                dumpLine(indent, "--");
            }    
            // Fills in the component definition only after the instance is printed, and only when
            // the caller did not supply one.
            if (compDef == null && vo != null)
            {
                compDef = vo.getViewDef();
            }    
        }    
        else
        {
            EntityImpl eo = (EntityImpl)obj;
            if (eo == null)
            {
                dumpLine(indent, "EntityImpl is null");
            }    
            else
            {
                EntityDefImpl entDef = eo.getEntityDef();
                EntityCache entCache = eo.getEntityCache();
                
                // An entity is identified by its runtime class and key, because it has no name of
                // its own to print.
                dumpLine(indent, "EntityImpl: " + eo.getClass().getName() + ", key = " + eo.getKey());
                if (entDef == null)
                {
                    dumpLine(indent, "EntityDef is null");
                }    
                else
                {
                    dumpLine(indent, "Entity def: " + entDef.getFullName());
                }    
                if (entCache == null)
                {     
                    dumpLine(indent, "EntityCache is null");
                }    
                else
                {
                    // Attributes and view accessors come from the entity cache rather than the
                    // entity definition, and list bindings come from the instance itself.
                    dumpLine(indent, "EntityImpl (cache) attrDefs");
                    dumpAttrDefs(indent + 1, entCache.getAttributeDefs());
                    dumpLine(indent, "EntityImpl (cache) view accessors");
                    dumpVADefs(indent + 1, entCache.getViewAccessorDefs());
                    dumpLine(indent, "EntityImpl list bindings");
                    dumpLBDefs(indent + 1, eo.getListBindings());
                    dumpLine(indent, "--");
                }
                if (compDef == null && eo != null)
                {
                    compDef = eo.getEntityDef();
                }    
            }    
        }
        // Prints the component definition's full structure, whether it was passed in or derived
        // above.
        if (compDef == null)
        {
            dumpLine(indent, "Comp (VO/EO) def is null");
        }    
        else
        {
            dumpLine(indent, "Comp def: " + compDef.getFullName());
            dumpLine(indent, "Comp def attrDefs");
            dumpAttrDefs(indent + 1, compDef.getAttributeDefs());
            dumpLine(indent, "Comp view accessors");
            dumpVADefs(indent + 1, compDef.getViewAccessorDefs());
            dumpLine(indent, "Comp def list bindings");
            dumpLBDefs(indent + 1, compDef.getListBindingDefs());
        }    
        dumpLine(indent, "--");
        if (rowDef == null)
        {
            dumpLine(indent, "Row def is null");
        }    
        else if (rowDef == compDef)
        {
            dumpLine(indent, "Row def is same as comp def");
        }
        else
        {
            dumpLine(indent, "Row def: " + rowDef.getFullName());
            dumpLine(indent, "Row def attrDefs");
            dumpAttrDefs(indent + 1, rowDef.getAttributeDefs());
            dumpLine(indent, "Row def view accessors");
            dumpVADefs(indent + 1, rowDef.getViewAccessorDefs());
            dumpLine(indent, "Row def list bindings");
            dumpLBDefs(indent + 1, rowDef.getListBindingDefs());
        }    
            
        /*
            Pers def of the comp def
        */
        dumpLine(indent, "--");
        // The personalization definition is read only through the component definition, and its
        // sections are printed at the caller's indent instead of one level deeper.
        if (compDef != null)
        {
            // Whatever getPersDef returns must be a PDefRow or null, or the cast throws.
            PDefRow pDef = (PDefRow)compDef.getPersDef();
            if (pDef == null)    
            {
                dumpLine(indent, "Comp def's pdef is null");
            }    
            else
            {
                dumpLine(indent, "Comp pdef's attrDefs");
                dumpAttrDefs(indent, pDef.getAttributeDefs2());
                dumpLine(indent, "Comp pdef's view accessors");
                dumpVADefs(indent, pDef.getViewAccessorDefs());
                dumpLine(indent, "Comp pdef's list bindings");
                dumpLBDefs(indent, pDef.getListBindingDefs());
            }    
        }    
    }
    
    /*
        Call to dump debug info while catching NDE for list binding
    */
    public static void dumpCatchNDEForListBinding(String s, ListBindingDef def, ViewAccessorDef va)
    {
        // Prints the caller's message, then the names of the list binding and view accessor
        // involved; both arguments must be non-null.
        int indent = 0;
        dumpLine(indent, "-- " + s);
        dumpLine(indent, "List binding: " + def.getName());
        dumpLine(indent, "View accessor: " + va.getName());
        
    }
    
    
    /*
          Call to dump debug info while catching exception for invalid attr index
    */
    public static void dumpExceptionForInvalidAttrIndex(ViewObjectImpl  vo, ViewDefImpl viewDef, ViewDefImpl rowViewDef, Throwable th, int index)
    {
        // The header and the stack trace come first, then the failing index, then the structure
        // dump of the view object, one indent level deeper.
        int indent = 0;
        dumpLine(indent, "#%#% Diagnostic dump for invalid attr index");
        
        dumpLine(indent + 1, "Stacktrace");
        dumpThrowable(th);
        dumpLine(indent, "--");
        dumpLine(indent, "Attribute index: " + index);
        // The view definition and row view definition are passed as the component and row
        // definitions, so they are dumped as given and not derived from the view object.
        dumpStruct(indent + 1, true, vo, viewDef, rowViewDef);
    }

    
    /*
          Call to dump debug info while catching exception for invalid owner
    */
    public static void dumpExceptionForInvalidOwner(EntityImpl eo, AssociationDefImpl assocDef, Throwable th)
    {
        // eo must be non-null, since its entity definition is read below without a check.
        int indent = 0;
        dumpLine(indent, "#%#% Diagnostic dump for invalid owner");

        dumpLine(indent + 1, "Stacktrace");
        dumpThrowable(th);
        dumpLine(indent, "--");

        // The association is printed at the top level, before the entity structure.
        dumpAssocDef(indent, assocDef);
        
        // compDef is null here, so dumpStruct derives it from the entity's definition as well, and
        // the row definition section compares it by identity with the same getEntityDef result.
        dumpStruct(indent + 1, false, eo, null, eo.getEntityDef());        
    }

}
