package oracle.jbo.mom;

import java.util.HashMap;

import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefNode;

/**
 * Default PropertyDef: the element's @ResId (under name_ResId), else @Value, else its text,
 * stored under the element's local name.
 */
public class PropertyDefImpl implements PropertyDef
{
  public void loadProperty(DefElement propElem, HashMap props)
  {
    String key = propElem.getLocalName();
    String resId = propElem.getAttribute("ResId");
    String value = propElem.getAttribute("Value");
    if (resId != null)
    {
      props.put(key + "_ResId", resId);
    }
    else if (value != null)
    {
      props.put(key, value);
    }
    else
    {
      StringBuilder sb = new StringBuilder();
      for (Object n : propElem.getChildrenList(DefElement.NODETYPES_TEXT_CDATA))
        sb.append(((DefNode)n).getNodeValue());
      String text = sb.toString().trim();
      if (text.length() > 0)
        props.put(key, text);
    }
  }
}
