/*
 * Wraps a data control so that Groovy method calls on it run as ADF custom-method actions, and
 * property access reaches the adapted data control. Each call to invokeMethod turns its argument
 * into an array and looks up a matching operation definition when the control is an
 * AdapterDCService over an AbstractImpl. It then builds and registers a binding container
 * definition holding one action, and runs that action through the data control. Adapter failures
 * come back as ServiceInvocationException and other action errors as they are; once an action
 * exists, its binding container is released however the call ends.
 */
package oracle.binding.expr;

import groovy.lang.GroovyInterceptable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import oracle.adf.model.adapter.AbstractImpl;
import oracle.adf.model.adapter.AdapterDCService;
import oracle.adf.model.adapter.AdapterException;
import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.model.binding.DCBindingContainerDef;
import oracle.adf.model.binding.DCBindingContainerReference;
import oracle.adf.model.binding.DCDataControl;
import oracle.adf.model.binding.DCDefFactory;
import oracle.adf.share.logging.ADFLogger;
import oracle.binding.meta.OperationDefinition;
import oracle.binding.meta.ParameterDefinition;
import oracle.binding.meta.StructureDefinition;
import oracle.jbo.JboException;
import oracle.jbo.common.JboBeanUtils;
import oracle.jbo.uicli.binding.JUCtrlActionBinding;
import oracle.jbo.uicli.binding.JUCtrlActionDef;
import oracle.jbo.uicli.binding.JUFormDef;
import oracle.jbo.uicli.mom.JUMetaObjectManager;

import org.codehaus.groovy.runtime.InvokerHelper;
import org.codehaus.groovy.runtime.wrappers.PojoWrapper;

/**
 * Because it implements GroovyInterceptable, Groovy routes every method call made on the wrapper
 * to invokeMethod, not to the wrapped object's own methods.
 */
public class DataControlWrapper extends PojoWrapper implements GroovyInterceptable { 
    /**
     * The wrapped data control; the same object is also handed to PojoWrapper as the wrapped
     * value.
     */
    private DCDataControl _dc; 
    
    private ADFLogger mLogger = ADFLogger.createADFLogger("oracle.adf.model.businesseditor.log.customization.WebServices");

    
    public DataControlWrapper(DCDataControl dc) { 
        super(dc, dc.getClass()); 
        // PojoWrapper reads and writes properties through its MetaClass.
        setMetaClass(InvokerHelper.getMetaClass(dc.getClass()));
        _dc = dc;         
    } 

    /**
     * Returns the action's result only when invokeOperation reports true and the action carries no
     * error; when invokeOperation returns false the result is null.
     */
    @SuppressWarnings("unchecked")
    public Object invokeMethod(String methodName, Object arg) { 
        Object retValue = null; 
        JUCtrlActionBinding action = null;

        try
        {
            if (mLogger.isFine())                
                mLogger.fine("WebServices : DataControlWrapper inside invokeMethod methodName :"+ methodName);
            
            // A single non-array argument becomes a one-element array, so "abc" gives {"abc"} and
            // a null argument gives {null}, which still counts as one parameter.
            Object [] args = createArgumentsArray(arg);
            // This is null for controls that are not adapter services, in which case
            // createMethodAction sets no argument names.
            OperationDefinition operationDef = findOperationDefinition(methodName, args);        
            action = createActionBinding(operationDef, methodName, args);
    
            if (_dc.invokeOperation(_dc.getBindingContext(), action)) {
                if (action != null && action.getError() != null) {
                    JboException exception = action.getError();
                    if (exception instanceof oracle.adf.model.adapter.AdapterException) {
                        mLogger.warning("WebServices : DataControlWrapper inside invokeMethod Exception while invoke operation :" + exception.getMessage());
                        // The cause is the inner exception when one exists, otherwise the
                        // AdapterException itself, and the nested exception list is copied so that
                        // callers keep every detail.
                        Throwable cause = null;
                        if(exception.getCause()!=null)
                        {
                            cause = exception.getCause(); 
                        }
                        else
                        {
                            cause = exception;
                        }
                        ServiceInvocationException svExp = new ServiceInvocationException(cause);
                        svExp.setExceptions(exception.getExceptions());
                        mLogger.warning("WebServices : DataControlWrapper inside invokeMethod Exception while invoke operation ServiceInvocationException:" + svExp.getMessage());
                        throw svExp;
                    }
                    // Any other failure of the operation reaches the caller as it is.
                    throw exception;
                }
    
                retValue = action.getResult(); 
                if (mLogger.isFine())
                    mLogger.fine("WebServices : DataControlWrapper inside invokeMethod after retValue :"+ retValue);
    
            }         
        }
        finally
        {
            // The binding container is per call, so it is released even when the operation threw;
            // action stays null only if createActionBinding itself failed.
            if (action != null) {
                action.getBindingContainer().release();
            }
        }
        return retValue; 
    } 
    
    /**
     * Each call builds a new definition named "internaldc.<dc>.<method>", so data control "Emp"
     * and method "find" give "internaldc.Emp.find". After registering it, the method gets an
     * instance through a reference with id "Empdynbc", finds the action by the control name that
     * createMethodAction set from the method name, and fills in its parameters.
     */
    private JUCtrlActionBinding createActionBinding(OperationDefinition operationDef,String methodName, Object [] args ) {        
        JUCtrlActionBinding action; 
        
        String bindingContainerFullName = "internaldc." + _dc.getName() + "." + methodName;
        
        DCBindingContainerDef bindingContainerDef = createBindingContainerDefinition(bindingContainerFullName);        
        JUCtrlActionDef actionDef = createMethodAction(operationDef, methodName, args);                
        bindingContainerDef.addControlDef(actionDef);
        
        JUMetaObjectManager.getJUMom().registerDynamicBindingContainerDef(bindingContainerDef);
        
        DCBindingContainerReference dcref = new DCBindingContainerReference(_dc.getName() + "dynbc", bindingContainerFullName);
        
        DCBindingContainer bc = dcref.getBindingContainer();
        action = (JUCtrlActionBinding)bc.findCtrlBinding(actionDef.getName());                 
        
        // Only the ArgValues placeholders exist in the definition, so the real argument values go
        // in here on the live binding.
        initializeActionParameters(args, action);
        if (mLogger.isFine())
            mLogger.fine("WebServices : DataControlWrapper inside createActionBinding");
        
        return action;
    }
    
    /**
     * Copies the arguments into a list in the same positional order as the ArgNames and ArgTypes
     * built in createMethodAction; with no arguments no parameters are set.
     */
    private void initializeActionParameters(Object [] args, JUCtrlActionBinding action) {
        // populate the value list.
        if (args != null && args.length > 0)
        {
            ArrayList<Object> paramsArray = new ArrayList<Object>();
            for (Object obj : args) {
               paramsArray.add(obj);               
            }
            action.setParams(paramsArray);
        }
    }
    
    private Object [] createArgumentsArray(Object arg) {
        Object [] args;
        if (arg instanceof Object[])
        {
            args = (Object [])arg;
        }
        else 
        {
            args = new Object[1];
            args[0] = arg;    
        }
        return args;
    }
    
    /**
     * Any session definition with the same name is removed first, so repeated calls for the same
     * method always start from a new definition rather than one left from an earlier call.
     */
    private DCBindingContainerDef createBindingContainerDefinition(String fullName) {
        JUMetaObjectManager mom = JUMetaObjectManager.getJUMom();
    
        DCBindingContainerDef def = DCBindingContainerDef.findSessionDefObject(fullName);
        if (def != null) {
            mom.removeSessionDefObject(fullName);
        }
        
        def = (JUFormDef)mom.getControlDefFactory().createControlDef("DCPanel");
        def.setFullName(fullName);
        
        return def;
    }
     
    /**
     * Builds the action definition through an init map. Names are taken by position from the
     * operation's parameters; if there are fewer parameters than arguments, the remaining names
     * stay null. For example, args {"a", 5} with one declared parameter "id" give ArgNames {"id",
     * null}, ArgTypes {"java.lang.String", "java.lang.Integer"} and ArgValues {"", ""}.
     */
    @SuppressWarnings("unchecked")
    private JUCtrlActionDef createMethodAction(OperationDefinition operationDef, String name, Object [] args)        
    { 
        
        HashMap initVals = new HashMap(15); 
        
        initVals.put("id", name);
        initVals.put("Action", new Integer(DCDataControl.ACTION_CUSTOM_METHOD));
        initVals.put("MethodName", name);
        initVals.put("IsViewObjectMethod", Boolean.FALSE);
        initVals.put("InstanceName", "data." + _dc.getName() + ".dataProvider");
        // With data control "Emp" and method "find", the result is bound at
        // "data.Emp.methodResults.find_result".
        initVals.put("ReturnName", "data." + _dc.getName() + 
                     ".methodResults." + name + "_result");

        if (args != null && args.length > 0) {
            String [] typeList = new String[args.length];
            String [] valuesList = new String[args.length];
            String [] namesList = null;
            
            Iterator params = null; 
            
            if(operationDef != null){
                params = operationDef.getOperationParameters().iterator();   
            }  
            
            for (int i = 0; i < args.length; i++) {
                if (params != null && params.hasNext()) {
                    if(namesList == null)
                    {
                        namesList = new String[args.length];
                    }
                        ParameterDefinition paramDef = (ParameterDefinition)params.next();
                        namesList[i] = paramDef.getName();
                }
                // The declared type comes from the argument's runtime class, not from the
                // operation definition; a null argument is typed as Object.
                typeList[i] = args[i] != null ? args[i].getClass().getName() : Object.class.getName();
                valuesList[i] = "";
                
            }
            // ArgNames is left out entirely when there is no operation definition or it declares
            // no parameters.
            if(namesList != null)
            {
                initVals.put("ArgNames", namesList);                
            }
            initVals.put("ArgTypes", typeList);
            initVals.put("ArgValues", valuesList);
        }   
        
        initVals.put("DataControl", _dc.getName());         
            
        JUCtrlActionDef action = 
        (JUCtrlActionDef)((DCDefFactory)JUMetaObjectManager.getJUMom().getControlDefFactory()).createControlDef("DCAction");
        
        action.init(initVals);
        
        return action;
    }    
    
    /**
     * For an adapter service, writes go to the adapted data control by bean property name;
     * otherwise PojoWrapper writes them through the MetaClass set in the constructor.
     */
    @Override 
    public void setProperty(String name, Object value) { 
    
        if (_dc instanceof AdapterDCService) {
            AdapterDCService dcService = (AdapterDCService) _dc;
            JboBeanUtils.setProperty(dcService.getAdaptedDC(),name,value);
        }
        else
        {
            super.setProperty(name, value);
        }
    } 
       
    /**
     * Reads follow the same split as setProperty, so an adapter service's properties come from its
     * adapted control and not from the service object.
     */
    @Override 
    public Object getProperty(String name) { 
    
        if (_dc instanceof AdapterDCService) {
            AdapterDCService dcService = (AdapterDCService) _dc;
            return JboBeanUtils.getProperty(dcService.getAdaptedDC(),name);
        }
        else
        {
            return super.getProperty(name);    
        }
    } 
    
    /**
     * Returns null unless the control is an AdapterDCService whose adapted control is an
     * AbstractImpl with a structure definition. The lookup is by method name alone; args does not
     * take part in it.
     */
    private OperationDefinition findOperationDefinition(String methodName, Object [] args) {
      
        OperationDefinition operationDef = null;
        if(_dc instanceof AdapterDCService)
        {
            AdapterDCService dcService = (AdapterDCService)_dc;
            
            if(dcService.getAdaptedDC() instanceof AbstractImpl)
            {
                AbstractImpl impl = (AbstractImpl)dcService.getAdaptedDC();
                StructureDefinition structureDef = impl.getDefinition().getStructure();
                if(structureDef == null)
                    return null;                
                operationDef = (OperationDefinition) structureDef.getOperationDefinitions().find(methodName);
            }
        }        
        
        return operationDef;
    }
    
}
