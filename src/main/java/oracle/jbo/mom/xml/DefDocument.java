/*
 * Wraps a DOM Document that holds definition XML. parse builds one from a stream with a
 * namespace-aware builder, getRootDefElement hands out the document element as a DefElement, and
 * toXMLString serializes the tree back to text. Each checked parser or transformer failure is
 * rethrown as JboException.
 */
package oracle.jbo.mom.xml;

import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.jbo.JboException;

import org.w3c.dom.Document;

/**
 * A definition document, on the JDK's DOM.
 */
public class DefDocument
{
  private final Document mDoc;

  public DefDocument(Document doc)
  {
    mDoc = doc;
  }

  public DefElement getRootDefElement()
  {
    // Returns null rather than failing when there is no document or no root element, so callers
    // must check the result.
    return (mDoc != null && mDoc.getDocumentElement() != null) ? new DefElement(mDoc.getDocumentElement()) : null;
  }

  static DocumentBuilder newBuilder()
  {
    try
    {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      // Rejecting any DOCTYPE stops inline DTDs and entity declarations from being read; this
      // feature name is specific to Xerces, so a parser without it makes setFeature throw, which
      // surfaces as JboException.
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      f.setExpandEntityReferences(false);
      return f.newDocumentBuilder();
    }
    catch (Exception ex)
    {
      throw new JboException(ex);
    }
  }

  public static Document newDocument()
  {
    return newBuilder().newDocument();
  }

  public static DefDocument parse(InputStream in)
  {
    try
    {
      return new DefDocument(newBuilder().parse(in));
    }
    catch (Exception ex)
    {
      throw new JboException(ex);
    }
  }

  public String toXMLString()
  {
    try
    {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      StringWriter sw = new StringWriter();
      t.transform(new DOMSource(mDoc), new StreamResult(sw));
      return sw.toString();
    }
    catch (Exception ex)
    {
      throw new JboException(ex);
    }
  }
}
