package oracle.jbo.mom.xml;

import java.util.ArrayList;
import java.util.HashMap;

import oracle.jbo.JboException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An element of a definition document.
 */
public class DefElement extends DefNode
{
  public static final short[] NODETYPES_TEXT_CDATA = {Node.TEXT_NODE, Node.CDATA_SECTION_NODE};

  public DefElement(Element elem)
  {
    super(elem);
  }

  public Element getElement()
  {
    return (Element)mNode;
  }

  /** The attribute value, "" when present but empty, null when absent. */
  public String getAttribute(String name)
  {
    Attr attr = getElement().getAttributeNode(name);
    return (attr != null) ? attr.getValue() : null;
  }

  public String readString(String name)
  {
    return getAttribute(name);
  }

  /** The text of the first child element of that name, or null when there is none. */
  public Object readUserObject(String name)
  {
    DefElement child = findChildElement(name);
    return (child != null) ? child.getText() : null;
  }

  public String readUserObjectTrim(String name)
  {
    Object text = readUserObject(name);
    return (text != null) ? text.toString().trim() : null;
  }

  public Class readClassName(String name)
  {
    String className = getAttribute(name);
    if (className == null)
      return null;
    try
    {
      return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
    }
    catch (ClassNotFoundException ex)
    {
      throw new JboException(ex);
    }
  }

  /** The concatenated text and CDATA content of this element. */
  String getText()
  {
    StringBuilder sb = new StringBuilder();
    NodeList nl = mNode.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++)
    {
      short type = nl.item(i).getNodeType();
      if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)
        sb.append(nl.item(i).getNodeValue());
    }
    return sb.toString();
  }

  public DefElement findChildElement(String name)
  {
    for (Node n = mNode.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(localName(n)))
        return new DefElement((Element)n);
    }
    return null;
  }

  public ArrayList getChildrenList()
  {
    return getChildrenList(new short[]{Node.ELEMENT_NODE}, null);
  }

  public ArrayList getChildrenList(String name)
  {
    return getChildrenList(new short[]{Node.ELEMENT_NODE}, name);
  }

  public ArrayList getChildrenList(short[] nodeTypes)
  {
    return getChildrenList(nodeTypes, null);
  }

  /** Child nodes of the given types (and node name, when not null); never null. */
  public ArrayList getChildrenList(short[] nodeTypes, String name)
  {
    ArrayList list = new ArrayList();
    for (Node n = mNode.getFirstChild(); n != null; n = n.getNextSibling())
    {
      boolean typeOk = false;
      for (short t : nodeTypes)
        typeOk |= (n.getNodeType() == t);
      if (typeOk && (name == null || name.equals(n.getNodeName())))
        list.add(wrap(n));
    }
    return list;
  }

  /** Child elements with that local name, whatever their prefix; never null. */
  public ArrayList getSimilarChildrenList(String name)
  {
    ArrayList list = new ArrayList();
    for (Node n = mNode.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(localName(n)))
        list.add(new DefElement((Element)n));
    }
    return list;
  }

  /** Properties/Property @Name @Value (@ResId under Name_ResId); never null. */
  public HashMap loadPropertiesMap()
  {
    HashMap map = new HashMap();
    DefElement props = findChildElement("Properties");
    if (props != null)
    {
      for (Object o : props.getChildrenList("Property"))
      {
        DefElement prop = (DefElement)o;
        String name = prop.getAttribute("Name");
        if (name == null)
          continue;
        String resId = prop.getAttribute("ResId");
        if (resId != null)
          map.put(name + "_ResId", resId);
        else
          map.put(name, prop.getAttribute("Value"));
      }
    }
    return map;
  }

  /** The attributes as DefNodes, or null when there are none. */
  public Object getAttrsList()
  {
    NamedNodeMap attrs = mNode.getAttributes();
    if (attrs == null || attrs.getLength() == 0)
      return null;
    ArrayList list = new ArrayList(attrs.getLength());
    for (int i = 0; i < attrs.getLength(); i++)
      list.add(new DefNode(attrs.item(i)));
    return list;
  }

  /** The qualified name, with its prefix. */
  public String getElementName()
  {
    return mNode.getNodeName();
  }
}
