package oracle.jbo.mom.xml;

/**
 * An object that a DefWriter can write as an element of a definition document.
 */
public interface DefPersistable
{
  String getName();

  String getDefXMLElementTag();

  String getDefXMLNameSpace();

  void writeContents(DefWriter writer);

  void writeChildren(DefWriter writer);

  boolean isDirty();

  void setDirty(boolean dirty);

  boolean isNew();

  void setNew(boolean isNew);
}
