/*
 * Customizes how ADF binding definitions are built for REST. List-style control subtypes are built
 * as text-field definitions. Each definition that turns out to be an iterator definition or a
 * hierarchical type binding then gets a one-entry init map. Tree binding definitions turn on
 * range-size cascading, and their bindings switch on dynamic LOV type generation before type
 * bindings are stored.
 */
package oracle.adf.model.rest.core.binding;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.model.binding.DCControlBinding;
import oracle.adf.model.binding.DCDefBase;
import oracle.adf.model.binding.DCIteratorBindingDef;
import oracle.jbo.uicli.binding.JUBindingDefFactoryImpl;
import oracle.jbo.uicli.binding.JUCtrlHierBinding;
import oracle.jbo.uicli.binding.JUCtrlHierDef;
import oracle.jbo.uicli.binding.JUCtrlHierTypeBinding;
import oracle.jbo.uicli.binding.JUIteratorBinding;

/**
 * This class is provided with a place to handle control binding instance to be instantiated
 * in with a rest specific customization
 */
public final class RESTDefFactoryImpl extends JUBindingDefFactoryImpl {
 
  private static final int UNITARY_MAP_SIZE = 1;
  /**
   * Subtypes rerouted to the text field definition; wrapped unmodifiable so this shared static set
   * stays fixed after class loading.
   */
  private static final Set<String> LIST_CONTROLS;
  static {
    Set<String> listControls = new HashSet<String>();
    listControls.add("DCComboBox");
    listControls.add("DCButtonGroup");
    listControls.add("DCListSingleSel");
    listControls.add("DCNavigationList");
    listControls.add("DCButton");
    listControls.add("list");
    listControls.add("listOfValues");
    LIST_CONTROLS = Collections.unmodifiableSet(listControls);
  }

  
  /**
   * Builds the one-entry init map used by both configure methods, e.g. RowSetIterMode mapped to
   * PARTIAL.
   */
  private static HashMap<String,Object> createUnitaryInitMap(String propertyName, Object propertyValue) {
    HashMap<String,Object> initMap = new HashMap<String,Object> (UNITARY_MAP_SIZE);
    initMap.put(propertyName, propertyValue);
    return initMap;
  }
  
  public RESTDefFactoryImpl() {
  }

  @Override
  public DCDefBase createControlDef(String subType) {
    DCDefBase controlDef = null;
    if (LIST_CONTROLS.contains(subType)) {
      // treat list-type controls as TextField instances
      controlDef = super.createControlDef("DCTextField");
    } else {
      controlDef = super.createControlDef(subType);
    }
    // Both configure steps run on every definition, including ones returned by super; each acts
    // only on its matching type, so other definitions pass through unchanged.
    configureIteratorBindingDef(controlDef);
    configureJUCtrlHierTypeBinding(controlDef);
    return controlDef;
  }
    
  @Override
  protected JUCtrlHierDef createTreeBindingDef() {
    return new JUCtrlHierDef() {
      @Override
      public void init(HashMap initValues) {
        super.init(initValues);
        // Called after super.init so the cascade setting is applied on top of whatever the init
        // values set up.
        setCasacadeRangeSize(true);
      }
      @Override
      protected DCControlBinding createControlBindingInstance(Object control, DCBindingContainer formBnd) {
        return new JUCtrlHierBinding(control, (JUIteratorBinding)getIterBinding(formBnd), getAttrNames(), getTypeBindings()) {
            @Override
            protected void setTypeBindings(JUCtrlHierTypeBinding[] typeBindings) {
              // The flag is turned on only if still off, and always before the superclass stores
              // the type bindings.
              if (!isDynamicallyGeneratingLOVTypes()) {
                setDynamicallyGeneratingLOVTypes(true);
              }
              super.setTypeBindings(typeBindings);
            }
        };
      }
    };
  }
 
  private void configureIteratorBindingDef(DCDefBase controlDef) {
    // instanceof is false for null, so a null definition from super is skipped here and in the
    // hierarchical check.
    if (controlDef instanceof DCIteratorBindingDef) {
      // iterator definitions use the partial row set iteration mode
      HashMap<String,Object> initMap = createUnitaryInitMap("RowSetIterMode", DCIteratorBindingDef.RowSetIterMode.PARTIAL);
      ((DCIteratorBindingDef)controlDef).init(initMap);
    }
  }

  private void configureJUCtrlHierTypeBinding(DCDefBase controlDef) {
    if (controlDef instanceof JUCtrlHierTypeBinding) {
      HashMap<String,Object> initMap = createUnitaryInitMap("ActionType", "implied");
      ((JUCtrlHierTypeBinding)controlDef).init(initMap);
    }
  }
}
