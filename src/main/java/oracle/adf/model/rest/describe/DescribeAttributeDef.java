package oracle.adf.model.rest.describe;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.adf.model.adapter.dataformat.AttributeDef;
import oracle.binding.meta.StructureDefinition;
import oracle.jbo.format.DefaultDateFormatter;

/**
 * This object holds the custom properties of attributes
 * for the ADF custom control binding
 */
public class DescribeAttributeDef extends AttributeDef {

    private Map propertyValuesMap;
    private PropertiesMapper customMapperObj;
    private ObjectNode attrNode;

    /**
     * Creates the attribute definition; its properties are loaded lazily
     * @param name
     * @param parent
     * @param javaType
     * @param isReadOnly
     * @param isKey
     * @param node
     * @param valuesMap
     * @param mapperObj
     */
    public DescribeAttributeDef(String name, StructureDefinition parent, String javaType, boolean isReadOnly, boolean isKey, 
                                ObjectNode node, Map valuesMap, PropertiesMapper mapperObj) {
        super(name, parent, javaType, isReadOnly, isKey);
        this.customMapperObj = mapperObj;
        this.attrNode = node;
        this.propertyValuesMap = valuesMap;
    }


    @Override
    public Hashtable getProperties() {
        // The first call to getProperties or getProperty loads all properties. After
        // initPropertyMap the map is no longer null, so later calls skip loading.
        if (isPropertyMapNull()) {
            // properties are not yet initialized
            initPropertyMap();
            loadProperties();
        }
        return super.getProperties();
    }

    @Override
    public Object getProperty(String propName) {
        if (isPropertyMapNull()) {
            // properties are not yet initialized
            initPropertyMap();
            loadProperties();
        }
        return super.getProperty(propName);
    }               

    /**
     * Method obtains value of the hint through the DescribeHandler
     * @param hint hint name, as known among ADF component properties
     * @return the concrete property value 
     */
    private Object obtainValue(String hint){
       return DescribeHandler.obtainValue(customMapperObj, propertyValuesMap, hint, attrNode);
    }
    
    /**
     * This method applies ADF control custom properties to the 
     * attribute node 
     * @param node
     */
    private void applyControlHints(ObjectNode node){
        // textValue is null for non-string JSON values, so those properties are passed on as null.
        JsonNode propsNode = node.get("properties");
        boolean formatProvided = false;
        if (propsNode != null){
            Iterator<String> keyIterator=propsNode.fieldNames();
            while (keyIterator.hasNext()){
                String propKey = keyIterator.next();
                // Remembered so the default date format below never overrides an explicit
                // FMT_FORMAT.
                if (propKey.equals("FMT_FORMAT")) {
                    formatProvided = true;
                }
                String propValue = propsNode.get(propKey).textValue();
                putProperty(propKey, propValue);
            }
        }
       // CONTROLTYPE must resolve to a String or null, or this cast fails.
       String controlType  = (String)obtainValue("CONTROLTYPE");
       if ("date".equals(controlType)){
           if (!formatProvided){
               // default date format when none was provided
               putProperty("FMT_FORMAT", "yyyy-MM-dd HH:mm:ss.SSS");
               putProperty("FMT_FORMATTER", DefaultDateFormatter.class.getName());
           }
       }
      
    }
    
    /**
     * Creates the rest LOV definition
     * @param node lov node
     * @param name property name
     * @return  The binding qualified list definition
     */
    private Map<String, Object> createRestListDef(JsonNode node, String name){
        // childRef and attributeMap must be present. A missing one raises a NullPointerException.
        Map<String, Object> lovParamsMap = new HashMap<String, Object>(8);
        // set List VO name
        String listVOName = node.get("childRef").textValue();        
        lovParamsMap.put("ListVOName", listVOName);
        // use property name as the name of this list/lov
        lovParamsMap.put("Name", "Lov_" + name);
        // The two arrays stay parallel by index: attrNames[i] is the target and listAttrNames[i]
        // is the source of the same mapping.
        ArrayNode attrArrNode = (ArrayNode)node.get("attributeMap");
        String[] attrNames = new String[attrArrNode.size()];
        String[] listAttrNames = new String[attrArrNode.size()];
        Iterator<JsonNode> attrIter = attrArrNode.elements();  
        int i = 0;
        // Comma-separated names with no duplicates: sources first, then display names, in the
        // order first seen. For example, sources DeptId, DeptId and display names DeptId, Name
        // give ",DeptId,Name", which becomes "DeptId,Name".
        String lovFieldNames = "";
        Set<String> lovFieldNamesSet = new HashSet<String>();
        while (attrIter.hasNext()) {
          JsonNode attrNode = attrIter.next();
          String sourceAttrName = attrNode.get("source").textValue();
          String targetAttrName = attrNode.get("target").textValue();
          attrNames[i] = targetAttrName;
          listAttrNames[i] = sourceAttrName;
          if (!lovFieldNamesSet.contains(sourceAttrName)){
              lovFieldNames += ',' + sourceAttrName;
              lovFieldNamesSet.add(sourceAttrName);
          }      
          i++;
        }
        
        lovParamsMap.put("AttrNames", attrNames);
        lovParamsMap.put("ListAttrNames", listAttrNames);
        JsonNode displayAttrNamesNode = node.get("displayAttributes");
        if (displayAttrNamesNode != null) {
          String[] displayAttrNames = new String[displayAttrNamesNode.size()];
          Iterator iter = displayAttrNamesNode.elements();
          int j = 0;
          while(iter.hasNext()) {
            String displayAttrName = ((JsonNode)iter.next()).textValue();
            displayAttrNames[j++] = displayAttrName;
            if (!lovFieldNamesSet.contains(displayAttrName)){
              lovFieldNames += ',' + displayAttrName;
              lovFieldNamesSet.add(displayAttrName);
            }
          }
            
          lovParamsMap.put("ListDisplayAttrNames", displayAttrNames);
        }
       // Drops the leading comma. At least one source or display name is required, otherwise
       // substring(1) on an empty string throws.
       lovFieldNames = lovFieldNames.substring(1);
        
        JsonNode dependencyNode = node.get("dependencies");
        if (dependencyNode != null){
            String[] dependencyAttrs = new String[dependencyNode.size()]; 
            int k = 0;
            Iterator depAttrIter = dependencyNode.elements();
            while (depAttrIter.hasNext()) {
              String dependencyAttr = ((JsonNode)depAttrIter.next()).textValue();
              dependencyAttrs[k++] = dependencyAttr;
            }
            lovParamsMap.put("Dependencies", dependencyAttrs);    
        }        
        lovParamsMap.put("LOV_FIELD_NAMES", lovFieldNames);
        // optional delimiter
        if (node.get("delimeter") != null) 
        lovParamsMap.put("Delimiter", node.get("delimeter").textValue()); 
        
        return lovParamsMap;
    }
                                        
    /**
     * Load properties with the pre defined names and default 
     * values or the provided values 
     */
    private void loadProperties() {
        // Hint values are written first. Node properties, the date default and the LOV entries
        // follow, so they are the last written for any shared key.
        putProperty("LeafElement_hint", "LeafElement_no_attribute");
        HintAttrPropertyMapper[] properties = HintAttrPropertyMapper.values();
        for (HintAttrPropertyMapper property: properties){
            Object value = obtainValue(property.getHintName());
            putProperty(property.getHintName(), value);
        }
        
        applyControlHints(attrNode);
        
        JsonNode lovNode = attrNode.get("lov");
        if (lovNode != null) {
            Map<String, Object> listParamsMap = createRestListDef(lovNode, getName());
          // The LOV name is "Lov_" plus the attribute name, for example "Lov_DeptId".
          putProperty("__LOV_NAME__", listParamsMap.get("Name"));
          putProperty("LOV_BINDING_MAP", listParamsMap);
        }
    }

}
