/*
 * Writes DefPersistable objects into an existing DOM document by updating matching elements
 * instead of rebuilding the tree. writeRoot starts a pass: it clears the written set, reuses or
 * replaces the document element, then write pushes that element so the object's writeContents and
 * writeChildren calls reach it through getCurrentElement. writeObject repeats this one level down
 * for each child, matching existing elements by tag and Name, so elements that no object rewrites
 * stay in place unless removed explicitly.
 */
package oracle.jbo.mom.xml;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A DefWriter that edits a DOM document in place.
 */
public class XMLOutputStream implements DefWriter
{
  private final Document mDoc;
  /**
   * Stack of elements being written; its top is the target of writeString, writeUserObject and the
   * remove calls. Outside a write it is empty, so those calls fail with a NullPointerException.
   */
  private final Deque<Element> mCurrent = new ArrayDeque<Element>();
  // The elements written since the last writeRoot.
  private final Set<Element> mWritten = new HashSet<Element>();

  public XMLOutputStream(Document doc)
  {
    mDoc = doc;
  }

  public Document getDocument()
  {
    return mDoc;
  }

  public Element getCurrentElement()
  {
    return mCurrent.peek();
  }

  /** Writes the object as the document element, reusing an existing one with its tag. */
  public void writeRoot(DefPersistable obj)
  {
    mWritten.clear();
    Element root = mDoc.getDocumentElement();
    // Matches on local name only, so a root with the same tag in a different namespace is still
    // reused.
    if (root != null && obj.getDefXMLElementTag().equals(DefNode.localName(root)))
    {
      clearAttributes(root);
    }
    else
    {
      if (root != null)
        mDoc.removeChild(root);
      root = mDoc.createElementNS(emptyToNull(obj.getDefXMLNameSpace()), obj.getDefXMLElementTag());
      mDoc.appendChild(root);
    }
    write(root, obj);
  }

  public void writeString(String attrName, String value)
  {
    if (value == null)
      getCurrentElement().removeAttribute(attrName);
    else
      getCurrentElement().setAttribute(attrName, value);
  }

  public void writeObject(DefPersistable child)
  {
    Element parent = getCurrentElement();
    String tag = child.getDefXMLElementTag();
    String name = child.getName();
    Element elem = null;
    Element unnamed = null;
    // Example: with children Name=a, unnamed X and unnamed Y, writing Name=b twice reuses X first
    // and, X now being in mWritten, Y second; Name=a reuses its element even if it was already
    // written.
    for (Element e : childElements(parent, tag))
    {
      Attr nameAttr = e.getAttributeNode("Name");
      if (nameAttr == null)
      {
        if (unnamed == null && !mWritten.contains(e))
          unnamed = e;
      }
      else if (nameAttr.getValue().equals(name))
      {
        elem = e;
        break;
      }
    }
    // Without a match, the first element without a name not written yet: the one a reader of
    // the tag takes.
    if (elem == null)
      elem = unnamed;
    if (elem != null)
    {
      clearAttributes(elem);
    }
    else
    {
      elem = mDoc.createElementNS(emptyToNull(child.getDefXMLNameSpace()), tag);
      parent.appendChild(elem);
    }
    mWritten.add(elem);
    write(elem, child);
  }

  private void write(Element elem, DefPersistable obj)
  {
    // The pop in finally keeps the stack balanced when writeContents or writeChildren throws, so
    // later calls do not write into a stale element.
    mCurrent.push(elem);
    try
    {
      obj.writeContents(this);
      obj.writeChildren(this);
    }
    finally
    {
      mCurrent.pop();
    }
  }

  public void writeUserObject(String elemName, String text)
  {
    if (text == null)
      return;
    Element parent = getCurrentElement();
    if (elemName == null)
    {
      // The next sibling is read before removal, because once n is detached its getNextSibling
      // returns null.
      for (Node n = parent.getFirstChild(); n != null; )
      {
        Node next = n.getNextSibling();
        if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
          parent.removeChild(n);
        n = next;
      }
      parent.appendChild(mDoc.createCDATASection(text));
      return;
    }
    // Unlike writeObject, a named user object always appends a new element, so repeated writes add
    // duplicates unless earlier ones are removed first.
    Element elem = createChild(parent, elemName);
    elem.appendChild(mDoc.createCDATASection(text));
  }

  public void removeElements(String elemName)
  {
    // childElements returns a separate list, so removing nodes while iterating does not disturb
    // the loop.
    for (Element e : childElements(getCurrentElement(), elemName))
      e.getParentNode().removeChild(e);
  }

  public void removeElementByAttribute(String elemName, String attrName, String attrValue)
  {
    for (Element e : childElements(getCurrentElement(), elemName))
    {
      Attr attr = e.getAttributeNode(attrName);
      if (attr != null && attr.getValue().equals(attrValue))
        e.getParentNode().removeChild(e);
    }
  }

  /** Appends a child element in the parent's namespace. */
  public Element createChild(Element parent, String elemName)
  {
    Element elem = mDoc.createElementNS(parent.getNamespaceURI(), elemName);
    parent.appendChild(elem);
    return elem;
  }

  /** The child elements with that local name. */
  public static List<Element> childElements(Element parent, String elemName)
  {
    List<Element> list = new ArrayList<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n.getNodeType() == Node.ELEMENT_NODE && elemName.equals(DefNode.localName(n)))
        list.add((Element)n);
    }
    return list;
  }

  // Keeps namespace declarations; the object rewrites the attributes it still has.
  private static void clearAttributes(Element elem)
  {
    NamedNodeMap attrs = elem.getAttributes();
    for (int i = attrs.getLength() - 1; i >= 0; i--)
    {
      Attr a = (Attr)attrs.item(i);
      // Attributes are visited from the end because removing one shifts later indexes of the live
      // map; xmlns declarations are kept so prefixes used by children still resolve.
      if (!"http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI()) && !a.getName().startsWith("xmlns"))
        elem.removeAttributeNode(a);
    }
  }

  private static String emptyToNull(String s)
  {
    return (s == null || s.length() == 0) ? null : s;
  }
}
