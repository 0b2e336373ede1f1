package oracle.jbo.mom.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A node of a definition document: a thin wrapper over a DOM node.
 */
public class DefNode
{
  final Node mNode;

  public DefNode(Node node)
  {
    mNode = node;
  }

  static DefNode wrap(Node node)
  {
    if (node == null)
      return null;
    return (node.getNodeType() == Node.ELEMENT_NODE) ? new DefElement((org.w3c.dom.Element)node) : new DefNode(node);
  }

  public Node getDomNode()
  {
    return mNode;
  }

  public short getNodeType()
  {
    return mNode.getNodeType();
  }

  public String getNodeName()
  {
    return mNode.getNodeName();
  }

  public String getNodeValue()
  {
    return mNode.getNodeValue();
  }

  /** The local name, or the node name without its prefix for a node parsed without namespaces. */
  public String getLocalName()
  {
    return localName(mNode);
  }

  static String localName(Node node)
  {
    String name = node.getLocalName();
    if (name == null)
    {
      name = node.getNodeName();
      name = name.substring(name.indexOf(':') + 1);
    }
    return name;
  }

  public String getNamespaceURI()
  {
    return mNode.getNamespaceURI();
  }

  public Document getOwnerDocument()
  {
    return mNode.getOwnerDocument();
  }

  public NodeList getChildNodes()
  {
    return mNode.getChildNodes();
  }
}
