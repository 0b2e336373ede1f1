package oracle.jbo.mom.xml;

/**
 * Writes definition objects into the current element of a document, updating it in place.
 */
public interface DefWriter
{
  /** Sets an attribute of the current element; a null value removes it. */
  void writeString(String attrName, String value);

  /** Writes the object as a child element of the current element, reusing one with the same tag and Name. */
  void writeObject(DefPersistable child);

  /** Appends a child element holding the text; with a null name the text becomes the current element's body. */
  void writeUserObject(String elemName, String text);

  void removeElements(String elemName);

  void removeElementByAttribute(String elemName, String attrName, String attrValue);
}
