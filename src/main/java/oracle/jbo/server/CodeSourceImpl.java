package oracle.jbo.server;

import groovy.lang.GroovyCodeSource;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.jbo.CodeSource;
import oracle.jbo.ExprDef;
import oracle.jbo.ExprEval;
import oracle.jbo.JboException;
import oracle.jbo.common.ExprDefUtils;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.OwnerType;
import oracle.jbo.mom.DiffChildrenMerge;
import oracle.jbo.mom.DiffMergeable;
import oracle.jbo.mom.DiffResolver;
import oracle.jbo.mom.DifferBase;
import oracle.jbo.mom.DifferChildren;
import oracle.jbo.mom.DifferDetails;
import oracle.jbo.mom.PersistableDefObject;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.builder.AstBuilder;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;

/**
 * Implementation class for CodeSource.
 */
public class CodeSourceImpl extends PersistableDefObject 
                            implements CodeSource {

    private final CodeSource.Type mType;
    private URI mURI = null;
    private String mCode = null;
    private GroovyCodeSource mGroovyCodeSource = null;    
    
    private String mClassName = null;

    
    // Packed Code Source fields
    private Map<String,MethodSource> mMethods = null;
    
    // Optimization to lock down a static CodeSource to prevent tampering
    private volatile boolean mIsSealed = false;
    
    // Optimization to not cache Dynamic CodeSources in the class loader
    private volatile boolean mUseCache = false;
    

    /**
     * Instantiation Constructor
     * @param name The name of the CodeSource.
     * @param type The type of CodeSource.
     */
    CodeSourceImpl(String name, CodeSource.Type type) {
        mType = type;

        // A null name falls back to DEFAULT_CODE_SOURCE_NAME.
        setName( name == null ? DEFAULT_CODE_SOURCE_NAME : name );
    }


    /**
     * Copy Constructor
     * @param codeSource The CodeSource instance from which to copy.
     */
    CodeSourceImpl(CodeSourceImpl codeSource) {
        this(codeSource.getName(), codeSource.getType());
        
        setParent(codeSource.getParent());

        mClassName = codeSource.mClassName;
        mURI = codeSource.mURI;
        mCode = codeSource.mCode;
        mGroovyCodeSource = codeSource.mGroovyCodeSource;
        // The methods are deep copied while the URI, code and Groovy source are shared. mIsSealed
        // and mUseCache are not copied, so the copy starts unsealed and uncached.
        mMethods = codeSource.cloneMethods();
        
        setDirty(codeSource.isDirty());
    }
    
    
    @SuppressWarnings("oracle.jdeveloper.java.attempt-to-use-deprecated-method")
    public void setParent(oracle.jbo.common.NamedObjectImpl parent) {
        super.setParent(parent);
    }


    /**
     * Instance method to return the className used for compilation.  This
     * is useful for including in any client exceptions, followed by the line
     * and column number, to provide an ablity to differentiatethe location of
     * a thrown exception.
     * @return The fully qualified className to be used for compilation.
     */
    public String getClassName() {
        
        // Derive the class name from the owner's name and this CodeSource's name
        if ( mClassName == null ) {

            // The name can only be derived from an owner of one of the two operation types below;
            // any other parent, or none, throws a JboException.
            final oracle.jbo.common.NamedObjectImpl parent = getParent();

            StringBuilder ownerName = new StringBuilder();
            if ( parent instanceof ComponentOperations ){
                ownerName.append(((ComponentOperations)parent).getOwnerName().replace( '.', '_' ));
            }
            else if ( parent instanceof PDefComponentOperations ){
                ownerName.append(((PDefComponentOperations)parent).getOwnerName().replace( '.', '_' ));
            }
            else {
                throw new JboException("Cannot use a non-temporary CodeSource without an owner.");
            }

            // Example: an owner named "model.Emp" and a CodeSource named "Foo" give
            // "model_Emp_Foo". The result is kept, so later parent changes do not alter it.
            mClassName = ownerName.append("_").append(getName()).toString();
        }
        return mClassName;
    }

    
    /**
     * Returns the key under which the compiled class may be cached, or null
     * if this CodeSource is not to be cached.
     */
    public String getCacheKey() {
        // Null tells callers not to cache the compiled class. The flag is set by a compile request
        // or a URI load and cleared by any change to the methods.
        if ( !mUseCache ) return null;
        final StringBuilder cacheKey = new StringBuilder(getClassName());
        // If the top level parent is a remotable component, add '.Def'
        final oracle.jbo.common.NamedObjectImpl parent = getParent();
        if ( parent instanceof ComponentOperations &&
             ((ComponentOperations)parent).getOwner() instanceof RemotableCompDef){
            // Example: "model_Emp_Foo" becomes "model_Emp_Foo.Def" for a RemotableCompDef owner.
            cacheKey.append('.'); 
            cacheKey.append("Def");
        }
        return cacheKey.toString();
    }
    
    
    @Override
    public ExprDef lookupExprDef(OwnerType type, String path){
        oracle.jbo.common.NamedObjectImpl parent = getParent();
        if ( parent instanceof ComponentOperations ) {
            return ((ComponentOperations)parent).getOwner().lookupExprDef(type, path);
        }
        else if ( parent instanceof PDefComponentOperations ) {
            return ((PDefComponentOperations)parent).getOwner().lookupExprDef(type, path);
        }
        return null;
    }


    /**
     * Returns the body of the method that holds the given expression,
     * shredding the code first if necessary.
     * @param exprDef The expression of interest.
     * @return The extracted source in the form of just the expression 
     */
    public synchronized String getExpressionSource( ExprDef exprDef ) {
        shredCode();
        // Methods are keyed by the expression identifier. Null is returned when that method is
        // absent or its body is empty.
        MethodSource methodSource = mMethods.get( exprDef.getExprIdentifier() );
        if ( methodSource != null ) return methodSource.getMethodBody();
        return null;
    }    


    // Returns a deep clone of mMethods
    private Map<String,MethodSource> cloneMethods(){
        
        if ( mMethods == null) return null;
        
        Map<String,MethodSource> newMethods = new LinkedHashMap<>(mMethods.size());
        for ( Map.Entry<String,MethodSource> e : mMethods.entrySet() ) {
            newMethods.put(e.getKey(),(MethodSource)e.getValue().clone());
        }
        return newMethods;
         
    }


    /**
     * Method used to remove an expression from the CodeSource.  This will not
     * work for a static CodeSource.
     * @param exprDef The expression whose code is to be removed.
     * @return Returns true if the removal was successful; otherwise false.
     */
    public synchronized boolean removeExpression(ExprDef exprDef) {
        // Sealed sources throw; static ones only log a warning and return false.
        checkSealed();

        if ( mType == CodeSource.Type.Static ) {
            // Prevent corruption of static CodeSources
            if ( mLogger.isWarning() ) {
                final StringBuilder sb = new StringBuilder("Attempt to remove an expression from a static code source:  ").append(exprDef.getExprIdentifier());                
                mLogger.warning(sb.toString());
            }
            return false;
        }
        updateCode(exprDef.getExprIdentifier(),null,null);
        return true;
    }


    /**
     * Method used to add an expression to the CodeSource.  This will not
     * work for a static CodeSource.
     * @param exprDef The expression whose code is to be added.
     * @return Returns true if the addition was successful; otherwise false.
     */
    public synchronized boolean addExpression(ExprDef exprDef) {
        checkSealed();

        if ( mType == CodeSource.Type.Static ) {
            // Prevent corruption of static CodeSources
            if ( mLogger.isWarning() ) {
                final StringBuilder sb = new StringBuilder("Attempt to add an expression to a static code source:  ").append(exprDef.getExprIdentifier());                
                mLogger.warning(sb.toString());
            }
            return false;
        }
        
        String methodName = exprDef.getExprIdentifier();
        List<String>[] lists = ExprDefUtils.buildSourceLines(exprDef);
        // lists[0] holds the code lines and lists[1] the body lines. When the result is null the
        // source is left unchanged and true is still returned.
        if (lists != null) updateCode(methodName,lists[0],lists[1]);
        return true;
    }
    
    void merge(CodeSourceImpl codeSource){
        checkSealed();

        // The other CodeSource must already be shredded, since its mMethods is read directly and
        // must not be null.
        for (MethodSource method : codeSource.mMethods.values()){
            updateCode(method.mMethodName,method.mMethodCodeLines,method.mMethodBodyLines);
        }
    }



        
    // Method used to act as the addExpression and removeExpression proxy
    private void updateCode(String methodName, List<String> methodCodeLines, List<String> methodBodyLines) 
        {
        shredCode();

        // A null code list means removal. update then stays null, which also makes
        // existing.equals(update) false.
        MethodSource update = (methodCodeLines != null) ? new MethodSource(methodName,methodCodeLines,methodBodyLines,-1,-1,-1,-1) : null;

        MethodSource existing = mMethods.get(methodName);
        
        int methodLineNumber = -1;
        // Find the last method
        MethodSource last = null;
            for (MethodSource ms : mMethods.values()) {
                last = ms;
            }
            
        if ( existing == null ) {
           // The Expression does not exist
            if ( methodCodeLines == null ) {
                // The Expression does not exist, and is being removed
                return;
            } 
            else {
                // The Expression did not exist, and is being added
                if ( last != null ) {
                    // A new method goes after the last one with one blank line between them.
                    // Example: the last method ends on line 10, so the new one starts on line 12,
                    // matching the gap MethodSourceReader emits.
                    methodLineNumber = last.mLastLineNumber+2;
                } 
                else {
                    methodLineNumber = 1;
                };
            }
        } else {
            // The Expression exists
            if ( existing.equals(update) ) {
                // Nothing changed
                return;
            } else {
                // The Expression exists, and is being changed or removed
                methodLineNumber = existing.mLineNumber;
                // The change in line count, applied to every method starting below the existing
                // one. Example: replacing a 5-line method with a 7-line one gives -5 + 7 = +2;
                // removing it gives -5.
                int adjust = existing.mMethodCodeLines.size() * -1;
                if ( update != null ) {
                    // The Expression exists, and is being changed
                    if ( mLogger.isWarning() ) 
                        {
                        final StringBuilder warn = new StringBuilder("Updating an expression that already exists in the code source:  ").append(methodName);
                        mLogger.warning(warn.toString());
                    }
                        
                    adjust += methodCodeLines.size();
                }
                // Shift the line numbers of the methods that follow
                for (MethodSource ms : mMethods.values()) {
                    if ( ms.mLineNumber > existing.mLineNumber ) {
                        // Only existing keys are replaced. In a LinkedHashMap that keeps the order
                        // and is not a structural change, so the iteration over values() can
                        // continue.
                        mMethods.put(ms.mMethodName, new MethodSource(ms.mMethodName,
                                                                      ms.mMethodCodeLines, 
                                                                      ms.mMethodBodyLines, 
                                                                      ms.mLineNumber+adjust,
                                                                      ms.mLastLineNumber+adjust, 
                                                                      ms.mColumnNumber,
                                                                      ms.mLastColumnNumber));
                    }
                }
            }
        }
        
        if (update != null) {
            // Expression is being changed or added, context of method lines
            addMethod(new MethodSource(methodName, methodCodeLines, methodBodyLines, 
                                          methodLineNumber, methodLineNumber + methodCodeLines.size() - 1, -1, -1));
        }
        else {
            // Expression is being removed
            mMethods.remove(methodName);
            // Removal does not go through addMethod, so the cached Groovy source, dirty flag and
            // cache flag are reset here.
            mGroovyCodeSource = null;
            setDirty(true);
            mUseCache = false;
        }
        return;
    }


    /**
     * This method will return the Groovy code as non-debug text.  If this code is
     * to be used for compilation purposes, use getGroovyCodeSource() instead.
     * @return The non-debug code provided or aggregated Groovy code.
     */
    public String getCode() {
        // Passing false leaves mUseCache untouched.
        return getGroovyCodeSource(false).getScriptText(); 
    }


    /**
     * Returns the Groovy CodeSource built from the URI, the packed methods or the code.
     * @return A Groovy CodeSource implementation.
     */
    @SuppressWarnings("unchecked")
    public synchronized GroovyCodeSource getGroovyCodeSource(boolean forCompile) {
        // For compilation, caching is a requirement.  Once compiled,
        //   set the useCache flag so future compilations will pull from
        //   the class loader cache bypassing actual compilation.
        if ( forCompile ) mUseCache = true;
        
        // Built once and reused until a change (addMethod or a removal) clears it.
        if ( mGroovyCodeSource != null ) return mGroovyCodeSource;


        // Sources are tried in order: the URI, then the packed methods, then the raw code.
        if ( mURI != null ) {
        
            // Under a security manager the URL is read inside doPrivileged.
            if ( System.getSecurityManager() == null ) {
                try {
                    mGroovyCodeSource = new GroovyCodeSource( mURI.toURL() );
                } catch ( IOException ioe ) {
                    throw new JboException(ioe);
                } 

            } else {
                
                try {
                    mGroovyCodeSource = (GroovyCodeSource)AccessController.doPrivileged(new PrivilegedExceptionAction() {
                        public Object run() {
                            try {
                                return new GroovyCodeSource( mURI.toURL() );
                            } catch ( IOException ioe ) {
                                throw new JboException(ioe);
                            } 
                        }
                    });
                } catch (PrivilegedActionException pae) {
                    throw (JboException)pae.getException();
                }
            }
            
        }
        else if ( mMethods != null ) {
            
            if ( System.getSecurityManager() == null ) {
                // The script name is the derived class name plus ".groovy", for example
                // "model_Emp_Foo.groovy".
                mGroovyCodeSource = new GroovyCodeSource( new MethodSourceReader(), getClassName()+".groovy", "/groovy/shell");
            } else {
                try {
                    mGroovyCodeSource = AccessController.doPrivileged(new PrivilegedExceptionAction<GroovyCodeSource>() {
                        public GroovyCodeSource run() {
                            return new GroovyCodeSource( new MethodSourceReader(), getClassName()+".groovy", "/groovy/shell");
                        }
                    });
                } catch (PrivilegedActionException pae) {
                    throw new JboException(pae.getException());
                }
            }
            
        }
        else {
            // Assume that the code has not been shredded, and prepare it for compilation
            mGroovyCodeSource = ExprEval.createGroovyCodeSource(mCode,getClassName());
        }
        
        // Caching is done on a full CodeSource / Class Loader basis, not
        //  on a per-Expression compiled unit
        mGroovyCodeSource.setCachable(false);
        
        return mGroovyCodeSource;
    }
    
    
    // Private method to check the sealed state and throw an exception if necessary.
    private void checkSealed() {
        if ( mIsSealed ) {
            throw new JboException("Illegal Operation:  Cannot add to a static code source:  "+getClassName());
        }
    }


    /**
     * Required by PersistableDefObject to define the nested XML and support
     * persistence.
     * @return The XML element name to be used.
     */
    public String getDefXMLElementTag() {
      return "ExpressionCodeSource";
    }

    
    /**
     * Returns the XML element tag used for persistence.
     * @return The XML element name to be used.
     */
    public String getXMLElementTag() {
      return getDefXMLElementTag();
    }


    /**
     * Required by PersistableDefObject to define the XML namespace.
     * @return The XML namespace to be used.
     */
     public String getDefXMLNameSpace() {
       return "http://xmlns.oracle.com/bc4j";
     }


    /**
     * Persists the CodeSource.  The URI, if defined, is written as a
     * string, otherwise the aggregated Groovy code is stored as a userObject.
     * @param jos The deflated stream writer.
     */
    public void writeContents(DefWriter jos) {
        super.writeContents(jos);
        
        jos.writeString( "Type", mType.toString() );

        // Personalization code is written as MethodSource children instead
        if ( mType != CodeSource.Type.Personalization ) {
            if ( mURI != null ) {
                jos.writeString("URI", mURI.toString());
            } else {
                String code = getGroovyCodeSource(false).getScriptText();
                if ( code != null && !code.isEmpty() ) {
                    // Ensure that any existing nested block is completely deleted
                    jos.removeElements("Code");
                    jos.writeUserObject( "Code",code);
                } else {
                    // Remove the block if defined as empty
                    jos.removeElements("Code");
                }
            }
        }

    }
    


    public void writeChildren(DefWriter jos) {
        super.writeChildren(jos);
        
        // Methods are written only for personalizations
        if ( mType == CodeSource.Type.Personalization ) {
            // mMethods must be non-null here, and on the original object when there is one.
            CodeSourceImpl origObject = (CodeSourceImpl)getOrigObject();
            List origMethods = origObject!=null ? 
                        new ArrayList(origObject.mMethods.values()) : null;
            List editMethods = new ArrayList(mMethods.values());

            updateChildrenList(jos, editMethods, origMethods, false, true, false);
        }

    }

    /**
     * Initializes the CodeSource using the contents of the XML document,
     * @param xmlElement The XML element to be used to initialize the CodeSource.
     * @param fullName The fullName of the CodeSource.
     */
    public void loadXMLContents (DefElement xmlElement, String fullName) {
        super.loadXMLContents(xmlElement, fullName);
        
        loadURI(xmlElement);

        if ( mURI == null ) {
            // If no URI, then we must check for just overlays, or pure code (groovy method(s) or scripts)
            if ( mType == CodeSource.Type.Personalization ) {
                // Personalization are overlays and have methods instead of code
                final List<DefElement> list = xmlElement.getChildrenList("MethodSource");
                if ( list != null ) {
                    mMethods = new LinkedHashMap<String,MethodSource>();
                    for ( DefElement def : list ) {
                        final String name = def.readString("Name");
                        final String code = (String)def.readUserObject("Code");
                        // Entries whose code yields no lines are skipped. Loaded methods have no
                        // body lines and no position (-1), so MethodSourceReader separates them
                        // with single empty lines.
                        List<String> lines = ExprDefUtils.readLines(code);
                        if ( lines != null ) {
                            MethodSource methodSource = 
                                new MethodSource(name, lines, null,-1,-1,-1,-1);
                            mMethods.put(name,methodSource);                            
                        }
                    }
                }
            }
            else {
                // Non-personalization CodeSources must define a code block
                mCode = (String) xmlElement.readUserObject("Code");
                // Non-personalization sources need either a URI or a Code block.
                if ( mCode == null ) {
                    // Otherwise, the code must have been defined
                    throw new JboException("Illegal CodeSource:  "+fullName+".  Code or URI must be defined.");
                }
            }
        }
        
        return;
    }


    private void loadURI(DefElement xmlElement) {
        String uriString = xmlElement.getAttribute("URI");
        if ( uriString == null || uriString.isEmpty() ) {
            // No URI -- the code is expected to be a block in the Definition
        } else {
            ClassLoader cl = getThreadContextClassLoader();
            URL url = null;
            try {
                // Resolved against the thread context class loader. Any exception from the lookup
                // is treated like a missing resource.
                url = cl.getResource(uriString);
            } catch ( Exception ex ) {
                // Treated as a missing resource below
            }
            if (url == null) {
                // The groovy expression resource can't be found
                throw new JboException("Failed to locate groovy resource:  "+uriString);
            }

            try {
                mURI = url.toURI();
            } catch ( URISyntaxException use ) {
                throw new JboException(use);
            }
            
            // URI defined CodeSources are cached and sealed.
            mUseCache = true;
            mIsSealed = true;
            
            String className = uriString;
            // The resource path becomes the class name. Example: "model/Emp.groovy" gives
            // "model.Emp"; backslashes are turned into dots as well.
            if ( className.endsWith(".groovy") ) className = className.substring(0,className.length()-(".groovy".length()));
            className = className.replace('/', '.');
            className = className.replace('\\', '.');
            mClassName = className;
        }
    }


    /**
     * Used by the ADF Business Components framework to load a CodeSource
     * from a definition document.
     * @param xmlElement The XML element being used to initialize the CodeSource.
     * @return An instance of the CodeSource populated from the definition.
     */
    public static CodeSourceImpl loadFromXML (DefElement xmlElement) {
        String name = xmlElement.readString("Name");
        // Enum.valueOf throws IllegalArgumentException for an unknown type name and
        // NullPointerException when the name is null.
        CodeSource.Type type = CodeSource.Type.valueOf(CodeSource.Type.class,xmlElement.readString("Type"));
        CodeSourceImpl codeSource = new CodeSourceImpl( name,type );
        codeSource.loadXMLContents(xmlElement, name);
        return codeSource;
    }


    /**
     * Method to calculate all of the differential details starting with the
     * owner's contents and its children.
     * @param docDef Most current content model.
     * @param orgDef The original broker model;
     * @param difDetails A differential details instance to which the collected
     *        details are to be added.
     * @return The original differential details updated with any processed
     *         details.
     */
    public DifferDetails diffChildren(DiffMergeable docDef, DiffMergeable orgDef, 
                                     DifferDetails difDetails) {
        
        difDetails = super.diffChildren(docDef,orgDef,difDetails);
        
        // Both sides are shredded first, so a source loaded as code compares by its methods.
        shredCode();
        if ( orgDef != null ) ((CodeSourceImpl)orgDef).shredCode();
        List editOps = new ArrayList(mMethods.values());
        List orgOps = (orgDef == null) ? 
            null : new ArrayList(((CodeSourceImpl)orgDef).mMethods.values());
        if ( editOps != null || orgOps != null ) 
            difDetails = DifferChildren.diffChildrenList(docDef,this,
                                                           "MethodSources",
                                                           editOps,orgOps,
                                                           difDetails);

        return difDetails;
    }


    /**
     * Method which takes the delta between the original broker version and the
     * latest editable version using the declaration changes stored against the
     * differential details to be applied to the latest editable version.
     * @param dif The differential details.
     * @param resolver A callback handler to provide persistable ID or default Object
     *        values when required by the applyDiffXXX process.
     */
    @SuppressWarnings("oracle.jdeveloper.java.attempt-to-use-deprecated-method")
    public void applyDiffChildren( DifferDetails dif, DiffResolver resolver) {

        super.applyDiffChildren(dif, resolver);

        Map<String,Object> detailMap = dif.getDetailMap();
        if ( detailMap != null ) {
            final DifferChildren difOp = 
                (DifferChildren)detailMap.get("MethodSources");
            if ( difOp != null ) {
              DiffChildrenMerge dm = new DiffChildrenMerge(){
                  public void  insertChild( Object id, Object value ) {
                      MethodSource ms = (MethodSource)value;
                      updateCode(ms.mMethodName,ms.mMethodCodeLines,ms.mMethodBodyLines);
                  }
                  public void updateChild( Object id, Object value, Object oldValue ) {
                      insertChild(id, value);
                  }
                  public void removeChild( Object id )  {
                      updateCode((String)id,null,null);
                  }
                };
              // The changes are applied to the methods this source already holds.
              difOp.applyDiffChanges(dm,resolver);
            }
        }
    }

    
    /**
     * Returns the type of CodeSource.
     * @return Returns the type of CodeSource.
     */
    public CodeSource.Type getType() {
        return mType;
    }



    /**
     * A private method which is solely responsible for "shredding" the code
     * into its parts -- using AST support.  Typically, this operation is
     * performed under a synchronized block.
     */
    private void shredCode() {
        
        // A non-null map means the code is already shredded, so shredding runs at most once unless
        // mMethods is replaced.
        if ( mMethods != null ) return;
        
        mMethods = new LinkedHashMap<String,MethodSource>();
        // Cleared so the next getGroovyCodeSource call rebuilds. That method checks mURI before
        // mMethods, so for a URI source the text read below comes from the URI and not from the
        // still empty map.
        mGroovyCodeSource = null;

        String code = null;
        if ( mCode != null ) {
            code = mCode;
        } else if ( mURI != null ) {
            // Read the script text of URI defined expressions
            code = getGroovyCodeSource(false).getScriptText();
        }
        // Nothing to shred
        if ( code == null ) return;

        if ( mLogger.isWarning() ) {
          mLogger.warning("Shreadding " + getClassName() + " CodeSource\n");
          if ( mLogger.isFinest() ) {
            mLogger.finest( JboEnvUtil.buildExceptionStack(null,"Shredding "+getClassName()+" CodeSource"));            
          }
        }
        ClassNode classNode;
        try {
            classNode = buildAST(code);
        } catch ( JboException e ) {
            // Code that does not parse stays unshredded, so it is kept as it was.
            mMethods = null;
            throw e;
        }
        // Clear the memory non-shredded form
        mCode = null;
        // Without a class node nothing is added, and mMethods stays empty.
        if ( classNode == null ) return;
        
        
        List<MethodNode> methods = classNode.getMethods();
        List <MethodNode> fMethods = new ArrayList<MethodNode>(methods.size());
        for ( MethodNode n : methods ) {
            // Skip methods without a source position
            if ( n.getLineNumber() < 0 ) {
                continue;
            }
            fMethods.add(n);
        }
        methods = fMethods;
        
        
        // Sort the methods by their starting line
        Collections.sort(methods, new Comparator<MethodNode>() {
            public int compare(MethodNode a, MethodNode b) {
                // The subtraction cannot overflow because methods with negative line numbers were
                // filtered out above.
                return a.getLineNumber() - b.getLineNumber();
            }
            public boolean equals(MethodNode a, MethodNode b) {
                return a.getLineNumber() == b.getLineNumber();
            }
        });
        
        
        // Extract the original lines in a dumb manner
        List<MethodSource> methodSources = new ArrayList<MethodSource>(methods.size());
        LineNumberReader reader = new LineNumberReader(new StringReader(code));
        // Starting at 1 makes getLineNumber() the 1-based number of the next line to be read, the
        // same numbering the AST uses.
        reader.setLineNumber(1);
        for ( MethodNode method : methods ) {
            try {
                while ( reader.getLineNumber() < method.getLineNumber() )
                    reader.readLine();
            } catch ( IOException ioe ) {
                throw new JboException(ioe);
            }
            
            List<String> methodBodyLines = new ArrayList<String>(10);
            List<String> methodCodeLines = new ArrayList<String>(10);
            
            //  Read into 1st line of body which contains "{"
            boolean readingBody = false;
            // Reads through the method's last line inclusive. Every line goes into the code lines;
            // the body starts after the first '{' found.
            while ( reader.getLineNumber() <= method.getLastLineNumber() ) {
                try {
                    String line = reader.readLine();
                    if ( !readingBody ) {
                        int startCol = line.indexOf('{');
                        if ( startCol >= 0 ) { 
                            methodBodyLines.add(line.substring(startCol+1));
                            readingBody = true;
                        }
                    }
                    else {
                        methodBodyLines.add(line);
                    }
                    methodCodeLines.add(line);
                } catch ( IOException ioe ) {
                    throw new JboException(ioe);
                }
            }
            // Lose the closing '}'
            if ( readingBody ) {
                String lastLine = methodBodyLines.get(methodBodyLines.size()-1);
                // The body's final line is cut at its last '}'. Example: "def f() { return 1 }"
                // keeps that code line whole and gives the body " return 1 ".
                int bodyEnd = lastLine.lastIndexOf("}");
                if ( bodyEnd >= 0 ) {
                    methodBodyLines.remove(methodBodyLines.size()-1);
                    lastLine = lastLine.substring(0,bodyEnd);
                    // A final line that held only the brace leaves nothing and is not kept.
                    if ( lastLine != null && !lastLine.isEmpty() )
                        methodBodyLines.add(lastLine);
                }
            }
            MethodSource methodSource = 
                new MethodSource(method.getName(),methodCodeLines,methodBodyLines,
                                 method.getLineNumber(),method.getLastLineNumber(),
                                 method.getColumnNumber(),method.getLastColumnNumber());
            methodSources.add(methodSource);
        }
        
        if ( methodSources != null ) {
            for (MethodSource methodSource : methodSources) {
                mMethods.put(methodSource.mMethodName,methodSource);
            }
        }

    }


    /**
     * Method to add a method to the CodeSource.
     * @param methodSource The MethodSource instance to be added.
     */
    private void addMethod(MethodSource methodSource) {
        // Putting an existing name keeps its place in the map's order; a new name goes last, which
        // is where updateCode places its lines.
        mMethods.put(methodSource.mMethodName,methodSource);
        mGroovyCodeSource = null;
        setDirty( true );
        mUseCache = false;
    }
    

    // Reader over a copy of the packed methods, padding the gaps between them with empty lines
    private class MethodSourceReader extends Reader {
        
        /**
         * Null when there are no methods; read then returns -1.
         */
        final Iterator<MethodSource> iter;
        MethodSource method = null;
        int line = 0;
        int pos = 0;
        int empty = 0;
        
        MethodSourceReader(){
            // The reader works on a deep copy, so later edits to mMethods do not change text
            // already handed to Groovy.
            Map methods = cloneMethods();
            this.iter = (methods != null) ? methods.values().iterator() : null;            
        }
        
        public void close(){
            method = null;
            line = 0;
            pos = 0;
            empty = 0;
        }

        public int read(char cbuf[], int off, int len){
            if ( iter == null ) return -1;
            
            if ( method == null ) nextMethod();
            if ( method == null ) return -1;
            
            for (int i = 0; i < len; i++)
            {
                if (empty > 0) {
                    cbuf[i + off] = '\n';
                    empty--;
                } else if (pos == method.mMethodCodeLines.get(line).length())
                {
                    // After a line's last character a newline is emitted. pos then moves past the
                    // end, so the next character starts the following line.
                    cbuf[i + off] = '\n';
                    pos++;
                } else {
                    if (pos > method.mMethodCodeLines.get(line).length())
                    {
                        nextLine();
                        // A partial read returns the count filled; -1 only when no character was
                        // written.
                        if (method == null)
                            return i > 0 ? i : -1;
                        if (empty > 0)
                        {
                            cbuf[i + off] = '\n';
                            empty--;
                            continue;
                        }
                    }
                    String text = method.mMethodCodeLines.get(line);
                    // A zero-length line gives only its newline.
                    cbuf[i + off] = pos < text.length() ? text.charAt(pos) : '\n';
                    pos++;
                }
            }
            // The buffer was filled completely.
            return len;
        }

        private void nextLine(){
            pos = 0;
            line++;
            if (line >= method.mMethodCodeLines.size())
                nextMethod();
        }

        private void nextMethod(){
            MethodSource old = method;
            method = null;
            line = 0;
            pos = 0;
            for (; iter.hasNext();) {
                method = iter.next();
                // Methods with no code lines are skipped.
                if (method.mMethodCodeLines != null && method.mMethodCodeLines.size() > 0)
                    break;
            }

            if ((method != null) && (old != null))
                if ((method.mLineNumber >= 0) && (old.mLastLineNumber >= 0)) {
                    // The gap between two methods is filled with empty lines so each method starts
                    // on its recorded line. Example: the previous method ends on line 10 and this
                    // one starts on line 12, so one empty line is emitted for line 11.
                    empty = (method.mLineNumber - old.mLastLineNumber) - 1;
                }
                else
                {
                    // When either method has no recorded position (-1, as for added or loaded
                    // methods), a single empty line separates them.
                    empty = 1;
                }
        }
        
    }

    private ClassNode buildAST(String code) {
        if ( code == null ) return null;
        List<ASTNode> nodes = null;
        if ( System.getSecurityManager() == null ) {
            try {
                // CONVERSION stops once the source has become an AST, before class resolution, so
                // types named in the code need not be resolvable here.
                nodes = new AstBuilder().buildFromString(CompilePhase.CONVERSION,false,code);
            } catch ( MultipleCompilationErrorsException mcee ) {
                throw new JboException(mcee);
            }
        } else {
            try {
                nodes = AccessController.doPrivileged(new PrivilegedExceptionAction<List<ASTNode>>(){
                    public List<ASTNode> run() {
                        try {
                            return new AstBuilder().buildFromString(CompilePhase.CONVERSION,false,code);
                        } catch ( MultipleCompilationErrorsException mcee ) {
                            throw new JboException(mcee);
                        }
                    }
                });
            } catch ( PrivilegedActionException pae ) {
                throw (JboException)pae.getException();
            }
        }
        // With statementsOnly false the list starts with the script's statement block, so index 1
        // is the first class node: the script class whose methods hold the expressions.
        return (ClassNode)nodes.get(1);
    }


    /**
     * One method of the packed source, holding its full code lines, its body lines and its
     * position in the generated script.
     */
    public class MethodSource extends PersistableDefObject implements DiffMergeable {
        private final String mMethodName;
        private final List<String> mMethodCodeLines;
        private final List<String> mMethodBodyLines;
        private final int mLineNumber;
        private final int mLastLineNumber;
        private final int mColumnNumber;
        private final int mLastColumnNumber;

        MethodSource( String methodName, List<String> methodCodeLines, List<String> methodBodyLines, int lineNumber, 
                      int lastLineNumber, int columnNumber, int lastColumnNumber ){
            mMethodName = methodName;
            mMethodCodeLines = methodCodeLines;
            mMethodBodyLines = methodBodyLines;
            mLineNumber = lineNumber;
            mLastLineNumber = lastLineNumber;
            mColumnNumber = columnNumber;
            mLastColumnNumber = lastColumnNumber;
        }
        
        public Object clone(){
            // Both lists are cast to ArrayList, so they must be ArrayLists. The positions are kept
            // as they are.
            return new MethodSource(mMethodName,
                                    (List)((ArrayList)mMethodCodeLines).clone(),
                                    mMethodBodyLines != null ? (List)((ArrayList)mMethodBodyLines).clone() : null,
                                    mLineNumber, mLastLineNumber,
                                    mColumnNumber, mLastColumnNumber);
        }

        /**
         * Equality compares only the name and the code lines; positions and body lines are
         * ignored.
         */
        public boolean equals(Object other){
            if (other instanceof MethodSource) {
                MethodSource ms = (MethodSource) other;
                if (!mMethodName.equals(ms.mMethodName))
                    return false;
                if ((mMethodCodeLines != null) && (ms.mMethodCodeLines != null)) {
                    if (mMethodCodeLines.size() != ms.mMethodCodeLines.size())
                        return false;
                    for (int i = 0; i < mMethodCodeLines.size(); i++)
                        if (!mMethodCodeLines.get(i).equals(ms.mMethodCodeLines.get(i)))
                            return false;

                } else if (mMethodCodeLines == null && ms.mMethodCodeLines != null || mMethodCodeLines != null && ms.mMethodCodeLines == null)
                {
                    return false;
                }
                return true;
            } else {
                return false;
            }
        }

        public String getName(){
            return mMethodName;
        }

        public String getFullName(){
            return mMethodName;
        }

        public String getMethodCode(){
            if ( mMethodCodeLines != null && !mMethodCodeLines.isEmpty() ) {
                StringBuilder sb = new StringBuilder( mMethodCodeLines.size()*30 );
                for (String line : mMethodCodeLines )
                    sb.append(line).append("\n");
                return sb.toString();
            }
            return null;
        }
        
        private String getMethodBody(){
            if ( mMethodBodyLines != null && !mMethodBodyLines.isEmpty() ) {
                StringBuilder sb = new StringBuilder( mMethodBodyLines.size()*30 );
                for (String line : mMethodBodyLines )
                    sb.append(line).append("\n");
                return sb.toString();
            }
            return null;
        }
        public String getDefXMLElementTag(){
            return "MethodSource";
        }
        public String getXMLElementTag(){
            return getDefXMLElementTag();
        }
        public String getDefXMLNameSpace(){
            return "http://xmlns.oracle.com/bc4j";
        }
        public void writeContents(DefWriter jos){
            super.writeContents(jos);
            String methodCode = getMethodCode();
            if ( methodCode != null ) {
                // Ensure that any existing nested block is completely deleted
                jos.removeElements("Code");
                jos.writeUserObject( "Code", methodCode );
            } else {
                // Remove the block if defined as empty
                jos.removeElements("Code");
            }
        }

        /**
         * Returns the given differential details, creating one for this
         * method source when none is given.
         * @param difDetails The current differential details, or null.
         * @return The current instance of the differential details.
         */
        public DifferDetails ensureDifferDetails(DifferDetails difDetails) {
          if ( difDetails == null ) {
             difDetails = new DifferDetails(this,"MethodSource",false);
          }
          return difDetails;
        }

        public DifferDetails diffObjects(DiffMergeable docDef, DiffMergeable orgDef, 
                                         DifferDetails difDetails) {
            
          difDetails = diffContents(docDef,orgDef,difDetails);
          difDetails = diffChildren(docDef,orgDef,difDetails);
          return difDetails;
        }


        /**
         * Method to calculate all of the differential details starting with the
         * owner's contents.
         * @param docDef Most current content model.
         * @param orgDef The original broker model;
         * @param difDetails A differential details instance to which the
         *        collected details are to be added.
         * @return The original differential details updated with any processed
         *         details.
         */
        public DifferDetails diffContents(DiffMergeable docDef,DiffMergeable orgDef,
                                          DifferDetails difDetails) {
          if ( DifferBase.diffValues(docDef,orgDef) ) {
            difDetails = docDef.ensureDifferDetails(difDetails);
            difDetails.addDiffDetail("MethodSource",docDef,orgDef);
          }
          return difDetails;
        }


        /**
         * Method sources have no children, so the differential details are
         * returned unchanged.
         * @param docDef Most current content model.
         * @param orgDef The original broker model;
         * @param difDetails A differential details instance.
         * @return The given differential details.
         */
        public DifferDetails diffChildren(DiffMergeable docDef, DiffMergeable orgDef, DifferDetails difDetails) {
          return difDetails;
        }


        /**
         * Applies the content changes by adding the changed method source
         * to the owning CodeSource.
         * @param dif The differential details.
         * @param resolver A callback handler to provide persistable ID or
         *        default Object values when required by the applyDiffXXX
         *        process.
         */
        @SuppressWarnings("oracle.jdeveloper.java.attempt-to-use-deprecated-method")
        public void applyDiffContents(DifferDetails dif,DiffResolver resolver) {
          Map<String,Object> detailMap = dif.getDetailMap();
          Object[] difDetail = 
          (Object[])detailMap.get("MethodSource");
          // Index 0 is the document side, matching the order diffContents records it in.
          if ( difDetail != null ) addMethod((MethodSource)difDetail[0]);
        }

        /**
         * Method sources have no children to apply.
         * @param dif The differential details.
         * @param resolver A callback handler to provide persistable ID or default Object
         *        values when required by the applyDiffXXX process.
         */
        public void applyDiffChildren(DifferDetails dif, DiffResolver resolver) {
        }
    }    

    private static final ClassLoader getThreadContextClassLoader()
    {
        // Under a security manager the loader is obtained inside doPrivileged.
        if (System.getSecurityManager() == null)
            return Thread.currentThread().getContextClassLoader();
        else
            return (ClassLoader)AccessController.doPrivileged(new PrivilegedAction()
            {

                public ClassLoader run()
                {
                    return Thread.currentThread().getContextClassLoader();
                }

            });
    } 

}
